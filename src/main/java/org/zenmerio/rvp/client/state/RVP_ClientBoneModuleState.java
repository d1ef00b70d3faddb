/*
 * Keeps two maps from entity id to bone name to the set of inactive module types: one filled from
 * server sync messages and one set by replay playback. isModuleActive reads the replay map
 * whenever it holds the id, and the synced map otherwise, and treats any unlisted bone or type as
 * active. Both maps store copies of what they are given, and both are emptied on level unload and
 * on logout, so ids from an earlier world never carry over.
 */
package org.zenmerio.rvp.client.state;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.zenmerio.rvp.event.RVP_TurretTraverseHandler;
import org.zenmerio.rvp.network.S2CBoneModuleState;
import org.zenmerio.rvp.vehicle.BoneModuleType;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;

/**
 * Client mirror of each vehicle's inactive bone modules, keyed by client entity id and bone name.
 * A replay proxy carries its own state for the frame being shown, which wins over the synced one.
 */
@Mod.EventBusSubscriber(modid = "ywzj_rvp", value = Dist.CLIENT)
public final class RVP_ClientBoneModuleState {
    /**
     * An id that is absent here means every module of that vehicle is active.
     */
    private static final Map<Integer, Map<String, Set<BoneModuleType>>> SYNCED = new ConcurrentHashMap<>();
    /**
     * Any entry here overrides SYNCED for that id, even an empty map; for example, an empty replay
     * state shows a vehicle whole even while SYNCED marks an FCS bone inactive.
     */
    private static final Map<Integer, Map<String, Set<BoneModuleType>>> REPLAY = new ConcurrentHashMap<>();

    private RVP_ClientBoneModuleState() {
    }

    /** Replaces the inactive modules of one vehicle; an empty map makes it whole again. */
    public static void apply(int entityId, Map<String, Set<BoneModuleType>> inactive) {
        // Removing the id instead of storing an empty map keeps SYNCED to damaged vehicles only.
        if (inactive == null || inactive.isEmpty()) SYNCED.remove(entityId);
        else SYNCED.put(entityId, copy(inactive));
    }

    /** A synced state: kept by entity id, and the client vehicle's turret traverse follows it. */
    public static void accept(S2CBoneModuleState msg) {
        apply(msg.entityId(), msg.inactive());
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // The turret handler gets the message's own map, not the stored copy, and runs only when
        // the id resolves to a vehicle in the loaded client level.
        if (level != null && level.m_6815_(msg.entityId()) instanceof AbstractVehicle vehicle) {
            RVP_TurretTraverseHandler.apply(vehicle, msg.inactive());
        }
    }

    /** The inactive modules of the replay frame drawn for this proxy. */
    public static void setReplayState(int entityId, Map<String, Set<BoneModuleType>> inactive) {
        // Only null ends the override for this id; an empty map still overrides the synced state.
        if (inactive == null) REPLAY.remove(entityId);
        else REPLAY.put(entityId, copy(inactive));
    }

    public static boolean isModuleActive(int entityId, String bone, BoneModuleType type) {
        Map<String, Set<BoneModuleType>> bones = REPLAY.containsKey(entityId) ? REPLAY.get(entityId) : SYNCED.get(entityId);
        // A null bone name, or a bone with no entry, counts as fully active.
        Set<BoneModuleType> types = bones == null || bone == null ? null : bones.get(bone);
        // Example: if the bone holds {FCS}, asking for FCS gives false and asking for any other
        // type gives true.
        return types == null || !types.contains(type);
    }

    public static void clear() {
        SYNCED.clear();
        REPLAY.clear();
    }

    private static Map<String, Set<BoneModuleType>> copy(Map<String, Set<BoneModuleType>> inactive) {
        Map<String, Set<BoneModuleType>> copy = new HashMap<>();
        inactive.forEach((bone, types) -> {
            // Null bones and null or empty sets are skipped. EnumSet.copyOf throws on an empty
            // collection that is not an EnumSet, so the empty check has to come before the copy.
            if (bone != null && types != null && !types.isEmpty()) copy.put(bone, EnumSet.copyOf(types));
        });
        return copy;
    }

    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload event) {
        if (event.getLevel().m_5776_()) clear();
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
    }
}
