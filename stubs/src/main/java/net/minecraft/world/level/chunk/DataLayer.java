// Stand-in for Minecraft's DataLayer (host): one section's 4-bit light values.
package net.minecraft.world.level.chunk;

public class DataLayer {
    private final byte[] data;

    public DataLayer() {
        this(new byte[2048]);
    }

    public DataLayer(byte[] data) {
        this.data = data;
    }
}
