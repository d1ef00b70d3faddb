/*
 * Defines the gun round. Its calibre comes from the weapon's effects data and chooses between
 * tracer and model drawing. The first rendered frame is pulled back toward the launch position.
 * Each motion tick applies the weapon's cannon friction and gravity, and falls back to the base
 * round's motion when no weapon data resolves.
 */
package org.zenmerio.rvp.entity.projectile;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.PlayMessages;

import org.zenmerio.rvp.all.RVP_Entities;
import org.zenmerio.rvp.weapon.data.RVP_EffectsData;
import org.zenmerio.rvp.weapon.data.RVP_WeaponData;

/**
 * A gun round. It flies the vehicle mod's cannon model, which the fire-control lead solution
 * assumes: each tick it moves by its velocity, then the velocity is multiplied by the friction and
 * loses the gravity.
 */
public class RVP_BulletEntity extends RVP_BaseBullet {
    /**
     * Rounds below this calibre (mm) are drawn as particle tracers, not as a model.
     */
    public static final float PARTICLE_VISUAL_CALIBER_MM = 20.0F;

    public RVP_BulletEntity(EntityType<? extends Projectile> type, Level level) {
        super(type, level);
    }

    public RVP_BulletEntity(EntityType<? extends Projectile> type, Level level, ResourceLocation weaponId) {
        super(type, level, weaponId);
    }

    public RVP_BulletEntity(PlayMessages.SpawnEntity msg, Level level) {
        super(RVP_Entities.RVP_BULLET.get(), level);
    }

    /**
     * The calibre in mm from the weapon's effects data; the default calibre without data.
     */
    public float getCaliber() {
        RVP_WeaponData data = getResolvedWeaponConfig();
        // Without resolved data the calibre is RVP_EffectsData.DEFAULT_CALIBER, so the tracer
        // choice below then depends only on that default.
        return data == null ? RVP_EffectsData.DEFAULT_CALIBER : data.getEffectsData().getCaliber();
    }

    public boolean isParticleProjectileVisual() {
        // The comparison is strict: a 20 mm round gets a model, while a 12.7 mm round gets a
        // tracer.
        return getCaliber() < PARTICLE_VISUAL_CALIBER_MM;
    }

    /**
     * On the first tick the drawn round starts at the muzzle rather than one step ahead: the offset
     * from the interpolated position back toward the launch point, gone after a tick.
     */
    public Vec3 getClientRenderCorrection(float partialTicks) {
        // Once f_19797_ passes 1 there is nothing left to correct.
        if (f_19797_ > 1) {
            return Vec3.f_82478_;
        }
        Vec3 rendered = m_20318_(partialTicks);
        // Example: at partialTicks 0.25, three quarters of the gap between the rendered and launch
        // positions is added back; at 1.0, none is.
        return getLaunchPosition().m_82546_(rendered).m_82490_(1.0D - partialTicks);
    }

    @Override
    protected void tickMotion() {
        RVP_WeaponData data = getResolvedWeaponConfig();
        if (data == null) {
            super.tickMotion();
            return;
        }
        Vec3 velocity = m_20184_();
        // The position advances by the old velocity before drag and gravity apply, so the first
        // step covers the full launch velocity.
        m_146884_(m_20182_().m_82549_(velocity));
        Vec3 next = velocity.m_82490_(data.getCannonFriction());
        if (!m_20068_()) {
            // Example: velocity (0, 0, 3), friction 0.99 and gravity 0.05 give a next velocity of
            // (0, -0.05, 2.97); the gravity step is skipped when m_20068_() is true.
            next = next.m_82520_(0.0D, -data.getCannonGravity(), 0.0D);
        }
        m_20256_(next);
    }
}
