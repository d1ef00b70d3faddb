// Stand-in for Minecraft's ChunkStatus (host): how far a chunk is generated; the stand-in only has full chunks.
package net.minecraft.world.level.chunk;

/**
 * Only FULL exists; Minecraft has many statuses.
 */
public class ChunkStatus {
    /** FULL */
    public static final ChunkStatus f_62326_ = new ChunkStatus("full");
    private final String name;

    private ChunkStatus(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
