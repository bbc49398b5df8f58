/*
 * Wraps a project folder for tests: file and read work on text relative to it, and run passes
 * arguments to GradleStart.run with -p pointing at the folder, returning the exit code and storing
 * the printed text in output. renderLibApi and view write minimal Java sources for tests that
 * index views, publish lays out a folder Maven repository, and serve with url exposes a folder
 * over HTTP on 127.0.0.1. Methods that write return this so setup calls chain.
 */
package com.lannonia.gradle;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lannonia.stubs.GradleStart;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

/** A mod project on disk, run through the start (stubs/gradlew's GradleStart) as a user runs it. */
final class ModProject {
    /**
     * Root every relative path resolves against; it need not exist until file first creates it.
     */
    final Path dir;
    /**
     * Replaced on each run, so it holds only the latest run's text.
     */
    String output = "";

    ModProject(Path dir) {
        this.dir = dir;
    }

    ModProject file(String path, String text) throws IOException {
        Path file = dir.resolve(path);
        // Creating missing parents first lets nested paths such as src/main/java/m/A.java be
        // written in one call; an existing file is overwritten.
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
        return this;
    }

    String read(String path) throws IOException {
        return Files.readString(dir.resolve(path));
    }

    JsonObject json(String path) throws IOException {
        // Throws when the file's top-level JSON value is not an object.
        return JsonParser.parseString(read(path)).getAsJsonObject();
    }

    /** Returns the exit code; output holds what the start printed. */
    int run(String... arguments) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Two extra slots put -p and the folder ahead of the caller's arguments, e.g.
        // run("renderLibMigrate") passes -p <dir> renderLibMigrate.
        String[] all = new String[arguments.length + 2];
        all[0] = "-p";
        all[1] = dir.toString();
        System.arraycopy(arguments, 0, all, 2, arguments.length);
        // Autoflush and UTF-8 on both ends keep the captured text complete and decodable when read
        // back.
        int code = GradleStart.run(all, new PrintStream(bytes, true, StandardCharsets.UTF_8));
        output = bytes.toString(StandardCharsets.UTF_8);
        return code;
    }

    /** The small RenderLib API that fixtures compile against, in the project's own sources. */
    ModProject renderLibApi() throws IOException {
        // These sources go under src/main/java, so fixtures resolve them from the main source set.
        return file("src/main/java/com/lannonia/api/gui/GuiView.java",
                "package com.lannonia.api.gui;\npublic abstract class GuiView { protected abstract void build(); }\n")
                .file("src/main/java/com/lannonia/testkit/RenderLibUiFixtureProvider.java",
                        "package com.lannonia.testkit;\npublic interface RenderLibUiFixtureProvider { void register(RenderLibUiFixtures fixtures); }\n")
                .file("src/main/java/com/lannonia/testkit/RenderLibUiFixtures.java", """
                        package com.lannonia.testkit;
                        public interface RenderLibUiFixtures {
                            void view(String label, Class<?> type);
                            void viewState(Class<?> type, String state);
                            void managedHud(String label);
                            void immediateHud(String label);
                            void screen(String label);
                            void scenario(String label, String fixtureId);
                        }
                        """);
    }

    ModProject view(String className, boolean usable) throws IOException {
        // The last dot splits package from simple name; a name without a dot gives -1 and
        // substring then throws.
        int dot = className.lastIndexOf('.');
        // usable=false drops the public modifier, leaving the view class package-private.
        return file("src/main/java/" + className.replace('.', '/') + ".java",
                "package " + className.substring(0, dot) + ";\n" + (usable ? "public " : "") + "class "
                        + className.substring(dot + 1) + " extends com.lannonia.api.gui.GuiView { protected void build() {} }\n");
    }

    /** Publishes a jar holding the given fabric.mod.json, with its POM, into a Maven repository folder. */
    static void publish(Path repository, String name, String version, String modJson) throws IOException {
        // Folders follow the Maven layout group/artifact/version, here
        // com/lannonia/<name>/<version>.
        Path folder = Files.createDirectories(repository.resolve("com/lannonia/" + name + "/" + version));
        // The POM carries only coordinates and declares no dependencies.
        Files.writeString(folder.resolve(name + "-" + version + ".pom"), "<project><modelVersion>4.0.0</modelVersion>"
                + "<groupId>com.lannonia</groupId><artifactId>" + name + "</artifactId><version>" + version + "</version></project>");
        try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(folder.resolve(name + "-" + version + ".jar")))) {
            jar.putNextEntry(new JarEntry("fabric.mod.json"));
            jar.write(modJson.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** A static file server on 127.0.0.1 for release metadata, skill archives and Maven files. */
    static HttpServer serve(Path root) throws IOException {
        // Port 0 lets the system choose a free port, which url reads back.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Dropping the leading slash and normalizing lets a request with .. that climbs out of
            // root fail the startsWith check and get 404.
            Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            byte[] body = file.startsWith(root) && Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
            // A length of -1 sends no body, used for the 404 case.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    static String url(HttpServer server) {
        // The trailing slash lets callers append a file name directly, e.g. url(server) +
        // "releases.json".
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }
}
