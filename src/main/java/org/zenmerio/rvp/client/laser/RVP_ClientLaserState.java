/*
 * Keeps the table of lasers currently firing on the client; each entry is the key and state that
 * RVP_ClientLaserBeamResolver.resolve takes. onFire adds or refreshes an entry on every
 * client-side shot of an RVP laser. The END-phase client tick drops entries whose last shot is
 * older than LINGER_TICKS, clearing the matching RVP_LaserBeamSmoothing state with them. Losing
 * the level or logging out empties both. The map is a ConcurrentHashMap, so reading through view()
 * while it changes does not throw ConcurrentModificationException.
 */
package org.zenmerio.rvp.client.laser;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.zenmerio.rvp.weapon.core.RVP_WeaponBase;
import org.zenmerio.vehicle.api.event.VehicleFireEvent;

/**
 * The lasers firing on the client, one per vehicle, station and weapon. A laser counts as firing
 * from its first client-side shot until LINGER_TICKS game ticks after its last one, so a held
 * trigger keeps one steady beam.
 */
@Mod.EventBusSubscriber(modid = "ywzj_rvp", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class RVP_ClientLaserState {
    /**
     * With 3, a laser last fired at tick 100 is still listed at tick 103 and dropped at 104,
     * bridging short gaps between shots.
     */
    static final int LINGER_TICKS = 3;
    private static final Map<LaserBeamKey, ActiveLaser> ACTIVE = new ConcurrentHashMap<>();

    /** A beam: the firing vehicle's entity id, the station's part index and the weapon's index in it. */
    public record LaserBeamKey(int vehicleId, int unitIndex, int weaponIndex) {
    }

    /** The laser's weapon and the game ticks of its first and latest shot. */
    public record ActiveLaser(ResourceLocation weaponId, long firstFireTick, long lastFireTick) {
    }

    private RVP_ClientLaserState() {
    }

    /** The lasers firing now; read-only. */
    public static Map<LaserBeamKey, ActiveLaser> view() {
        // A live view: later changes show through it, but callers cannot add or remove entries.
        return Collections.unmodifiableMap(ACTIVE);
    }

    @SubscribeEvent
    public static void onFire(VehicleFireEvent.Post event) {
        // Only shots whose vehicle sits in a ClientLevel count.
        if (!event.isClientSide() || !(event.getVehicle().m_9236_() instanceof ClientLevel level)) {
            return;
        }
        RVP_WeaponBase laser = RVP_LaserWeapons.asLaser(event.getWeapon());
        if (laser == null || laser.getWeaponUnit() == null) {
            return;
        }
        long now = level.m_46467_();
        LaserBeamKey key = new LaserBeamKey(event.getVehicle().m_19879_(), laser.getWeaponUnit().getIndex(), laser.getIndex());
        // A new key starts with first and last both at now; a repeat shot keeps the first tick,
        // moves the last tick to now and takes the fresh weapon id.
        ACTIVE.merge(key, new ActiveLaser(laser.getData().getWeaponId(), now, now),
                (old, fresh) -> new ActiveLaser(fresh.weaponId(), old.firstFireTick(), now));
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) {
            clear();
            return;
        }
        long now = level.m_46467_();
        ACTIVE.entrySet().removeIf(entry -> {
            // A clock that went back (a new level) also ends the beam.
            boolean over = now - entry.getValue().lastFireTick() > LINGER_TICKS || now < entry.getValue().lastFireTick();
            if (over) {
                RVP_LaserBeamSmoothing.clear(entry.getKey());
            }
            return over;
        });
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
    }

    private static void clear() {
        // Smoothing is cleared key by key before the map is emptied, because once it is emptied
        // the keys are gone.
        ACTIVE.keySet().forEach(RVP_LaserBeamSmoothing::clear);
        ACTIVE.clear();
    }
}
