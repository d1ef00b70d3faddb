// Stand-in for Minecraft's EntityDimensions (host): an entity's box width and height.
package net.minecraft.world.entity;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class EntityDimensions {
    public final float f_20377_;
    public final float f_20378_;

    private EntityDimensions(float width, float height) {
        this.f_20377_ = width;
        this.f_20378_ = height;
    }

    /** scalable */
    public static EntityDimensions m_20395_(float width, float height) {
        return new EntityDimensions(width, height);
    }

    /** makeBoundingBox: feet-anchored, centred on x and z. */
    public AABB m_20393_(Vec3 pos) {
        double half = f_20377_ / 2.0D;
        return new AABB(pos.f_82479_ - half, pos.f_82480_, pos.f_82481_ - half,
                pos.f_82479_ + half, pos.f_82480_ + f_20378_, pos.f_82481_ + half);
    }
}
