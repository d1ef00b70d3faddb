// Stand-in for Minecraft's ChunkPos (host): a chunk column position, packed into a long as the host packs it.
package net.minecraft.world.level;

public class ChunkPos {
    public final int f_45578_;
    public final int f_45579_;

    public ChunkPos(int x, int z) {
        this.f_45578_ = x;
        this.f_45579_ = z;
    }

    public ChunkPos(long packed) {
        this(m_45592_(packed), m_45602_(packed));
    }

    /** toLong */
    public long m_45588_() {
        return m_45589_(f_45578_, f_45579_);
    }

    /** asLong */
    public static long m_45589_(int x, int z) {
        return (long) x & 0xFFFFFFFFL | ((long) z & 0xFFFFFFFFL) << 32;
    }

    /** getX(packed) */
    public static int m_45592_(long packed) {
        return (int) (packed & 0xFFFFFFFFL);
    }

    /** getZ(packed) */
    public static int m_45602_(long packed) {
        return (int) (packed >>> 32 & 0xFFFFFFFFL);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ChunkPos c && c.f_45578_ == f_45578_ && c.f_45579_ == f_45579_;
    }

    @Override
    public int hashCode() {
        // This hashes the packed long, which differs from Minecraft's hash of the two coordinates;
        // equal positions still hash equally.
        return Long.hashCode(m_45588_());
    }

    @Override
    public String toString() {
        return "[" + f_45578_ + ", " + f_45579_ + "]";
    }
}
