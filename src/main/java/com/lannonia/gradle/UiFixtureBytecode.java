/*
 * Reads the bytecode of one method and recovers, without running it, the calls it makes to
 * RenderLibUiFixtures along with their constant arguments. discover first scans for any such call
 * and only then runs an ASM data-flow analysis. The frames from that analysis record which
 * instructions produced each stack and local value. constant follows those producers back through
 * loads, stores and casts to a single literal. A call whose String or Class argument cannot be
 * pinned down becomes a warning instead of a Call.
 */
package com.lannonia.gradle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;
import org.objectweb.asm.tree.analysis.Analyzer;
import org.objectweb.asm.tree.analysis.AnalyzerException;
import org.objectweb.asm.tree.analysis.Frame;
import org.objectweb.asm.tree.analysis.SourceInterpreter;
import org.objectweb.asm.tree.analysis.SourceValue;

final class UiFixtureBytecode {
    record Call(String method, List<Object> arguments) {
    }

    record Result(List<Call> calls, List<String> warnings) {
    }

    static Result discover(String owner, MethodNode method) {
        List<Call> calls = new ArrayList<>();
        List<String> warnings = new ArrayList<>();
        boolean registrations = false;
        // This scan skips the analyzer entirely for methods that never touch the fixtures API.
        for (AbstractInsnNode instruction : method.instructions) {
            if (instruction instanceof MethodInsnNode invocation
                    && invocation.owner.equals("com/lannonia/testkit/RenderLibUiFixtures")) {
                registrations = true;
                break;
            }
        }
        if (!registrations) return new Result(List.of(), List.of());
        try {
            Frame<SourceValue>[] frames = new Analyzer<>(new SourceInterpreter()).analyze(owner, method);
            for (int index = 0; index < method.instructions.size(); index++) {
                AbstractInsnNode instruction = method.instructions.get(index);
                if (!(instruction instanceof MethodInsnNode invocation)
                        || !invocation.owner.equals("com/lannonia/testkit/RenderLibUiFixtures")
                        || frames[index] == null) {
                    continue;
                }
                Type[] types = Type.getArgumentTypes(invocation.desc);
                Frame<SourceValue> frame = frames[index];
                // The arguments are the top types.length stack entries at the call; for an
                // instance call the receiver lies below them and is not read.
                int first = frame.getStackSize() - types.length;
                List<Object> arguments = new ArrayList<>();
                boolean uncertain = false;
                for (int argument = 0; argument < types.length; argument++) {
                    Object constant = constant(frame.getStack(first + argument), frames, method, new HashSet<>());
                    arguments.add(constant);
                    if (Set.of(Type.getType(String.class), Type.getType(Class.class)).contains(types[argument])
                            && constant == null) {
                        uncertain = true;
                    }
                }
                if (uncertain) {
                    warnings.add(owner.replace('/', '.') + "#" + method.name + ": "
                            + invocation.name + " has computed/ambiguous arguments; enumerate its provider"
                            + " in the real client.");
                } else {
                    calls.add(new Call(invocation.name, Collections.unmodifiableList(arguments)));
                }
            }
        } catch (AnalyzerException | RuntimeException invalid) {
            warnings.add(owner.replace('/', '.') + "#" + method.name + ": fixture bytecode could not be analyzed: "
                    + invalid.getMessage());
        }
        return new Result(List.copyOf(calls), List.copyOf(warnings));
    }

    /**
     * For example, String id = "menu" followed by a use of id leads from the ALOAD to the ASTORE
     * that wrote the local, then to the stored stack value from LDC "menu", giving "menu".
     */
    private static Object constant(SourceValue value, Frame<SourceValue>[] frames,
                                   MethodNode method, Set<AbstractInsnNode> visited) {
        if (value == null || value.insns.isEmpty()) return null;
        Object result = null;
        boolean first = true;
        for (AbstractInsnNode source : value.insns) {
            // A producer already on the current path means a cycle and yields null; it is removed
            // after use so sibling paths may visit it again.
            if (!visited.add(source)) return null;
            Object current = null;
            int index = method.instructions.indexOf(source);
            Frame<SourceValue> frame = index < 0 ? null : frames[index];
            if (source instanceof LdcInsnNode literal) {
                current = literal.cst;
            } else if (source instanceof VarInsnNode loadVar && loadVar.getOpcode() == Opcodes.ALOAD
                    && frame != null) {
                current = constant(frame.getLocal(loadVar.var), frames, method, visited);
            } else if (source instanceof VarInsnNode storeVar && storeVar.getOpcode() == Opcodes.ASTORE
                    && frame != null) {
                current = constant(frame.getStack(frame.getStackSize() - 1), frames, method, visited);
            } else if (source instanceof TypeInsnNode cast && cast.getOpcode() == Opcodes.CHECKCAST
                    && frame != null) {
                current = constant(frame.getStack(frame.getStackSize() - 1), frames, method, visited);
            }
            visited.remove(source);
            // Two branches storing different strings into one local disagree here, so the whole
            // value becomes unknown.
            if (current == null || !(first || current.equals(result))) return null;
            first = false;
            result = current;
        }
        return result;
    }
}
