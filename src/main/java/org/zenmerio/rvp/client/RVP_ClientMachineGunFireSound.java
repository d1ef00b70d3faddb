/*
 * Hands every fire event to RVP_ClientVehicleSound.playLocalLaunch, along with whether the shot
 * counts as a centered scope shot. canCenterScopeShot makes that decision from the local player's
 * seat, view and weapon. centeredAtCockpit and centered are the helpers for placing a sound at the
 * camera and for building one that does not fade with distance.
 */
package org.zenmerio.rvp.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.zenmerio.rvp.util.RVP_WeaponResolveHelper;
import org.zenmerio.rvp.weapon.data.RVP_EnumWeaponKind;
import org.zenmerio.rvp.weapon.data.RVP_WeaponData;
import org.zenmerio.vehicle.api.event.VehicleFireEvent;
import org.zenmerio.vehicle.vehicle.LocalVehiclePlayer;
import org.zenmerio.vehicle.vehicle.weapon.AbstractVehicleWeapon;

/**
 * A machine gun fired by the local gunner through the scope is heard from the middle of the head,
 * not from the muzzle off to one side. A client-side shot plays its display's fire sound here.
 */
@Mod.EventBusSubscriber(value = Dist.CLIENT, modid = "ywzj_rvp")
public final class RVP_ClientMachineGunFireSound {
    private RVP_ClientMachineGunFireSound() {
    }

    @SubscribeEvent
    public static void onVehicleFirePost(VehicleFireEvent.Post event) {
        // The flag is computed for every event, and playLocalLaunch decides how it is used.
        RVP_ClientVehicleSound.playLocalLaunch(event, canCenterScopeShot(event));
    }

    /** The local player fires an RVP machine gun of their own seat while in scope view. */
    public static boolean canCenterScopeShot(VehicleFireEvent.Post event) {
        Minecraft mc = Minecraft.m_91087_();
        LocalVehiclePlayer local = LocalVehiclePlayer.instance;
        // Any failed guard gives false: no player, a different vehicle, no local vehicle player, a
        // view other than scope, or no weapon unit selected.
        if (mc.f_91074_ == null || mc.f_91074_.m_20202_() != event.getVehicle() || local == null
                || local.viewType != LocalVehiclePlayer.ViewType.SCOPE || local.getWeaponUnit() == null) {
            return false;
        }
        // The event's weapon is unwrapped first. Its weapon unit must then be the very object the
        // local player holds, and its data an RVP weapon of kind MACHINEGUN. A null unwrap or any
        // other data gives false.
        AbstractVehicleWeapon<?> weapon = RVP_WeaponResolveHelper.unwrap(event.getWeapon());
        return weapon != null && weapon.getWeaponUnit() == local.getWeaponUnit()
                && weapon.getData() instanceof RVP_WeaponData data
                && data.getWeaponKind() == RVP_EnumWeaponKind.MACHINEGUN;
    }

    /**
     * With a camera-relative fire sound the shot is placed at the camera (the cockpit the player
     * sits in); otherwise it stays where it was fired.
     */
    public static Vec3 centeredAtCockpit(Vec3 position, boolean cameraRelative) {
        Minecraft mc = Minecraft.m_91087_();
        // The given position is returned unchanged when the flag is off, there is no player, or
        // the player rides nothing.
        if (!cameraRelative || mc.f_91074_ == null || mc.f_91074_.m_20202_() == null) return position;
        return mc.f_91063_.m_109153_().m_90583_();
    }

    /** A sound that plays at the position at full volume, without falling off with distance. */
    public static SoundInstance centered(ResourceLocation sound, float volume, float pitch, Vec3 position) {
        // With Attenuation NONE the volume is the same at any distance. The sound is on the
        // PLAYERS source, does not loop, and has zero delay.
        return new SimpleSoundInstance(sound, SoundSource.PLAYERS, volume, pitch, SoundInstance.m_235150_(),
                false, 0, SoundInstance.Attenuation.NONE, position.f_82479_, position.f_82480_, position.f_82481_, false);
    }
}
