/*
 * Plays a second, view-specific variant of a vehicle weapon's fire sound on the client, when the
 * local player's m_20202_() is the firing vehicle and the weapon's display defines a distinct
 * "sight_fire" sound. Each fire event builds a Shot that starts two ViewFireSound instances, one
 * with the normal fire sound and one with the sight sound. Each instance makes itself loud or
 * near-silent depending on whether the player is in scope view. Shots live in the shared SHOTS
 * list: the fire handler appends them, and the client tick drops them once their vehicle is gone
 * or neither sound is still playing.
 */
package org.zenmerio.rvp.client;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.zenmerio.rvp.config.RVP_VehicleExtendedConfigManager;
import org.zenmerio.vehicle.api.event.VehicleFireEvent;
import org.zenmerio.vehicle.audio.VehicleSound;
import org.zenmerio.vehicle.client.resource.ClientAssetsManager;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;
import org.zenmerio.vehicle.vehicle.LocalVehiclePlayer;
import org.zenmerio.vehicle.vehicle.part.WeaponUnit;
import org.zenmerio.vehicle.vehicle.weapon.AbstractVehicleWeapon;
import org.zenmerio.vehicle.vehicle.weapon.VehicleMultiWeapons;

@Mod.EventBusSubscriber(value = Dist.CLIENT, modid = "ywzj_rvp", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class RVP_ClientSightFireSound {
    private static final String SIGHT_FIRE_KEY = "sight_fire";
    private static final float AUDIBLE_VOLUME = 4.0F;
    private static final float MUTED_VOLUME = 0.0001F;
    private static final int START_GRACE_TICKS = 3;
    /**
     * Cap on live shots; when it is reached, the oldest shot is stopped and dropped before a new
     * one is added.
     */
    private static final int SHOT_MAX = 16;

    /**
     * Entries are kept in firing order, so index 0 is always the oldest shot, which eviction
     * relies on.
     */
    private static final List<Shot> SHOTS = new ArrayList<>();

    private RVP_ClientSightFireSound() {
    }

    /**
     * Runs only for client-side fire events; before the shot is queued and started, its fire sound
     * id and muzzle position are handed to RVP_ClientCameraRelativeFireSound.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onVehicleFirePost(VehicleFireEvent.Post event) {
        if (!event.isClientSide()) {
            return;
        }
        Shot shot = createShot(event);
        if (shot == null) {
            return;
        }
        RVP_ClientCameraRelativeFireSound.registerPending(shot.fireSound.m_11660_(), shot.muzzlePos);
        // With 16 shots queued, a 17th first stops both sounds of the oldest shot, so the list
        // never exceeds SHOT_MAX.
        if (SHOTS.size() >= SHOT_MAX) {
            SHOTS.remove(0).stop();
        }
        SHOTS.add(shot);
        shot.start();
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Checked once per client tick, at END; update returning false means the shot is finished,
        // and it is removed through the iterator so the list is not modified while looping.
        if (event.phase != TickEvent.Phase.END || SHOTS.isEmpty()) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        Iterator<Shot> iterator = SHOTS.iterator();
        while (iterator.hasNext()) {
            if (!iterator.next().update(minecraft)) {
                iterator.remove();
            }
        }
    }

    /**
     * Returns null, and nothing is played, unless the local player's m_20202_() is the firing
     * vehicle, a distinct sight sound exists and the resolved weapon has a weapon unit.
     */
    private static Shot createShot(VehicleFireEvent.Post event) {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player == null || player.m_20202_() != event.getVehicle()) {
            return null;
        }
        SoundEvent sightSound = resolveSightFireSound(event);
        if (sightSound == null) {
            return null;
        }
        AbstractVehicleWeapon<?> weapon = resolveSoundWeapon(event.getWeapon());
        WeaponUnit weaponUnit = weapon == null ? null : weapon.getWeaponUnit();
        if (weaponUnit == null) {
            return null;
        }
        AbstractVehicle vehicle = event.getVehicle();
        Vec3 muzzlePos = weaponUnit.worldPivotPosition();
        // Muzzle position relative to vehicle.m_20182_(); both sounds are built with this offset
        // rather than the world position.
        Vec3 offset = muzzlePos.m_82546_(vehicle.m_20182_());
        float distance = RVP_VehicleExtendedConfigManager.getCameraRelativeFireSoundDistance(vehicle);
        // A configured distance of zero or below falls back to 4.0.
        if (distance <= 0.0F) {
            distance = 4.0F;
        }
        boolean centerSight = RVP_ClientMachineGunFireSound.canCenterScopeShot(event);
        return new Shot(vehicle, weapon.getFireSound(), sightSound, muzzlePos, offset, distance, centerSight);
    }

    /**
     * Package-visible so other code can ask whether a fire event has a sight variant; the result
     * is null for a weapon with no "sight_fire" entry in its display sound map or no fire sound.
     */
    static SoundEvent resolveSightFireSound(VehicleFireEvent.Post event) {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player == null || player.m_20202_() != event.getVehicle()) {
            return null;
        }
        AbstractVehicleWeapon<?> weapon = resolveSoundWeapon(event.getWeapon());
        if (weapon == null) {
            return null;
        }
        SoundEvent sightSound = ClientAssetsManager.INSTANCE.getWeaponDisplay(weapon.getData().getWeaponId())
                .map(display -> (SoundEvent) display.getSoundEvents().get(SIGHT_FIRE_KEY))
                .orElse(null);
        SoundEvent fireSound = weapon.getFireSound();
        // Only a distinct sight sound is worth a separate variant
        if (sightSound == null || fireSound == null || sightSound.m_11660_().equals(fireSound.m_11660_())) {
            return null;
        }
        return sightSound;
    }

    /**
     * For a VehicleMultiWeapons, the currently selected weapon supplies the sounds and the weapon
     * unit; any other weapon, or null, is returned unchanged.
     */
    private static AbstractVehicleWeapon<?> resolveSoundWeapon(AbstractVehicleWeapon<?> weapon) {
        if (weapon instanceof VehicleMultiWeapons multi) {
            return multi.getSelectedWeapon();
        }
        return weapon;
    }

    /**
     * True only while the local player's m_20202_() is this vehicle and LocalVehiclePlayer reports
     * SCOPE view; a missing player or LocalVehiclePlayer counts as not in sight view.
     */
    private static boolean isLocalSightView(AbstractVehicle vehicle) {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player == null || player.m_20202_() != vehicle) {
            return false;
        }
        LocalVehiclePlayer localVehiclePlayer = LocalVehiclePlayer.instance;
        return localVehiclePlayer != null && localVehiclePlayer.viewType == LocalVehiclePlayer.ViewType.SCOPE;
    }

    /**
     * A null sound counts as inactive, so it can never keep a shot alive.
     */
    private static boolean isSoundActive(Minecraft minecraft, VehicleSound sound) {
        return sound != null && minecraft.m_91106_().m_120403_(sound);
    }

    private static final class Shot {
        private final AbstractVehicle vehicle;
        private final SoundEvent fireSound;
        private final SoundEvent sightSound;
        private final Vec3 muzzlePos;
        private final Vec3 offset;
        private final float distance;
        private final boolean centerSight;
        private ViewFireSound external;
        private ViewFireSound sight;
        private int ageTicks;

        private Shot(AbstractVehicle vehicle, SoundEvent fireSound, SoundEvent sightSound,
                     Vec3 muzzlePos, Vec3 offset, float distance, boolean centerSight) {
            this.vehicle = vehicle;
            this.fireSound = fireSound;
            this.sightSound = sightSound;
            this.muzzlePos = muzzlePos;
            this.offset = offset;
            this.distance = distance;
            this.centerSight = centerSight;
        }

        /** Plays both variants at once; only the one matching the current view is audible. */
        private void start() {
            external = new ViewFireSound(this, false);
            sight = new ViewFireSound(this, true);
            external.start();
            sight.start();
        }

        private boolean update(Minecraft minecraft) {
            // The shot ends, and both sounds are stopped, when no level is loaded or the level's
            // entity with the vehicle's m_19879_() id is no longer this same vehicle instance.
            if (minecraft.f_91073_ == null || minecraft.f_91073_.m_6815_(vehicle.m_19879_()) != vehicle) {
                stop();
                return false;
            }
            ageTicks++;
            // Give the sound engine a few ticks to start the sounds before checking them
            if (ageTicks <= START_GRACE_TICKS) {
                return true;
            }
            // After the grace ticks, the shot stays queued while either variant is still reported
            // active; with START_GRACE_TICKS at 3, it always survives its first three updates.
            return isSoundActive(minecraft, external) || isSoundActive(minecraft, sight);
        }

        /**
         * Each variant is checked for null because stop may be called on a shot whose start has
         * not yet created them.
         */
        private void stop() {
            if (external != null) {
                external.stop();
            }
            if (sight != null) {
                sight.stop();
            }
        }
    }

    private static final class ViewFireSound extends VehicleSound {
        private final Shot shot;
        private final boolean sightVariant;

        /**
         * Both variants begin at MUTED_VOLUME with the shot's offset and distance and no
         * attenuation; the sight variant is flagged relative (f_119582_) only for a center-scope
         * shot.
         */
        private ViewFireSound(Shot shot, boolean sightVariant) {
            super(sightVariant ? shot.sightSound : shot.fireSound,
                    shot.offset, MUTED_VOLUME, shot.distance, 1.0F, false, 0, false, false,
                    shot.vehicle.m_19879_());
            this.shot = shot;
            this.sightVariant = sightVariant;
            this.f_119580_ = SoundInstance.Attenuation.NONE;
            this.f_119582_ = sightVariant && shot.centerSight;
        }

        /**
         * m_7788_ runs before play, so the first volume already matches the current view.
         */
        private void start() {
            m_7788_();
            play();
        }

        @Override
        public void m_7788_() {
            super.m_7788_();
            // Relative sounds are centred on the listener
            if (f_119582_) {
                f_119577_ = 0.0d;
                f_119576_ = 0.0d;
                f_119575_ = 0.0d;
            }
            // The variant that matches the current view gets 4.0 and the other stays at 0.0001, so
            // entering or leaving scope swaps which one is heard each time m_7788_ runs.
            setVolume(isAudible() ? AUDIBLE_VOLUME : MUTED_VOLUME);
        }

        /**
         * The sight variant is audible in scope view and the external one outside it, so exactly
         * one of a shot's pair is loud at a time.
         */
        private boolean isAudible() {
            return sightVariant == isLocalSightView(shot.vehicle);
        }
    }

}
