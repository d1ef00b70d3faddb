/*
 * Plays display-configured fire sounds and weapon reload sounds on the client. A fire sound
 * reaches `play` from one of two places: a server message handled by `accept`, or a local fire
 * event handled by `playLocalLaunch`. Both routes look up the settings through `resolveDisplay`.
 * `play` first asks `available` whether a sound exists for the camera distance. It then skips
 * sounds that are past the configured range, unless the player rides a vehicle with a
 * camera-relative distance, and picks one of three sound instance types. `willTakeOver` makes the
 * same availability check without playing anything. Reload sounds are tickable instances that
 * follow the weapon pivot until the vehicle is removed or leaves the client level.
 */
package org.zenmerio.rvp.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.zenmerio.rvp.client.resource.vehicle.RVP_BaseDisplay;
import org.zenmerio.rvp.config.RVP_DisplayFireSound;
import org.zenmerio.rvp.config.RVP_VehicleExtendedConfigManager;
import org.zenmerio.rvp.network.S2CVehicleSound;
import org.zenmerio.rvp.util.RVP_WeaponResolveHelper;
import org.zenmerio.vehicle.api.event.VehicleFireEvent;
import org.zenmerio.vehicle.audio.VehicleSound;
import org.zenmerio.vehicle.client.resource.ClientAssetsManager;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;
import org.zenmerio.vehicle.vehicle.weapon.AbstractVehicleWeapon;
import org.zenmerio.vehicle.vehicle.weapon.VehicleWeaponAgent;

public final class RVP_ClientVehicleSound {
    private RVP_ClientVehicleSound() {}

    /**
     * Drops the message when there is no level or the message's dimension differs from the current
     * one. The vehicle is kept only when the entity found under the numeric id also has the
     * message's UUID. Otherwise it is null and the sound plays as a plain positional sound.
     */
    public static void accept(S2CVehicleSound message) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || !mc.f_91073_.m_46472_().m_135782_().equals(message.dimension())) {
            return;
        }
        Entity entity = mc.f_91073_.m_6815_(message.entityId());
        AbstractVehicle vehicle = entity instanceof AbstractVehicle candidate && candidate.m_20148_().equals(message.vehicleId())
                ? candidate
                : null;
        RVP_DisplayFireSound config = resolveDisplay(message.weaponId());
        if (config != null) {
            play(config, message.position(), vehicle, false);
        }
    }

    /**
     * Plays nothing when there is no level, when the weapon's vehicle is in another level or
     * removed, or when the weapon has no reload sound.
     */
    public static void playReload(AbstractVehicleWeapon<?> weapon) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || weapon.getVehicle().m_9236_() != mc.f_91073_ || weapon.getVehicle().m_213877_()) {
            return;
        }
        SoundEvent event = weapon.getReloadSound();
        if (event != null) {
            mc.m_91106_().m_120367_(new ReloadSound(event, weapon));
        }
    }

    /**
     * Tickable reload sound that stays pinned to the weapon's pivot while its vehicle remains
     * valid.
     */
    private static final class ReloadSound extends AbstractTickableSoundInstance {
        private final AbstractVehicleWeapon<?> weapon;

        private ReloadSound(SoundEvent event, AbstractVehicleWeapon<?> weapon) {
            super(event, SoundSource.PLAYERS, SoundInstance.m_235150_());
            this.weapon = weapon;
            // Linear attenuation is set, and the position is filled in before the first tick so
            // the sound does not start at a stale location.
            this.f_119580_ = Attenuation.LINEAR;
            updatePosition();
        }

        /**
         * Each tick stops the sound once the vehicle is removed or the client level changes;
         * otherwise it follows the pivot.
         */
        @Override
        public void m_7788_() {
            AbstractVehicle vehicle = weapon.getVehicle();
            if (vehicle.m_213877_() || vehicle.m_9236_() != Minecraft.m_91087_().f_91073_) {
                m_119609_();
                return;
            }
            updatePosition();
        }

        private void updatePosition() {
            Vec3 position = weapon.getWeaponUnit().worldPivotPosition();
            f_119575_ = position.f_82479_;
            f_119576_ = position.f_82480_;
            f_119577_ = position.f_82481_;
        }
    }

    /// Plays the configured display fire sound locally for a client-side fire event.
    static boolean playLocalLaunch(VehicleFireEvent.Post event, boolean center) {
        RVP_DisplayFireSound config = config(event);
        if (config == null) {
            return false;
        }
        AbstractVehicleWeapon<?> weapon = RVP_WeaponResolveHelper.unwrap(event.getWeapon());
        return play(config, weapon.getWeaponUnit().worldPivotPosition(), event.getVehicle(), center);
    }

    /// Whether a configured display fire sound is available to replace the weapon's own fire sound.
    static boolean willTakeOver(VehicleFireEvent.Post event) {
        RVP_DisplayFireSound config = config(event);
        if (config == null) {
            return false;
        }
        AbstractVehicleWeapon<?> weapon = RVP_WeaponResolveHelper.unwrap(event.getWeapon());
        return available(config, weapon.getWeaponUnit().worldPivotPosition());
    }

    /**
     * Returns null for a null event, a server-side event, a `VehicleWeaponAgent`, an unresolvable
     * weapon or a weapon without a unit. Otherwise it returns the display's fire settings for the
     * weapon id.
     */
    @Nullable
    private static RVP_DisplayFireSound config(VehicleFireEvent.Post event) {
        if (event == null || !event.isClientSide() || event.getWeapon() instanceof VehicleWeaponAgent) {
            return null;
        }
        AbstractVehicleWeapon<?> weapon = RVP_WeaponResolveHelper.unwrap(event.getWeapon());
        return weapon == null || weapon.getWeaponUnit() == null
                ? null
                : resolveDisplay(weapon.getData().getWeaponId());
    }

    /**
     * A null id, a missing display or a display that is not an `RVP_BaseDisplay` all yield null,
     * as do absent fire settings.
     */
    @Nullable
    public static RVP_DisplayFireSound resolveDisplay(ResourceLocation weaponId) {
        if (weaponId == null) {
            return null;
        }
        return ClientAssetsManager.INSTANCE
                .getWeaponDisplay(weaponId)
                .filter(RVP_BaseDisplay.class::isInstance)
                .map(RVP_BaseDisplay.class::cast)
                .map(RVP_BaseDisplay::getFireSoundSettings)
                .orElse(null);
    }

    /**
     * The camera distance chooses the sound id through `soundAt`. The result is true only when the
     * sound manager knows that id and its `m_7789_` value is positive.
     */
    private static boolean available(RVP_DisplayFireSound config, Vec3 position) {
        Minecraft mc = Minecraft.m_91087_();
        double distance = mc.f_91063_.m_109153_().m_90583_().m_82554_(position);
        WeighedSoundEvents event = mc.m_91106_().m_120384_(config.soundAt(distance));
        return event != null && event.m_7789_() > 0;
    }

    /**
     * Returns false only when no sound is available. An out-of-range skip still returns true, so
     * callers count the sound as handled.
     */
    private static boolean play(RVP_DisplayFireSound config, Vec3 position, @Nullable AbstractVehicle vehicle, boolean center) {
        if (!available(config, position)) {
            return false;
        }
        Minecraft mc = Minecraft.m_91087_();
        double listener = mc.f_91063_.m_109153_().m_90583_().m_82554_(position);
        float relative = vehicle == null
                ? 0F
                : RVP_VehicleExtendedConfigManager.getCameraRelativeFireSoundDistance(vehicle);
        boolean rider = vehicle != null && mc.f_91074_ != null && mc.f_91074_.m_20202_() == vehicle;
        // Example: with a max distance of 200 and a listener 250 away, a non-rider gets nothing
        // played but still gets true. A rider whose vehicle has a relative distance of 32 still
        // hears the sound.
        if (listener > config.getMaxDistance() && (!rider || !(relative > 0F))) {
            return true;
        }
        // The centered branch passes the position to `RVP_ClientMachineGunFireSound`, along with
        // whether a camera-relative distance is configured.
        if (center) {
            Vec3 centered = RVP_ClientMachineGunFireSound.centeredAtCockpit(position, relative > 0F);
            mc.m_91106_().m_120367_(RVP_ClientMachineGunFireSound.centered(
                    config.soundAt(listener), config.getVolume(), config.getPitch(), centered
            ));
        } else if (relative > 0F) {
            ConfiguredVehicleSound sound = new ConfiguredVehicleSound(config, listener, vehicle, position, relative);
            // Runs one tick before `play()` is called.
            sound.m_7788_();
            sound.play();
        } else {
            mc.m_91106_().m_120367_(createPositionSound(config, listener, position));
        }
        return true;
    }

    /**
     * Non-looping, zero-delay sound fixed at the given point with linear attenuation, using the
     * sound id chosen for `distance`.
     */
    static SoundInstance createPositionSound(RVP_DisplayFireSound config, double distance, Vec3 position) {
        return new SimpleSoundInstance(config.soundAt(distance), SoundSource.PLAYERS,
                config.getVolume(), config.getPitch(),
                SoundInstance.m_235150_(), false, 0,
                SoundInstance.Attenuation.LINEAR,
                position.f_82479_, position.f_82480_, position.f_82481_, false);
    }

    /// Camera-relative vehicle sound built from the display's fire sound settings.
    private static final class ConfiguredVehicleSound extends VehicleSound {
        /**
         * Stores the sound as an offset from the vehicle's position and passes `relative` as its
         * distance setting, together with the vehicle's entity id.
         */
        private ConfiguredVehicleSound(RVP_DisplayFireSound config, double distance,
                                       AbstractVehicle vehicle, Vec3 position, float relative) {
            super(SoundEvent.m_262824_(config.soundAt(distance)),
                    position.m_82546_(vehicle.m_20182_()), config.getVolume(), relative,
                    config.getPitch(), false, 0, false, false, vehicle.m_19879_());
        }

        /**
         * Only a camera entity on the vehicle gets the superclass's relative position; any other
         * listener hears the sound at `soundPos` unchanged.
         */
        @Override
        public Vec3 calRelativePos(Vec3 soundPos, Vec3 targetPos, boolean cameraEntityOnVehicle) {
            return cameraEntityOnVehicle
                    ? super.calRelativePos(soundPos, targetPos, true)
                    : soundPos;
        }
    }
}
