// Stand-in for Minecraft's DimensionDataStorage (host): a level's saved data, cached by name and kept as
// NAME.dat files in a data folder.
package net.minecraft.world.level.storage;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.SharedConstants;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Loads without data fixing, since m_78158_ ignores its version argument, and a read failure
 * throws UncheckedIOException, whereas Minecraft upgrades old tags and logs a failure before
 * creating fresh data.
 */
public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new LinkedHashMap<>();
    private final File dataFolder;

    public DimensionDataStorage(File dataFolder) {
        this.dataFolder = dataFolder;
    }

    private File file(String name) {
        return new File(dataFolder, name + ".dat");
    }

    /** computeIfAbsent: the cached data, else loaded from its file, else created. */
    @SuppressWarnings("unchecked")
    public <T extends SavedData> T m_164861_(Function<CompoundTag, T> load, Supplier<T> create, String name) {
        SavedData cached = cache.get(name);
        if (cached == null) {
            File file = file(name);
            if (file.exists()) {
                try {
                    cached = load.apply(m_78158_(name, SharedConstants.m_183709_().m_183476_().m_193006_()).m_128469_("data"));
                } catch (IOException e) {
                    throw new java.io.UncheckedIOException("Error loading saved data: " + name, e);
                }
            } else {
                cached = create.get();
            }
            cache.put(name, cached);
        }
        return (T) cached;
    }

    /** save: writes every dirty data to its file. */
    public void m_78151_() {
        cache.forEach((name, data) -> data.m_77757_(file(name)));
    }

    /** readTagFromDisk: the whole saved file ({data, DataVersion}). */
    public CompoundTag m_78158_(String name, int dataVersion) throws IOException {
        CompoundTag tag = NbtIo.readCompressed(file(name));
        if (tag == null) {
            throw new IOException("Empty saved data file: " + name);
        }
        return tag;
    }
}
