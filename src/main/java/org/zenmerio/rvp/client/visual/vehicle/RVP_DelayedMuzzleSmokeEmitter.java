/*
 * Turns client-side vehicle shots into lingering muzzle smoke and keeps that smoke moving each
 * tick. onFire accepts only a client-side shot in the player's current level from a gun of at
 * least MIN_CALIBER, then starts one RVP_MuzzleSmokeEmitter per firing muzzle, all sharing the
 * turret's aim direction and the vehicle's velocity. previewAtPlayer starts the same smoke in
 * front of the player with no vehicle involved. Emitters started either way only produce puffs
 * through onClientTick, which steps them once per unpaused tick and drops them all when no level
 * is loaded.
 */
package org.zenmerio.rvp.client.visual.vehicle;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.zenmerio.rvp.util.RVP_WeaponResolveHelper;
import org.zenmerio.rvp.weapon.core.RVP_AimContexts;
import org.zenmerio.rvp.weapon.visual.RVP_FiringMuzzleResolver;
import org.zenmerio.vehicle.api.event.VehicleFireEvent;
import org.zenmerio.vehicle.vehicle.part.WeaponUnit;
import org.zenmerio.vehicle.vehicle.weapon.AbstractVehicleWeapon;

/**
 * Gives guns of 45 mm and up their lingering white muzzle smoke after each shot (one emitter per
 * firing muzzle), and runs the emitters every client tick.
 */
@Mod.EventBusSubscriber(modid = "ywzj_rvp", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class RVP_DelayedMuzzleSmokeEmitter {
    /** Smallest calibre, in millimetres, that leaves smoke. */
    public static final float MIN_CALIBER = 45.0F;
    /** The preview muzzle sits this far in front of the player's eyes. */
    static final double PREVIEW_DISTANCE = 6.0D;

    private RVP_DelayedMuzzleSmokeEmitter() {
    }

    @SubscribeEvent
    public static void onFire(VehicleFireEvent.Post event) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // A server-side event leaves weapon null, so the guard below returns before anything is
        // queued.
        AbstractVehicleWeapon<?> weapon = event.isClientSide() ? RVP_WeaponResolveHelper.unwrap(event.getWeapon()) : null;
        // The vehicle's level is compared by identity with the client level, so a shot reported
        // from any other level is ignored.
        if (level == null || weapon == null || weapon.getWeaponUnit() == null || event.getVehicle().m_9236_() != level) {
            return;
        }
        float caliber = RVP_FiringMuzzleResolver.resolveCaliber(weapon, false);
        // The negated form also rejects a NaN calibre, because every comparison with NaN is false;
        // 44.9 returns here and 45.0 goes on.
        if (!(caliber >= MIN_CALIBER)) {
            return;
        }
        WeaponUnit unit = weapon.getWeaponUnit();
        // One direction, built from the unit's pitch and yaw, is used for every muzzle of the
        // unit.
        Vec3 forward = unit.worldVec(unit.getXRot(), unit.getYRot());
        for (RVP_FiringMuzzleResolver.MuzzleContext muzzle : RVP_FiringMuzzleResolver.resolveFiringMuzzleContexts(unit)) {
            // The vehicle's velocity is passed on so the smoke can start out moving with the
            // carrier.
            RVP_MuzzleSmokeEmitter.start(level, RVP_AimContexts.muzzle(muzzle.aimContext()), forward,
                    event.getVehicle().m_20184_(), caliber);
        }
    }

    /** Queues the smoke of one still shot of the given calibre in front of the player, level with their eyes. */
    public static void previewAtPlayer(float caliber) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null) {
            return;
        }
        Vec3 look = minecraft.f_91074_.m_20154_();
        // The look vector is flattened so preview smoke always drifts level, whatever the player's
        // pitch.
        Vec3 forward = new Vec3(look.f_82479_, 0.0D, look.f_82481_);
        // Looking straight up or down leaves a zero horizontal part that cannot be normalised, so
        // +Z is used instead; a look of (0.6, 0.8, 0) becomes (0.6, 0, 0) and then (1, 0, 0).
        forward = forward.m_82556_() < 1.0E-8D ? new Vec3(0.0D, 0.0D, 1.0D) : forward.m_82541_();
        // The mouth is set 6 blocks ahead of the eyes, and zero carrier velocity keeps the smoke
        // from following the player.
        RVP_MuzzleSmokeEmitter.start(minecraft.f_91073_, minecraft.f_91074_.m_146892_().m_82549_(forward.m_82490_(PREVIEW_DISTANCE)),
                forward, Vec3.f_82478_, caliber);
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Only the END phase runs, so emitters advance once per tick, and a paused game freezes
        // both their age and their emission.
        if (event.phase != TickEvent.Phase.END || minecraft.m_91104_()) {
            return;
        }
        // With no level loaded, queued emitters are discarded so they cannot tick into the next
        // world.
        if (minecraft.f_91073_ == null) {
            RVP_MuzzleSmokeEmitter.clearAll();
            return;
        }
        // The camera position is what the emitters measure their distance culling against.
        RVP_MuzzleSmokeEmitter.tickAll(minecraft.f_91073_, minecraft.f_91061_, minecraft.f_91063_.m_109153_().m_90583_());
    }
}
