// Stand-in for Minecraft's PackResources (host): one resource or data pack's files, by pack type and id.
package net.minecraft.server.packs;

import java.io.InputStream;
import java.util.Set;
import java.util.function.BiConsumer;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.IoSupplier;

/**
 * Only lookup, listing and namespaces are here, whereas Minecraft's interface also has the pack
 * id, metadata sections and root files.
 */
public interface PackResources extends AutoCloseable {
    /** getResource: the file of that id, or null. */
    IoSupplier<InputStream> m_214146_(PackType type, ResourceLocation id);

    /** listResources: every file of the namespace under the path folder. */
    void m_8031_(PackType type, String namespace, String path, ResourceOutput output);

    /** getNamespaces */
    Set<String> m_5698_(PackType type);

    @Override
    void close();

    interface ResourceOutput extends BiConsumer<ResourceLocation, IoSupplier<InputStream>> {
    }
}
