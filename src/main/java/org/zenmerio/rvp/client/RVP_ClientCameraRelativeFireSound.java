/*
 * Adjusts a vehicle's fire sound on the client after each shot. A listener that plays a shot's
 * sound itself calls registerPending with the sound id and the muzzle position. onVehicleFirePost
 * runs just after that listener, consumes a matching entry and silences the event's own sound.
 * Otherwise, when the local player rides the firing vehicle and its config gives a positive
 * distance, the sound is swapped for a VehicleSound tied to that vehicle. The pending list is
 * shared between the two paths and guarded by its own lock.
 */
package org.zenmerio.rvp.client;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.zenmerio.rvp.config.RVP_VehicleExtendedConfigManager;
import org.zenmerio.vehicle.api.event.VehicleFireEvent;
import org.zenmerio.vehicle.audio.VehicleSound;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;

/**
 * A vehicle with a camera-relative fire sound distance is heard by its own crew from that fixed
 * distance, whatever the muzzle's place. A shot the sight-fire sound plays itself registers first
 * and its plain fire sound is dropped instead.
 */
@Mod.EventBusSubscriber(value = Dist.CLIENT, modid = "ywzj_rvp", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class RVP_ClientCameraRelativeFireSound {
    /** A registration matches a fire sound of its id within 200 ms and 0.05 blocks of its muzzle. */
    private static final long PENDING_TTL_MS = 200L;
    /**
     * Compared against a squared distance, so the limit is 0.0025. A muzzle 0.04 blocks off
     * (0.0016) matches, and one 0.06 off (0.0036) does not.
     */
    private static final double POS_EPSILON = 0.05D;
    /**
     * Locked on itself by both methods. An entry leaves the list when it is consumed, or when a
     * later call finds it past its expiry.
     */
    private static final List<Pending> PENDING = new ArrayList<>();

    private record Pending(ResourceLocation soundId, Vec3 position, long expireAt) {
    }

    private RVP_ClientCameraRelativeFireSound() {
    }

    public static void registerPending(ResourceLocation soundId, Vec3 muzzlePos) {
        // A null id or position registers nothing, so that shot's event sound is not dropped.
        if (soundId == null || muzzlePos == null) return;
        long now = System.currentTimeMillis();
        synchronized (PENDING) {
            // Stale entries are pruned on every add, so shots that are never matched don't pile
            // up.
            PENDING.removeIf(p -> p.expireAt() < now);
            PENDING.add(new Pending(soundId, muzzlePos, now + PENDING_TTL_MS));
        }
    }

    /**
     * Removes and reports the first live entry with the same id near the muzzle. Expired entries
     * met along the way are dropped, and entries after the match stay for later calls.
     */
    private static boolean consume(ResourceLocation soundId, Vec3 muzzlePos) {
        long now = System.currentTimeMillis();
        synchronized (PENDING) {
            Iterator<Pending> iterator = PENDING.iterator();
            while (iterator.hasNext()) {
                Pending pending = iterator.next();
                if (pending.expireAt() < now) {
                    iterator.remove();
                } else if (pending.soundId().equals(soundId) && pending.position().m_82557_(muzzlePos) <= POS_EPSILON * POS_EPSILON) {
                    iterator.remove();
                    return true;
                }
            }
        }
        return false;
    }

    /** After the sight-fire listener (HIGHEST), before the rest. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onVehicleFirePost(VehicleFireEvent.Post event) {
        SoundInstance sound = event.getSound();
        // Only client-side events that carry a sound and a weapon unit are handled. The muzzle is
        // taken as the weapon unit's world pivot.
        if (!event.isClientSide() || sound == null || event.getWeapon() == null || event.getWeapon().getWeaponUnit() == null) return;
        AbstractVehicle vehicle = event.getVehicle();
        Vec3 muzzle = event.getWeapon().getWeaponUnit().worldPivotPosition();
        // A registered shot is already heard through its own sound, so the event's sound is
        // cleared and nothing else happens.
        if (consume(sound.m_7904_(), muzzle)) {
            event.setSound(null);
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        float distance = RVP_VehicleExtendedConfigManager.getCameraRelativeFireSoundDistance(vehicle);
        // Writing !(distance > 0) also turns away NaN. A sound that is already a VehicleSound is
        // not wrapped again, and only the rider of this vehicle gets the fixed distance.
        if (sound instanceof VehicleSound || !(distance > 0.0F) || mc.f_91074_ == null || mc.f_91074_.m_20202_() != vehicle) return;
        // The position is given as the muzzle's offset from the vehicle, so the new sound follows
        // the vehicle by its id while keeping the muzzle's place on it.
        event.setSound(new VehicleSound(event.getWeapon().getFireSound(), muzzle.m_82546_(vehicle.m_20182_()),
                sound.m_7769_(), distance, sound.m_7783_(), false, 0, false, false, vehicle.m_19879_()));
    }
}
