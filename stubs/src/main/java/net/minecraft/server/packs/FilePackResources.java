// Stand-in for Minecraft's FilePackResources (host): a pack that is a zip file (assets/..., data/...).
package net.minecraft.server.packs;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.IoSupplier;

public class FilePackResources implements PackResources {
    private final String name;
    private final File file;
    private ZipFile zip;

    /**
     * isBuiltin is ignored here, whereas Minecraft's pack keeps it and reports it.
     */
    public FilePackResources(String name, File file, boolean isBuiltin) {
        this.name = name;
        this.file = file;
    }

    private synchronized ZipFile zip() {
        if (zip == null) {
            try {
                zip = new ZipFile(file);
            } catch (IOException e) {
                throw new UncheckedIOException("Can't open pack file " + file, e);
            }
        }
        return zip;
    }

    @Override
    public IoSupplier<InputStream> m_214146_(PackType type, ResourceLocation id) {
        ZipFile z = zip();
        ZipEntry entry = z.getEntry(type.m_10305_() + "/" + id.m_135827_() + "/" + id.m_135815_());
        return entry == null || entry.isDirectory() ? null : () -> z.getInputStream(entry);
    }

    @Override
    public void m_8031_(PackType type, String namespace, String path, ResourceOutput output) {
        ZipFile z = zip();
        String base = type.m_10305_() + "/" + namespace + "/";
        String prefix = base + path + "/";
        List<ZipEntry> entries = new ArrayList<>(Collections.list(z.entries()));
        // Entries are sorted by name here, whereas Minecraft walks them in the zip's own order.
        entries.sort((a, b) -> a.getName().compareTo(b.getName()));
        for (ZipEntry entry : entries) {
            if (!entry.isDirectory() && entry.getName().startsWith(prefix)) {
                ResourceLocation id = ResourceLocation.m_135820_(namespace + ":" + entry.getName().substring(base.length()));
                if (id != null) {
                    output.accept(id, () -> z.getInputStream(entry));
                }
            }
        }
    }

    @Override
    public Set<String> m_5698_(PackType type) {
        Set<String> namespaces = new TreeSet<>();
        String prefix = type.m_10305_() + "/";
        for (ZipEntry entry : Collections.list(zip().entries())) {
            String n = entry.getName();
            if (n.startsWith(prefix) && n.indexOf('/', prefix.length()) > prefix.length()) {
                // Every folder name counts here, whereas Minecraft skips names that are not valid
                // namespaces and logs them.
                namespaces.add(n.substring(prefix.length(), n.indexOf('/', prefix.length())));
            }
        }
        return namespaces;
    }

    @Override
    public synchronized void close() {
        if (zip != null) {
            try {
                zip.close();
            } catch (IOException ignored) {
                // closing a read-only zip cannot lose data
            }
            zip = null;
        }
    }
}
