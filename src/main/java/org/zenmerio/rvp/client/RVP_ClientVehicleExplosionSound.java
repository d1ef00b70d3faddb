/*
 * Lets other client code mark positions where the next vanilla generic explosion sound should be
 * cancelled. registerPending records a level, position and expiry time in the shared PENDING list.
 * The HIGHEST-priority sound handler then cancels a HOSTILE entity.generic.explode sound in the
 * same level, within 0.01 blocks of a pending entry, and consumes that entry. Entries expire after
 * two seconds, at most 64 are kept, and any client level unload clears them.
 */
package org.zenmerio.rvp.client;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.PlayLevelSoundEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(value = Dist.CLIENT, modid = "ywzj_rvp", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class RVP_ClientVehicleExplosionSound {
    static final ResourceLocation NATIVE_GENERIC_EXPLOSION =
            ResourceLocation.fromNamespaceAndPath("minecraft", "entity.generic.explode");
    /**
     * An entry registered at t=1000 expires at 3000 and is dropped by the first removeExpired at
     * or after 3000, because expiry uses <=.
     */
    private static final long PENDING_EXPIRE_MILLIS = 2_000L;
    private static final int PENDING_MAX = 64;
    /**
     * Squared distance limit: 0.0001 means the sound must lie less than 0.01 blocks from the
     * registered position.
     */
    private static final double POSITION_TOLERANCE_SQUARED = 0.0001D;

    private static final List<PendingSuppress> PENDING = new ArrayList<>();

    private RVP_ClientVehicleExplosionSound() {
    }

    /** Marks a position whose next vanilla explosion sound should be suppressed. */
    public static void registerPending(ClientLevel level, Vec3 position) {
        if (level == null || position == null) {
            return;
        }
        registerPending(level, position, System.currentTimeMillis());
    }

    /**
     * Lets the caller supply the clock; expired entries are purged first, then at 64 entries the
     * oldest is evicted to make room.
     */
    static void registerPending(ClientLevel level, Vec3 position, long nowMillis) {
        if (position == null) {
            return;
        }
        removeExpired(nowMillis);
        if (PENDING.size() >= PENDING_MAX) {
            PENDING.remove(0);
        }
        PENDING.add(new PendingSuppress(
                level,
                position.f_82479_,
                position.f_82480_,
                position.f_82481_,
                nowMillis + PENDING_EXPIRE_MILLIS));
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onPlaySoundAtPosition(PlayLevelSoundEvent.AtPosition event) {
        if (!(event.getLevel() instanceof ClientLevel level) || event.getSound() == null) {
            return;
        }
        ResourceLocation soundLocation = ((SoundEvent) event.getSound().m_203334_()).m_11660_();
        if (consumePending(level, soundLocation, event.getSource(), event.getPosition(), System.currentTimeMillis())) {
            event.setCanceled(true);
        }
    }

    /**
     * Returns true and removes exactly one matching entry, the oldest, so two explosions
     * registered at the same spot each suppress one sound.
     */
    static boolean consumePending(
            ClientLevel level,
            ResourceLocation soundLocation,
            SoundSource source,
            Vec3 position,
            long nowMillis) {
        if (!isNativeVehicleExplosion(soundLocation, source) || position == null) {
            return false;
        }
        removeExpired(nowMillis);
        Iterator<PendingSuppress> iterator = PENDING.iterator();
        while (iterator.hasNext()) {
            PendingSuppress pending = iterator.next();
            // Levels are compared by identity, so an entry from an earlier ClientLevel instance
            // never matches.
            if (pending.level() == level && pending.matches(position)) {
                iterator.remove();
                return true;
            }
        }
        return false;
    }

    static boolean isNativeVehicleExplosion(ResourceLocation soundLocation, SoundSource source) {
        // Both conditions are required: the same explosion id under any source other than HOSTILE
        // passes through untouched.
        return SoundSource.HOSTILE == source && NATIVE_GENERIC_EXPLOSION.equals(soundLocation);
    }

    private static void removeExpired(long nowMillis) {
        PENDING.removeIf(pending -> pending.expireAtMillis() <= nowMillis);
    }

    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload event) {
        // Any client level unload drops every entry, not only those of that level.
        if (event.getLevel().m_5776_()) {
            PENDING.clear();
        }
    }

    static void clearPending() {
        PENDING.clear();
    }

    record PendingSuppress(ClientLevel level, double x, double y, double z, long expireAtMillis) {
        /**
         * Compares squared distances, so no square root is needed; for example, an offset of 0.005
         * on each axis gives 0.000075, which matches.
         */
        boolean matches(Vec3 position) {
            double dx = position.f_82479_ - this.x;
            double dy = position.f_82480_ - this.y;
            double dz = position.f_82481_ - this.z;
            return dx * dx + dy * dy + dz * dz < POSITION_TOLERANCE_SQUARED;
        }
    }
}
