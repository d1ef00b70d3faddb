package org.zenmerio.rvp.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import org.zenmerio.rvp.RVP_MOD;
import standin.StandInHost;

class RVP_MixinConfigTest {
    private static final List<String> CLIENT_PACKAGES = List.of("net/minecraft/client/", "com/mojang/blaze3d/",
            "org/zenmerio/vehicle/client/", "org/zenmerio/rvp/client/");

    private static String read(String resource) throws IOException {
        try (InputStream in = RVP_MOD.class.getClassLoader().getResourceAsStream(resource)) {
            return new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
        }
    }

    private static JsonObject config() throws IOException {
        Matcher m = Pattern.compile("(?m)^\\[\\[mixins]]\\s*config\\s*=\\s*\"([^\"]+)\"").matcher(read("META-INF/mods.toml"));
        assertTrue(m.find(), "mods.toml names no mixin config");
        return JsonParser.parseString(read(m.group(1))).getAsJsonObject();
    }

    private static List<String> listed(JsonObject config, String side) {
        List<String> names = new ArrayList<>();
        if (config.has(side)) config.getAsJsonArray(side).forEach(e -> names.add(e.getAsString()));
        return names;
    }

    private static String bytesOf(String pkg, String name) throws IOException {
        return read(pkg.replace('.', '/') + "/" + name.replace('.', '/') + ".class");
    }

    @Test
    void theConfigNamedByModsTomlJoinsEveryCompiledMixinOnce() throws IOException, URISyntaxException {
        // The host still finds the mod through the same mods.toml.
        assertTrue(StandInHost.get().mods().stream().anyMatch(RVP_MOD.class::isInstance));
        JsonObject config = config();
        String pkg = config.get("package").getAsString();
        List<String> all = new ArrayList<>(listed(config, "mixins"));
        all.addAll(listed(config, "client"));
        all.addAll(listed(config, "server"));
        assertEquals(all.size(), new TreeSet<>(all).size(), "a mixin is listed twice: " + all);

        Path root = Path.of(RVP_MOD.class.getProtectionDomain().getCodeSource().getLocation().toURI())
                .resolve(pkg.replace('.', '/'));
        Set<String> compiled = new TreeSet<>();
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : files.filter(p -> p.toString().endsWith(".class") && !p.toString().contains("$")).toList()) {
                if (new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1).contains("Lorg/spongepowered/asm/mixin/Mixin;")) {
                    String rel = root.relativize(file).toString().replace(file.getFileSystem().getSeparator(), ".");
                    compiled.add(rel.substring(0, rel.length() - ".class".length()));
                }
            }
        }
        assertEquals(compiled, new TreeSet<>(all));
    }

    @Test
    void mixinsThatNameClientClassesAreListedOnlyForTheClient() throws IOException {
        JsonObject config = config();
        String pkg = config.get("package").getAsString();
        for (String name : listed(config, "mixins")) {
            String bytes = bytesOf(pkg, name);
            assertFalse(CLIENT_PACKAGES.stream().anyMatch(bytes::contains), name + " names a client class but is common");
        }
        for (String name : listed(config, "client")) {
            String bytes = bytesOf(pkg, name);
            assertTrue(CLIENT_PACKAGES.stream().anyMatch(bytes::contains), name + " names no client class but is client-only");
        }
    }
}
