/*
 * A smoke cloud entity. initSmoke sets its full radius and lifetime, getCurrentRadius grows it
 * starting from its first tick, and each tick removes it once its lifetime has passed.
 * RVP_CountermeasureState reads the current radius to decide whether the cloud hides a point.
 */
package org.zenmerio.rvp.countermeasure;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.PlayMessages;

import org.zenmerio.rvp.all.RVP_Entities;

/**
 * A smoke screen: a sphere that grows to its radius over its first ticks and hides what lies
 * behind it from optical sights until it is gone.
 */
public class RVP_SmokeEntity extends Entity {
    public static final float DEFAULT_RADIUS = 6.0F;
    public static final int GROW_TICKS = 40;
    public static final int DEFAULT_LIFETIME = 600;

    private float maxRadius = DEFAULT_RADIUS;
    private int lifetime = DEFAULT_LIFETIME;

    public RVP_SmokeEntity(EntityType<?> type, Level level) {
        super(type, level);
    }

    public RVP_SmokeEntity(PlayMessages.SpawnEntity msg, Level level) {
        this(RVP_Entities.RVP_SMOKE.get(), level);
    }

    public void initSmoke(float radius, int lifetimeTicks) {
        // A negative radius becomes 0, and the lifetime is at least one tick.
        this.maxRadius = Math.max(0.0F, radius);
        this.lifetime = Math.max(1, lifetimeTicks);
    }

    /**
     * Grows linearly to the full radius over GROW_TICKS.
     */
    public float getCurrentRadius() {
        // The +1 makes the cloud non-zero from its first tick. With radius 6, f_19797_ 0 gives
        // 0.15, 19 gives 3, and 39 or more gives the full 6.
        return maxRadius * Math.min(1.0F, (f_19797_ + 1) / (float) GROW_TICKS);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Removal happens only on the side where m_5776_() is false.
        if (!m_9236_().m_5776_() && f_19797_ >= lifetime) {
            m_146870_();
        }
    }

    @Override
    protected void m_8097_() {
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        maxRadius = tag.m_128457_("Radius");
        lifetime = Math.max(1, tag.m_128451_("Lifetime"));
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        tag.m_128350_("Radius", maxRadius);
        tag.m_128405_("Lifetime", lifetime);
    }
}
