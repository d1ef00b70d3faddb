/*
 * Lowers the volume of vehicle fire sounds by the player's distance on the client. `onVehicleFire`
 * records a pending entry with the fire sound id, pivot position and a 200 ms expiry, unless a
 * display sound takes over. `onPlaySound` matches each played sound against those entries through
 * `consume`. It leaves near sounds alone, cancels far ones and rebuilds the rest at a
 * quadratically reduced volume. The shared `PENDING` list is read and written only inside
 * `synchronized` blocks.
 */
package org.zenmerio.rvp.client;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.sound.PlaySoundEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import org.zenmerio.vehicle.api.event.VehicleFireEvent;
import org.zenmerio.vehicle.vehicle.weapon.AbstractVehicleWeapon;

/**
 * 载具开火音效按距离衰减，远处直接吞掉。
 * 开火时先登记音效 id 与开火点位，在短时间窗口内于 PlaySoundEvent 中按 id 与位置匹配，
 * 再按开火点位距离重设音量。
 */
@Mod.EventBusSubscriber(modid = "ywzj_rvp", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class RVP_VehicleFireSoundAttenuator {

    /**
     * Sounds within 64 blocks keep their volume, and sounds beyond 500 are cancelled.
     */
    private static final double NEAR_DIST = 64.0;
    private static final double MAX_DIST = 500.0;

    /**
     * Entries expire 200 ms after firing, and a match needs each axis within 0.05 of the pivot.
     */
    private static final long PENDING_TTL_MS = 200L;
    private static final double POS_EPSILON = 0.05;

    private RVP_VehicleFireSoundAttenuator() {
    }

    private record Pending(ResourceLocation soundId, double x, double y, double z, long expireAt) {
    }

    private static final List<Pending> PENDING = new ArrayList<>();

    @SubscribeEvent
    public static void onVehicleFire(VehicleFireEvent.Post event) {
        if (!event.isClientSide()) return;
        // A display sound that takes over is not registered, so it is never attenuated here.
        if (RVP_ClientVehicleSound.willTakeOver(event)) return;
        AbstractVehicleWeapon<?> weapon = event.getWeapon();
        if (weapon == null) return;
        SoundEvent fireSound = weapon.getFireSound();
        if (fireSound == null) return;

        Vec3 pos = weapon.getWeaponUnit().worldPivotPosition();
        long now = System.currentTimeMillis();
        synchronized (PENDING) {
            // Expired entries are pruned before adding, which keeps the list from growing across
            // fire events.
            PENDING.removeIf(p -> p.expireAt < now);
            PENDING.add(new Pending(fireSound.m_11660_(), pos.f_82479_, pos.f_82480_, pos.f_82481_, now + PENDING_TTL_MS));
        }
    }

    @SubscribeEvent
    public static void onPlaySound(PlaySoundEvent event) {
        SoundInstance sound = event.getSound();
        if (sound == null) return;
        ResourceLocation id = sound.m_7904_();
        // Unmatched sounds pass through untouched. A match removes its entry, so one fire event
        // affects at most one played sound.
        if (!consume(id, sound.m_7772_(), sound.m_7780_(), sound.m_7778_())) return;

        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return;
        double distSq = mc.f_91074_.m_20275_(sound.m_7772_(), sound.m_7780_(), sound.m_7778_());
        if (distSq <= NEAR_DIST * NEAR_DIST) return;

        if (distSq > MAX_DIST * MAX_DIST) {
            event.setSound(null);
            return;
        }

        double dist = Math.sqrt(distSq);
        // Example: at a distance of 282, t is (282-64)/436 = 0.5, so the volume becomes a quarter
        // of the original. With an original volume of 1, the sound is cancelled past about 456.4,
        // where t exceeds 0.9.
        float t = (float) ((dist - NEAR_DIST) / (MAX_DIST - NEAR_DIST));
        float origin = sound.m_7769_();
        float volume = origin * (1.0F - t) * (1.0F - t);
        if (volume < 0.01F) {
            event.setSound(null);
            return;
        }

        // 以衰减后的音量重建音效实例
        SoundEvent soundEvent = ForgeRegistries.SOUND_EVENTS.getValue(id);
        // An id that is not in the registry keeps the original sound at full volume.
        if (soundEvent == null) return;
        event.setSound(new SimpleSoundInstance(soundEvent, sound.m_8070_(),
                volume, sound.m_7783_(),
                SoundInstance.m_235150_(),
                sound.m_7772_(), sound.m_7780_(), sound.m_7778_()));
    }

    /**
     * Scans the list, removes expired entries along the way, and removes and reports the first
     * entry matching both the id and the position.
     */
    private static boolean consume(ResourceLocation id, double x, double y, double z) {
        long now = System.currentTimeMillis();
        synchronized (PENDING) {
            Iterator<Pending> iter = PENDING.iterator();
            while (iter.hasNext()) {
                Pending p = iter.next();
                if (p.expireAt < now) {
                    iter.remove();
                    continue;
                }
                if (p.soundId.equals(id)
                        && Math.abs(p.x - x) <= POS_EPSILON
                        && Math.abs(p.y - y) <= POS_EPSILON
                        && Math.abs(p.z - z) <= POS_EPSILON) {
                    iter.remove();
                    return true;
                }
            }
        }
        return false;
    }
}
