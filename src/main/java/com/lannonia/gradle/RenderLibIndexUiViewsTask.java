/*
 * Scans compiled class directories with ASM and builds a record per class holding its supertype
 * names, access flags, whether it has a public no-arg constructor, and the fixture and scenario
 * calls that UiFixtureBytecode finds in its method bodies. Concrete classes that reach the GUI
 * view type through their hierarchy become view entries. Concrete subtypes of the fixture provider
 * type become providers, and their recorded calls become fixture and scenario entries. Supertypes
 * not found in the scanned directories are read on demand from the hierarchy classpath and cached
 * in the same map. Every list is sorted and written as JSON together with de-duplicated discovery
 * warnings.
 */
package com.lannonia.gradle;

import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.gradle.api.DefaultTask;
import org.gradle.api.file.ConfigurableFileCollection;
import org.gradle.api.file.RegularFileProperty;
import org.gradle.api.tasks.CacheableTask;
import org.gradle.api.tasks.Classpath;
import org.gradle.api.tasks.InputFiles;
import org.gradle.api.tasks.OutputFile;
import org.gradle.api.tasks.PathSensitive;
import org.gradle.api.tasks.PathSensitivity;
import org.gradle.api.tasks.TaskAction;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.MethodNode;

@CacheableTask
public abstract class RenderLibIndexUiViewsTask extends DefaultTask {
    /**
     * Internal names use slashes as ASM reports them, so they compare directly with the superName
     * and interface names read from class files.
     */
    private static final String GUI_VIEW = "com/lannonia/api/gui/GuiView";
    private static final String PROVIDER = "com/lannonia/testkit/RenderLibUiFixtureProvider";
    private final ConfigurableFileCollection hierarchyClasspath =
            getProject().getObjects().fileCollection();

    @InputFiles @PathSensitive(PathSensitivity.RELATIVE)
    public abstract ConfigurableFileCollection getClassDirectories();
    /**
     * Read only to resolve supertypes during subtype checks; classes on this path are never listed
     * as views or providers.
     */
    @Classpath public ConfigurableFileCollection getHierarchyClasspath() { return hierarchyClasspath; }
    @OutputFile public abstract RegularFileProperty getOutputFile();

    @TaskAction
    public void index() throws IOException {
        Map<String, ClassInfo> classes = new HashMap<>();
        for (File rootFile : getClassDirectories().getFiles()) {
            Path root = rootFile.toPath();
            if (!Files.isDirectory(root)) continue;
            // For example, a root such as build/classes/java/renderlibUiTest contains
            // "renderlibuitest" once lower-cased and is tagged "renderlibUiTest"; any other root
            // is tagged "main".
            String sourceSet = root.toString().toLowerCase(Locale.ROOT).contains("renderlibuitest") ? "renderlibUiTest" : "main";
            try (Stream<Path> paths = Files.walk(root)) {
                // The matching paths are collected before any file is read, and the walk stream is
                // closed by the surrounding try.
                for (Path path : paths.filter(candidate -> candidate.toString().endsWith(".class")).toList()) {
                    try (InputStream input = Files.newInputStream(path)) {
                        ClassInfo info = read(input, sourceSet);
                        // Keyed by internal name, so when two roots contain the same class, the
                        // one read later replaces the earlier record.
                        classes.put(info.name, info);
                    }
                }
            }
        }

        List<UiClassIndex.ViewEntry> views = new ArrayList<>();
        List<UiClassIndex.FixtureEntry> fixtures = new ArrayList<>();
        List<String> providers = new ArrayList<>();
        List<UiClassIndex.ScenarioEntry> scenarios = new ArrayList<>();
        List<String> warnings = new ArrayList<>();
        // The values are copied because isSubtype adds dependency classes to the map while this
        // loop runs; dependency classes added that way are therefore never candidates themselves.
        List<ClassInfo> candidates = List.copyOf(classes.values());
        Set<String> fixtureIds = new HashSet<>();
        Set<String> scenarioIds = new HashSet<>();
        for (ClassInfo info : candidates) {
            warnings.addAll(info.warnings);
            // A fresh visited set is used for each check, so cycle protection from one search does
            // not hide types in the next.
            if (info.concrete() && isSubtype(info.name, GUI_VIEW, classes, new HashSet<>())) {
                String className = info.name.replace('/', '.');
                // For example "com.example.ui.MainView" splits into simple name "MainView" and
                // package "com.example.ui"; a class with no dot gets the whole name and an empty
                // package.
                int separator = className.lastIndexOf('.');
                views.add(new UiClassIndex.ViewEntry(
                        className,
                        separator < 0 ? className : className.substring(separator + 1),
                        separator < 0 ? "" : className.substring(0, separator),
                        info.sourceSet,
                        (info.access & Opcodes.ACC_PUBLIC) != 0,
                        info.publicNoArgConstructor));
            }
            if (info.concrete() && isSubtype(info.name, PROVIDER, classes, new HashSet<>())) {
                String providerClass = info.name.replace('/', '.');
                providers.add(providerClass);
                int separator = providerClass.lastIndexOf('.');
                String providerPackage = separator < 0 ? "" : providerClass.substring(0, separator);
                for (FixtureCall fixture : info.fixtures) {
                    String id = fixture.id();
                    // Fixture IDs are global across providers: the first provider to register an
                    // ID keeps it, and later duplicates are dropped without a warning. Because
                    // candidates come from a HashMap, which provider comes first is not fixed.
                    if (id != null && fixtureIds.add(id)) {
                        fixtures.add(new UiClassIndex.FixtureEntry(
                                id, fixture.label, providerPackage, info.sourceSet, true, fixture.detail));
                    }
                }
                for (ScenarioCall scenario : info.scenarios) {
                    // Scenario labels are also global, but unlike fixtures a repeated label
                    // produces a warning; the label is used as both the ID and the display label.
                    if (scenarioIds.add(scenario.label)) {
                        scenarios.add(new UiClassIndex.ScenarioEntry(scenario.label, scenario.label,
                                scenario.fixtureId, providerClass, info.sourceSet));
                    } else {
                        warnings.add("Duplicate scenario label '" + scenario.label
                                + "'; providers must register unique scenario labels in the real client.");
                    }
                }
            }
        }
        // Sorting makes the output independent of the HashMap iteration order above.
        views.sort(java.util.Comparator.comparing(UiClassIndex.ViewEntry::className));
        fixtures.sort(java.util.Comparator.comparing(UiClassIndex.FixtureEntry::id));
        providers.sort(java.util.Comparator.naturalOrder());
        scenarios.sort(java.util.Comparator.comparing(UiClassIndex.ScenarioEntry::id));

        Path output = getOutputFile().get().getAsFile().toPath();
        Files.createDirectories(output.getParent());
        Map<String, Object> report = new LinkedHashMap<>();
        report.put("schemaVersion", 2);
        report.put("views", views);
        report.put("fixtures", fixtures);
        report.put("providers", providers);
        report.put("scenarios", scenarios);
        // The same warning can arrive from several classes, so duplicates are removed and the rest
        // are sorted before writing.
        report.put("discoveryWarnings", warnings.stream().distinct().sorted().toList());
        Files.writeString(output, new GsonBuilder().setPrettyPrinting().create().toJson(report));
        getLogger().lifecycle(
                "Indexed {} RenderLib GUI views, {} named HUD/state fixtures, {} scenarios, and {} fixture providers.",
                views.size(), fixtures.size(), scenarios.size(), providers.size());
    }

    private static ClassInfo read(InputStream input, String sourceSet) throws IOException {
        // A one-element array lets the anonymous visitor pass its result out, since accept returns
        // nothing.
        final ClassInfo[] result = new ClassInfo[1];
        new ClassReader(input).accept(new ClassVisitor(Opcodes.ASM9) {
            private String name;
            private String superName;
            private int access;
            private List<String> interfaces;
            private boolean publicNoArgConstructor;
            private final List<FixtureCall> fixtures = new ArrayList<>();
            private final List<ScenarioCall> scenarios = new ArrayList<>();
            private final List<String> warnings = new ArrayList<>();

            @Override public void visit(int version, int access, String name, String signature,
                                        String superName, String[] interfaces) {
                this.name = name; this.superName = superName; this.access = access;
                // Class files with no interfaces may report null, which is normalized to an empty
                // list so the hierarchy loop can iterate safely.
                this.interfaces = interfaces == null ? List.of() : List.of(interfaces);
            }

            @Override public MethodVisitor visitMethod(int access, String name, String descriptor,
                                                       String signature, String[] exceptions) {
                if ("<init>".equals(name) && "()V".equals(descriptor)
                        && (access & Opcodes.ACC_PUBLIC) != 0) publicNoArgConstructor = true;
                // Captured in a local because inside the MethodNode subclass below, this.name
                // refers to the method's name, not the class's name, as the warning text uses it.
                String bytecodeOwner = this.name;
                // MethodNode buffers the whole method body, so discovery in visitEnd sees every
                // instruction of the method.
                return new MethodNode(Opcodes.ASM9, access, name, descriptor, signature,
                        exceptions) {
                    @Override public void visitEnd() {
                        UiFixtureBytecode.Result discovered =
                                UiFixtureBytecode.discover(bytecodeOwner, this);
                        warnings.addAll(discovered.warnings());
                        for (UiFixtureBytecode.Call call : discovered.calls()) {
                            // A scenario needs its first two arguments as nonblank string
                            // literals, which are trimmed; for example scenario(" Login ",
                            // "screen:login") records label "Login" and fixture "screen:login",
                            // while a non-literal argument only adds a warning.
                            if ("scenario".equals(call.method())) {
                                if (call.arguments().size() >= 2
                                        && call.arguments().get(0) instanceof String label
                                        && call.arguments().get(1) instanceof String fixtureId
                                        && !label.isBlank() && !fixtureId.isBlank()) {
                                    scenarios.add(new ScenarioCall(label.trim(), fixtureId.trim()));
                                } else {
                                    warnings.add(
                                            bytecodeOwner.replace('/', '.') + "#" + this.name
                                                    + ": scenario needs a nonblank literal label"
                                                    + " and fixture ID.");
                                }
                                // Skips the fixture mapping, so a scenario call never also becomes
                                // a fixture.
                                continue;
                            }
                            FixtureCall fixture = fixture(call);
                            if (fixture != null) fixtures.add(fixture);
                        }
                    }
                };
            }

            @Override public void visitEnd() {
                // The class visitor's visitEnd runs after every method has been visited, so the
                // copied lists are complete and the record cannot be changed afterwards.
                result[0] = new ClassInfo(name, superName, interfaces, access,
                        publicNoArgConstructor, sourceSet, List.copyOf(fixtures),
                        List.copyOf(scenarios), List.copyOf(warnings));
            }
        }, ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        return result[0];
    }

    private boolean isSubtype(String candidate, String target, Map<String, ClassInfo> classes,
                              Set<String> visited) {
        // A null name ends the search, for example the superName of java/lang/Object. The visited
        // check stops repeated or cyclic paths through shared interfaces.
        if (candidate == null || !visited.add(candidate)) return false;
        if (candidate.equals(target)) return true;
        ClassInfo info = classes.get(candidate);
        // A class found on the hierarchy classpath is cached in the shared map; a name found
        // nowhere is not cached and is searched again on each later check.
        if (info == null) {
            info = dependencyClass(candidate);
            if (info == null) return false;
            classes.put(candidate, info);
        }
        if (isSubtype(info.superName, target, classes, visited)) return true;
        for (String interfaceName : info.interfaces) {
            if (isSubtype(interfaceName, target, classes, visited)) return true;
        }
        return false;
    }

    private ClassInfo dependencyClass(String name) {
        // Entries are searched in collection order and the first directory or jar that holds the
        // class wins; read errors become unchecked because this path declares no IOException.
        for (File file : getHierarchyClasspath().getFiles()) {
            try {
                if (file.isDirectory()) {
                    Path path = file.toPath().resolve(name + ".class");
                    if (Files.isRegularFile(path)) {
                        try (InputStream input = Files.newInputStream(path)) {
                            return read(input, "dependency");
                        }
                    }
                } else if (file.isFile() && file.getName().endsWith(".jar")) {
                    try (ZipFile zip = new ZipFile(file)) {
                        ZipEntry entry = zip.getEntry(name + ".class");
                        // Leaving through continue still closes the zip before the next classpath
                        // entry is tried.
                        if (entry == null) continue;
                        try (InputStream input = zip.getInputStream(entry)) {
                            return read(input, "dependency");
                        }
                    }
                }
            } catch (IOException failure) {
                throw new java.io.UncheckedIOException("Cannot read hierarchy dependency " + file, failure);
            }
        }
        return null;
    }

    /**
     * Takes the first String argument as the label and the first class-literal Type as the view
     * type, whatever their positions; calls this mapping cannot use return null and are dropped.
     */
    private static FixtureCall fixture(UiFixtureBytecode.Call call) {
        String label = call.arguments().stream().filter(String.class::isInstance).map(String.class::cast)
                .findFirst().orElse(null);
        Type type = call.arguments().stream().filter(Type.class::isInstance).map(Type.class::cast)
                .findFirst().orElse(null);
        return switch (call.method()) {
            // For example managedHud("health") gives ID "managed-hud:health", label "health" and
            // detail "Managed HUD · provider fixture".
            case "managedHud" -> label == null ? null : FixtureCall.hud("managed-hud:", label, "Managed HUD");
            case "immediateHud" -> label == null ? null : FixtureCall.hud("immediate-hud:", label, "Immediate HUD");
            case "screen" -> label == null ? null : FixtureCall.hud("screen:", label, "Minecraft screen");
            // Needs both a type and a label; for example MyView with "open" gives ID
            // "com.example.MyView#open" and label "MyView [open]".
            case "viewState" -> type == null || label == null ? null : FixtureCall.viewState(type.getClassName(), label);
            // The label is optional here and falls back to the class's simple name.
            case "view" -> type == null ? null : FixtureCall.view(type.getClassName(), label);
            default -> null;
        };
    }

    private record ClassInfo(String name, String superName, List<String> interfaces, int access,
                             boolean publicNoArgConstructor, String sourceSet,
                             List<FixtureCall> fixtures, List<ScenarioCall> scenarios,
                             List<String> warnings) {
        /**
         * Synthetic, abstract and interface classes are excluded, so only classes that can be
         * instantiated are indexed.
         */
        boolean concrete() {
            return (access & (Opcodes.ACC_SYNTHETIC | Opcodes.ACC_ABSTRACT | Opcodes.ACC_INTERFACE)) == 0;
        }
    }
    private record ScenarioCall(String label, String fixtureId) {}

    private record FixtureCall(String id, String label, String detail) {
        static FixtureCall hud(String prefix, String label, String detail) {
            return new FixtureCall(prefix + label, label, detail + " · provider fixture");
        }

        static FixtureCall viewState(String className, String state) {
            // With no dot, lastIndexOf gives -1, so the substring starts at 0 and keeps the whole
            // name; nested classes keep their "$" part.
            String simpleName = className.substring(className.lastIndexOf('.') + 1);
            return new FixtureCall(className + "#" + state,
                    simpleName + " [" + state + "]", "GUI · named interaction state");
        }

        static FixtureCall view(String className, String label) {
            String simpleName = className.substring(className.lastIndexOf('.') + 1);
            return new FixtureCall(className, label == null ? simpleName : label,
                    "GUI · provider factory");
        }
    }
}
