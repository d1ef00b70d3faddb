/*
 * Forge event listeners that drop per-vehicle and per-player state held in static tables of other
 * classes. When the server stops, the tables listed in clearAll are emptied, along with the
 * vehicle index. A level unload clears only that level's index entries. A vehicle leaving its
 * level loses its bone damage cache, and also its airburst range when it was killed or discarded.
 * A player logging out loses their SACLOS session and GPS target, both keyed by the player's
 * m_20148_ value.
 */
package org.zenmerio.rvp.event;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.zenmerio.rvp.entity.gunner.ai.RVP_ServerIrSeekerTracker;
import org.zenmerio.rvp.guidance.saclos.RVP_SaclosOperatorSession;
import org.zenmerio.rvp.util.RVP_ServerVehicleIndex;
import org.zenmerio.rvp.weapon.core.RVP_FollowParentRotationHelper;
import org.zenmerio.rvp.weapon.core.RVP_ServerIrSeekerArmedTable;
import org.zenmerio.rvp.weapon.core.RVP_WeaponLockStateTable;
import org.zenmerio.rvp.weapon.core.RVP_WeaponSwitchSyncHelper;
import org.zenmerio.rvp.weapon.damage.RVP_VehicleHitboxFactorManager;
import org.zenmerio.rvp.weapon.fuse.RVP_AirburstRangeStore;
import org.zenmerio.rvp.weapon.gps.GPSTargetManager;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;

@Mod.EventBusSubscriber(modid = "ywzj_rvp", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class RVP_StateCleanupEvents {
    private RVP_StateCleanupEvents() {
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        clearAll();
        RVP_ServerVehicleIndex.clearAll();
    }

    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload event) {
        // Returns early when m_5776_ is true, so the index is cleared only for levels where it is
        // false.
        if (event.getLevel().m_5776_()) {
            return;
        }
        if (event.getLevel() instanceof Level level) {
            RVP_ServerVehicleIndex.clearLevel(level);
        }
    }

    @SubscribeEvent
    public static void onEntityLeaveLevel(EntityLeaveLevelEvent event) {
        if (!(event.getEntity() instanceof AbstractVehicle vehicle)) {
            return;
        }
        // The bone damage cache is cleared for any removal reason. The airburst range, keyed by
        // m_19879_, is kept for reasons such as UNLOADED_TO_CHUNK or CHANGED_DIMENSION and dropped
        // only for KILLED or DISCARDED.
        RVP_VehicleHitboxFactorManager.clearBoneDamageProgressCache(vehicle);
        Entity.RemovalReason reason = vehicle.m_146911_();
        if (reason == Entity.RemovalReason.KILLED || reason == Entity.RemovalReason.DISCARDED) {
            RVP_AirburstRangeStore.clearVehicle(vehicle.m_19879_());
        }
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        RVP_SaclosOperatorSession.clear(event.getEntity().m_20148_());
        GPSTargetManager.remove(event.getEntity().m_20148_());
    }

    /**
     * Does not touch RVP_ServerVehicleIndex; onServerStopping clears that right after calling
     * this.
     */
    public static void clearAll() {
        RVP_FollowParentRotationHelper.clearAll();
        RVP_WeaponSwitchSyncHelper.clearAll();
        RVP_WeaponLockStateTable.clearAll();
        RVP_ServerIrSeekerTracker.clearAll();
        RVP_ServerIrSeekerArmedTable.clearAll();
        RVP_SaclosOperatorSession.clearAll();
        GPSTargetManager.clearAll();
        RVP_AirburstRangeStore.clearAll();
        RVP_VehicleHitboxFactorManager.clearBoneDamageProgressCacheAll();
    }
}
