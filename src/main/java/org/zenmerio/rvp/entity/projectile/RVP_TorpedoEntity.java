/*
 * Wraps the base bullet's motion step with a water check made at the start of each tick. The check
 * sets the m_20242_ flag before the step, and in water the vertical velocity is halved after the
 * step.
 */
package org.zenmerio.rvp.entity.projectile;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.PlayMessages;

import org.zenmerio.rvp.all.RVP_Entities;

/**
 * A torpedo: in the air it falls like any round; once in water it runs level, its vertical speed
 * damped away each tick and no gravity applied.
 */
public class RVP_TorpedoEntity extends RVP_BaseBullet {
    /**
     * Share of the vertical speed kept each tick in water.
     */
    public static final double WATER_VERTICAL_DAMPING = 0.5D;

    public RVP_TorpedoEntity(EntityType<? extends Projectile> type, Level level) {
        super(type, level);
    }

    public RVP_TorpedoEntity(EntityType<? extends Projectile> type, Level level, ResourceLocation weaponId) {
        super(type, level, weaponId);
    }

    /**
     * The spawn-message constructor ignores the message and uses the registered RVP_TORPEDO type,
     * with no weapon id.
     */
    public RVP_TorpedoEntity(PlayMessages.SpawnEntity msg, Level level) {
        super(RVP_Entities.RVP_TORPEDO.get(), level);
    }

    public boolean isInWater() {
        return !m_9236_().m_6425_(m_20183_()).m_76178_();
    }

    @Override
    protected void tickMotion() {
        // Water is sampled once, before the base step, so the flag and the damping agree even if
        // the step carries the round out of the water.
        boolean water = isInWater();
        m_20242_(water);
        super.tickMotion();
        // The damping acts on the velocity the base step produced: a vertical speed of -0.8 leaves
        // the tick at -0.4, and it keeps halving while nothing else adds to it.
        if (water) {
            Vec3 velocity = m_20184_();
            m_20334_(velocity.f_82479_, velocity.f_82480_ * WATER_VERTICAL_DAMPING, velocity.f_82481_);
        }
    }
}
