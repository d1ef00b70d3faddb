// Stand-in for Minecraft's Explosion (host): where a blast happens and how big it is.
package net.minecraft.world.level;

import net.minecraft.world.phys.Vec3;

public class Explosion {
    private final Level level;
    private final double x;
    private final double y;
    private final double z;
    private final float radius;

    public Explosion(Level level, double x, double y, double z, float radius) {
        this.level = level;
        this.x = x;
        this.y = y;
        this.z = z;
        this.radius = radius;
    }

    /** Forge's getPosition */
    public Vec3 getPosition() {
        return new Vec3(x, y, z);
    }
}
