/*
 * Checks the Mixin wiring from the built files. It finds the mixin config named in mods.toml and
 * confirms it lists every compiled @Mixin class exactly once. It confirms that only mixins whose
 * bytes name client packages are listed client-only. It confirms that the refmap holds, for each
 * remapped Minecraft mixin, exactly the names its annotations write, each resolving to a real
 * class, field or method. Class files are read as ISO-8859-1 text or through ASM, and never loaded
 * for these checks.
 */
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
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;
import org.spongepowered.asm.util.Annotations;

import org.zenmerio.rvp.RVP_MOD;
import standin.StandInHost;

class RVP_MixinConfigTest {
    /**
     * Internal-name prefixes searched for as plain text in a mixin's class bytes; a hit marks the
     * mixin as touching client-only code.
     */
    private static final List<String> CLIENT_PACKAGES = List.of("net/minecraft/client/", "com/mojang/blaze3d/",
            "org/zenmerio/vehicle/client/", "org/zenmerio/rvp/client/");

    private static String read(String resource) throws IOException {
        try (InputStream in = RVP_MOD.class.getClassLoader().getResourceAsStream(resource)) {
            // ISO-8859-1 maps each byte to one char, so class bytes can be searched as text
            // without decoding errors.
            return new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
        }
    }

    private static JsonObject config() throws IOException {
        // Takes the config value of the first [[mixins]] block in mods.toml.
        Matcher m = Pattern.compile("(?m)^\\[\\[mixins]]\\s*config\\s*=\\s*\"([^\"]+)\"").matcher(read("META-INF/mods.toml"));
        assertTrue(m.find(), "mods.toml names no mixin config");
        return JsonParser.parseString(read(m.group(1))).getAsJsonObject();
    }

    private static List<String> listed(JsonObject config, String side) {
        List<String> names = new ArrayList<>();
        // A side missing from the config contributes no names.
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
        // A TreeSet drops duplicates, so a size mismatch means a name appears twice across the
        // three lists.
        assertEquals(all.size(), new TreeSet<>(all).size(), "a mixin is listed twice: " + all);

        // The directory of the mixin package inside the compiled output the mod class came from.
        Path root = Path.of(RVP_MOD.class.getProtectionDomain().getCodeSource().getLocation().toURI())
                .resolve(pkg.replace('.', '/'));
        Set<String> compiled = new TreeSet<>();
        try (Stream<Path> files = Files.walk(root)) {
            // Inner classes are skipped, and a class counts as a mixin when its bytes contain the
            // @Mixin descriptor.
            for (Path file : files.filter(p -> p.toString().endsWith(".class") && !p.toString().contains("$")).toList()) {
                if (new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1).contains("Lorg/spongepowered/asm/mixin/Mixin;")) {
                    // Turns a relative path such as client/FooMixin.class into the dotted
                    // client.FooMixin form the config uses.
                    String rel = root.relativize(file).toString().replace(file.getFileSystem().getSeparator(), ".");
                    compiled.add(rel.substring(0, rel.length() - ".class".length()));
                }
            }
        }
        // Both directions at once: nothing compiled is left unlisted, and nothing listed is
        // missing.
        assertEquals(compiled, new TreeSet<>(all));
    }

    @Test
    void mixinsThatNameClientClassesAreListedOnlyForTheClient() throws IOException {
        JsonObject config = config();
        String pkg = config.get("package").getAsString();
        // Common mixins must not mention any client package.
        for (String name : listed(config, "mixins")) {
            String bytes = bytesOf(pkg, name);
            assertFalse(CLIENT_PACKAGES.stream().anyMatch(bytes::contains), name + " names a client class but is common");
        }
        // Client mixins must mention one; the server list is not checked here.
        for (String name : listed(config, "client")) {
            String bytes = bytesOf(pkg, name);
            assertTrue(CLIENT_PACKAGES.stream().anyMatch(bytes::contains), name + " names no client class but is client-only");
        }
    }

    /** A refmap value names a class, or a method or field of the stand-in class by SRG name and runtime descriptor. */
    private static boolean resolves(String reference, String target) throws ClassNotFoundException {
        // Groups: an optional owner in L…; form, the name, and an optional descriptor starting
        // with ( for methods or : for fields, as in Lpkg/Owner;name(I)V.
        Matcher m = Pattern.compile("(?:L([^;]+);)?([^(:]+)([(:].*)?").matcher(reference);
        assertTrue(m.matches(), reference);
        ClassLoader loader = RVP_MOD.class.getClassLoader();
        if (m.group(3) == null) {
            // With no descriptor the value names a class; Class.forName throws if it is absent,
            // and that exception fails the test.
            return Class.forName(m.group(2).replace('/', '.'), false, loader) != null;
        }
        // With no owner in the reference, the mixin's first target is used.
        Class<?> owner = Class.forName((m.group(1) != null ? m.group(1) : target).replace('/', '.'), false, loader);
        // A field must match by name and type descriptor, and a method by name and full
        // descriptor, both built by ASM from the loaded class.
        return m.group(3).startsWith(":")
                ? Stream.of(owner.getDeclaredFields()).anyMatch(f -> f.getName().equals(m.group(2))
                        && m.group(3).equals(":" + Type.getDescriptor(f.getType())))
                : Stream.of(owner.getDeclaredMethods()).anyMatch(x -> x.getName().equals(m.group(2))
                        && m.group(3).equals(Type.getMethodDescriptor(x)));
    }

    @Test
    void theRefmapGivesEveryRemappedMinecraftTargetItsSrgMemberOfTheHost() throws IOException, ClassNotFoundException {
        JsonObject config = config();
        // The refmap file is the one the config names.
        JsonObject refmap = JsonParser.parseString(read(config.get("refmap").getAsString())).getAsJsonObject();
        JsonObject mappings = refmap.getAsJsonObject("mappings");
        // The top-level mappings must equal the searge data block entry for entry.
        assertEquals(mappings, refmap.getAsJsonObject("data").getAsJsonObject("searge"));
        Set<String> minecraftMixins = new TreeSet<>();
        for (String name : Stream.of("mixins", "client", "server").flatMap(side -> listed(config, side).stream()).toList()) {
            String mixin = (config.get("package").getAsString() + "." + name).replace('.', '/');
            ClassNode node = new ClassNode();
            new ClassReader(RVP_MOD.class.getClassLoader().getResourceAsStream(mixin + ".class")).accept(node, 0);
            // @Mixin is read from the invisible annotations, as class-retention annotations are
            // stored there.
            AnnotationNode annotation = Annotations.getInvisible(node, Mixin.class);
            List<String> soft = Annotations.getValue(annotation, "targets", true);
            // Soft targets are dotted strings and value holds class Types; both are brought to
            // internal names so Minecraft targets can be spotted.
            List<String> targets = new ArrayList<>(soft.stream().map(t -> t.replace('.', '/')).toList());
            Annotations.<Type>getValue(annotation, "value", true).forEach(t -> targets.add(t.getInternalName()));
            // Mixins with remapping off or with no Minecraft target must have no refmap entry,
            // which the final check enforces.
            if (!Annotations.getValue(annotation, "remap", Boolean.TRUE) || targets.stream().noneMatch(t -> t.startsWith("net/minecraft/"))) {
                continue;
            }
            // Every name the annotations write with remapping on: soft targets, injector methods, @At targets, invokers, accessors.
            Set<String> written = new TreeSet<>(soft);
            for (MethodNode method : node.methods) {
                // Injector annotations are read from the visible list; a method without any yields
                // nothing.
                for (AnnotationNode a : method.visibleAnnotations == null ? List.<AnnotationNode>of() : method.visibleAnnotations) {
                    if (!Annotations.getValue(a, "remap", Boolean.TRUE)) {
                        continue;
                    }
                    // An invoker or accessor name is written through its value.
                    if (a.desc.equals(Type.getDescriptor(Invoker.class)) || a.desc.equals(Type.getDescriptor(Accessor.class))) {
                        written.add(Annotations.getValue(a, "value"));
                    }
                    written.addAll(Annotations.<String>getValue(a, "method", true));
                    Object at = Annotations.getValue(a, "at");
                    // The at element may be one annotation, a list of them or absent, so all three
                    // become a list.
                    for (Object point : at instanceof List<?> list ? list : at == null ? List.of() : List.of(at)) {
                        String target = Annotations.getValue((AnnotationNode) point, "target");
                        if (target != null && Annotations.getValue((AnnotationNode) point, "remap", Boolean.TRUE)) {
                            written.add(target);
                        }
                    }
                }
            }
            // A mixin absent from the refmap counts as having no entries, so its written set must
            // be empty too.
            JsonObject entries = mappings.has(mixin) ? mappings.getAsJsonObject(mixin) : new JsonObject();
            assertEquals(written, entries.keySet(), mixin);
            for (Map.Entry<String, JsonElement> entry : entries.entrySet()) {
                // Each mapped value must resolve against the host's own classes, with the first
                // target as the default owner.
                assertTrue(resolves(entry.getValue().getAsString(), targets.get(0)), mixin + " " + entry);
            }
            minecraftMixins.add(mixin);
        }
        // The refmap holds only the remapped Minecraft mixins found above, and all of them.
        assertEquals(minecraftMixins, mappings.keySet());
    }
}
