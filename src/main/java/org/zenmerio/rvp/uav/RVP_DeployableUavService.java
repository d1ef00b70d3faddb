/*
 * Drives the UAV life cycle on the server across saved-data tables, the linked-state table and an
 * in-memory map of blast returns. requestDeploy validates the operator and saved state, then
 * deploy spawns, records and links the child. requestSwitch stores a return request in saved data
 * and seats the player in the UAV; returnPlayer later consumes that request. Each server tick
 * walks every level, ticks deployed children, starts and retries blast returns, and finishes the
 * terminations saved data reports ready. Ending a deployment has two phases: beginTermination and
 * rider returns first, then finishTermination, which marks, discards and unlinks.
 */
package org.zenmerio.rvp.uav;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.NetworkDirection;

import org.zenmerio.rvp.config.RVP_DeployableUavCatalog;
import org.zenmerio.rvp.config.RVP_DeployableUavConfig;
import org.zenmerio.rvp.network.RVP_Network;
import org.zenmerio.rvp.network.S2CDeployableUavState;
import org.zenmerio.rvp.util.RVP_SeatAccessHelper;
import org.zenmerio.vehicle.custom.CommonAssetsManager;
import org.zenmerio.vehicle.custom.vehicle.BaseVehicleData;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;
import org.zenmerio.vehicle.entity.vehicle.RotaryWingVehicle;

/**
 * Deploys a parent vehicle's UAV (one child per parent), switches its operator between the parent
 * and the UAV, and ends a deployment when the UAV or its parent is lost: riders go back, the UAV
 * is removed and marked terminal, and the parent's redeploy cooldown starts.
 */
@Mod.EventBusSubscriber(modid = "ywzj_rvp", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class RVP_DeployableUavService {
    /** Ticks the return of a destroyed UAV's riders may keep waiting for safe destinations. */
    private static final int BLAST_RETURN_TICKS = 100;
    /**
     * Keyed by the destroyed vehicle's UUID and held in memory only. An entry leaves on success,
     * on passing its deadline, or on server stop.
     */
    private static final Map<UUID, BlastReturn> BLAST_RETURNS = new HashMap<>();

    /**
     * deadline is an absolute server tick count, not a remaining duration.
     */
    private record BlastReturn(RVP_NativeUavReturnService.ReturnMode mode, BooleanSupplier nativeReturn, int deadline) {
    }

    private RVP_DeployableUavService() {
    }

    // ---------------------------------------------------------------- queries

    /** The player sits in the parent in a seat its UAV option lets deploy (none listed: seat 0). */
    public static boolean isDeployableControlOperator(AbstractVehicle parent, Player player) {
        // The player must ride the parent directly; riding any other vehicle fails.
        if (player == null || player.m_20202_() != parent) return false;
        RVP_DeployableUavConfig config = RVP_DeployableUavCatalog.getEffectiveConfig(parent);
        // An option that is not configured never lets anyone deploy.
        return config.isConfigured() && RVP_SeatAccessHelper.isSeatAllowed(config.allowedSeatIndexes(),
                RVP_SeatAccessHelper.findSeatIndex(parent, player));
    }

    public static Optional<AbstractVehicle> getLinkedChild(AbstractVehicle parent) {
        UUID child = RVP_LinkedUavStateTable.getLinkedChildVehicleUuid(parent);
        // A child that the parent's level cannot find by UUID reads as absent, even though the
        // link itself stays.
        return child != null && parent.m_9236_() instanceof ServerLevel level
                && level.m_8791_(child) instanceof AbstractVehicle vehicle ? Optional.of(vehicle) : Optional.empty();
    }

    /** Farther from its parent than its option's signal range, or its parent is not in the level. */
    public static boolean isUavOutOfSignalRange(AbstractVehicle child) {
        AbstractVehicle parent = findParent(child);
        // A parent that the child's level cannot find counts as out of range. With a signal range
        // of 200, a parent 250 blocks away gives true.
        return parent == null || child.m_20270_(parent) > RVP_LinkedUavStateTable.getSignalRange(child);
    }

    // ---------------------------------------------------------------- requests

    public static void requestDeploy(ServerPlayer player, AbstractVehicle parent) {
        // A UAV cannot deploy a UAV, and a non-server level does nothing. In these cases, and when
        // there is no configured option, no state packet is sent.
        if (!(parent.m_9236_() instanceof ServerLevel level) || RVP_LinkedUavStateTable.isDeployableUavInstance(parent)) return;
        RVP_DeployableUavCatalog.Option option = RVP_DeployableUavCatalog.getSelectedOption(level, parent);
        if (option == null || !option.effectiveConfig().isConfigured()) return;
        String rejection = null;
        RVP_DeployableUavStateSavedData.StateSnapshot state = RVP_DeployableUavStateSavedData.snapshot(level, parent.m_20148_(), option.id());
        UUID linked = RVP_LinkedUavStateTable.getLinkedChildVehicleUuid(parent);
        // A link to a UAV whose end was finished while the parent was away is dropped.
        if (!state.deployed() && linked != null && RVP_UavTerminalEntitySavedData.get(level).isTerminal(linked)) {
            // After this unlink, the link check below sees no child, so the deploy can go ahead.
            RVP_LinkedUavStateTable.unlinkParent(parent);
        }
        // Checks run in order and the first failure wins, so a player who is not the operator and
        // is in cooldown sees not_operator. The link is read again because the unlink above may
        // just have cleared it, and a saved lock reason replaces the plain deployed code. deploy
        // runs only when every check passes.
        if (parent.m_213877_() || !parent.m_6084_() || parent.isDestroyed()) rejection = "parent_unavailable";
        else if (!isDeployableControlOperator(parent, player)) rejection = "not_operator";
        else if (state.deployed() || RVP_LinkedUavStateTable.getLinkedChildVehicleUuid(parent) != null)
            rejection = state.lockedReason().isEmpty() ? "deployed" : state.lockedReason();
        else if (RVP_DeployableUavCooldownRegistry.getRemainingTick(level, parent.m_20148_()) > 0) rejection = "cooldown";
        else if (!deploy(level, player, parent, option)) rejection = "option_unavailable";
        // A state packet is always sent here, including on success, where the rejection is null.
        sendState(player, level, parent, rejection);
    }

    private static boolean deploy(ServerLevel level, ServerPlayer player, AbstractVehicle parent, RVP_DeployableUavCatalog.Option option) {
        RVP_DeployableUavConfig config = option.effectiveConfig();
        BaseVehicleData data = CommonAssetsManager.vehicleDataManager().getVehicleData(option.vehicleId()).orElse(null);
        // Any spawnYawMode other than operator_look uses the parent's heading.
        float yaw = "operator_look".equals(config.spawnYawMode()) ? player.m_146908_() : parent.m_146908_();
        // The offset is in the parent's frame: x left, y up, z forward.
        Vec3 spawn = parent.m_20182_().m_82549_(config.spawnOffset().m_82524_(-parent.m_146908_() * ((float) Math.PI / 180F)));
        // A missing vehicle data entry, or a null construct result, fails before anything is added
        // to the level.
        AbstractVehicle child = data == null ? null : data.construct(level, spawn, yaw, 0.0F);
        if (child == null) return false;
        // Position and yaw are applied again after initData, so the computed spawn and heading
        // hold whatever construction set.
        child.initData();
        child.m_146884_(spawn);
        child.m_146922_(yaw);
        // initial_speed is in blocks per second, along the spawn heading.
        child.m_20256_(Vec3.m_82498_(0.0F, yaw).m_82490_(config.initialSpeed() / 20.0D));
        // If the level refuses the entity, nothing has been recorded yet and there is nothing to
        // undo.
        if (!level.m_7967_(child)) return false;
        // If saved data rejects the record, the spawned child is passed to m_146870_, so the level
        // never holds a child that has no record.
        if (!RVP_DeployableUavStateSavedData.recordDeployment(level, parent.m_20148_(), child.m_20148_(), option.id(), config.redeployCooldownTick())) {
            child.m_146870_();
            return false;
        }
        // Linking comes last, after saved data has accepted the deployment, so the link table only
        // points at recorded children.
        RVP_LinkedUavStateTable.link(parent, child, option.id(), config);
        // Only rotary-wing children get hover setup at spawn.
        if (child instanceof RotaryWingVehicle rotary) RVP_DeployableUavHoverService.initializeDeployment(rotary);
        return true;
    }

    /**
     * From the parent: the operator takes over the live, in-range UAV, and is due to return to the
     * seat left. From the UAV: its operator goes back to the parent.
     */
    public static void requestSwitch(ServerPlayer player, AbstractVehicle vehicle) {
        if (!(vehicle.m_9236_() instanceof ServerLevel level)) return;
        // Inside a UAV, the switch works only for a player whose pending return names this exact
        // child; any other rider is ignored.
        if (RVP_LinkedUavStateTable.isDeployableUavInstance(vehicle)) {
            CompoundTag request = RVP_DeployableUavStateSavedData.get(level).pendingReturns().get(player.m_20148_());
            if (request == null || !vehicle.m_20148_().equals(request.m_128342_("child"))) return;
            returnPlayer(player, request);
            // Auto-loiter starts only after the operator has been sent back.
            if (RVP_LinkedUavStateTable.isAutoLoiterOnSwitchBack(vehicle)) RVP_UavLoiterManager.start(vehicle);
            return;
        }
        AbstractVehicle child = getLinkedChild(vehicle).orElse(null);
        // Every condition must hold. A failure returns silently, with no state packet.
        if (!isDeployableControlOperator(vehicle, player) || child == null || !child.m_6084_() || child.isDestroyed()
                || !RVP_LinkedUavStateTable.isDeployableUavControlSwitchAllowed(child) || isUavOutOfSignalRange(child)) return;
        // The request records the player's seat, dimension, position and look. returnPlayer can
        // then reseat the player or, if the parent is gone, teleport them to this spot.
        CompoundTag request = new CompoundTag();
        request.m_128362_("child", child.m_20148_());
        request.m_128362_("parent", vehicle.m_20148_());
        request.m_128405_("seat", RVP_SeatAccessHelper.findSeatIndex(vehicle, player));
        request.m_128359_("dimension", level.m_46472_().m_135782_().toString());
        request.m_128347_("x", player.m_20185_());
        request.m_128347_("y", player.m_20186_());
        request.m_128347_("z", player.m_20189_());
        request.m_128350_("yaw", player.m_146908_());
        request.m_128350_("pitch", player.m_146909_());
        // The request is saved before boarding, so a player who logs out while flying is handled
        // by onLogin.
        RVP_DeployableUavStateSavedData.get(level).putPendingReturn(player.m_20148_(), request);
        // The operator flies it: a loiter gives the controls back.
        if (RVP_UavLoiterManager.get(child.m_20148_()) != null) {
            RVP_UavLoiterTickService.stopLoiterAndResetControls(child);
            RVP_UavLoiterManager.remove(child.m_20148_());
            RVP_UavLoiterManager.clearPersistent(child);
        }
        // The operator takes UAV seat 0 when it is free.
        ride(player, child, 0);
    }

    // ---------------------------------------------------------------- ticking

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        // Every loaded level is processed, each with its own blast-return pass and termination
        // step.
        for (ServerLevel level : event.getServer().m_129785_()) {
            // A terminated child is discarded, so the walk goes over a copy of the live collection.
            List<Entity> entities = new ArrayList<>();
            level.m_142646_().m_142273_().forEach(entities::add);
            for (Entity entity : entities) {
                if (!(entity instanceof AbstractVehicle vehicle) || !vehicle.m_6084_()) continue;
                // A destroyed vehicle with a player aboard starts one blast return. The map check
                // stops it restarting every tick while it waits.
                if (vehicle.isDestroyed() && !BLAST_RETURNS.containsKey(vehicle.m_20148_()) && hasPlayerRider(vehicle)) {
                    startBlastReturn(level, vehicle);
                }
                if (RVP_LinkedUavStateTable.isDeployableUavInstance(vehicle)) tickChild(level, vehicle);
            }
            // BLAST_RETURNS is shared by all levels. An entry whose vehicle is in another level is
            // skipped here, but an expired entry is removed by whichever level's pass reaches it
            // first.
            tickBlastReturns(level);
            // Runs after the entity walk, so terminations begun this tick can finish in the same
            // tick if saved data reports them ready.
            finishReadyTerminations(level);
        }
    }

    private static void tickChild(ServerLevel level, AbstractVehicle child) {
        UUID parentUuid = RVP_LinkedUavStateTable.getParentVehicleUuid(child);
        AbstractVehicle parent = findParent(child);
        // A destroyed child, or a parent that is found but destroyed or fails the liveness check,
        // ends the deployment. A parent that is simply not found does not, so an unloaded parent
        // leaves the UAV deployed.
        if (child.isDestroyed() || parent != null && (parent.isDestroyed() || !parent.m_6084_())) {
            terminate(level, parentUuid, child);
            return;
        }
        if (isUavOutOfSignalRange(child)) {
            // The link is lost: whoever flies the UAV goes back; the UAV stays and hovers.
            returnRiders(level, child);
        }
        // Runs every tick for a surviving child, whether or not riders were just returned.
        RVP_DeployableUavHoverService.tick(child);
    }

    /** Starts the end of a deployment; riders are returned first, the rest finishes once none waits. */
    static void terminate(ServerLevel level, UUID parentUuid, AbstractVehicle child) {
        // The saved reason is returning while any player still holds a return request for this
        // child; otherwise it is terminating.
        boolean waiting = RVP_DeployableUavStateSavedData.get(level).hasPendingReturn(child.m_20148_());
        if (!RVP_DeployableUavStateSavedData.beginTermination(level, parentUuid, child.m_20148_(), waiting ? "returning" : "terminating")) {
            // Not (or no longer) the recorded child of that parent: it only goes away.
            RVP_UavTerminalEntitySavedData.get(level).markTerminal(child.m_20148_());
            child.m_146870_();
            return;
        }
        // The result of returnRiders is ignored; riders who are offline now are returned when they
        // log in.
        returnRiders(level, child);
    }

    private static boolean returnRiders(ServerLevel level, AbstractVehicle child) {
        Map<UUID, CompoundTag> pending = RVP_DeployableUavStateSavedData.get(level).pendingReturns();
        // all becomes false if any matching player is offline. It is also true when no request
        // names this child.
        boolean all = true;
        for (Map.Entry<UUID, CompoundTag> entry : pending.entrySet()) {
            if (!child.m_20148_().equals(entry.getValue().m_128342_("child"))) continue;
            // Players are looked up across the whole server by UUID, so a rider in another
            // dimension is still returned.
            ServerPlayer player = level.m_7654_().m_6846_().m_11259_(entry.getKey());
            // An absent player is returned when logging in again.
            if (player == null) all = false;
            else returnPlayer(player, entry.getValue());
        }
        return all;
    }

    private static void finishReadyTerminations(ServerLevel level) {
        RVP_DeployableUavStateSavedData data = RVP_DeployableUavStateSavedData.get(level);
        // Each child is marked terminal before anything else, so a child that is not loaded now is
        // still refused by onJoin when its chunk loads.
        data.readyTerminations().forEach((parentUuid, childUuid) -> {
            Entity child = level.m_8791_(childUuid);
            RVP_UavTerminalEntitySavedData.get(level).markTerminal(childUuid);
            if (child instanceof AbstractVehicle vehicle) {
                // A loaded child also loses its loiter state before being passed to m_146870_.
                RVP_UavLoiterManager.remove(childUuid);
                vehicle.m_146870_();
            }
            RVP_DeployableUavStateSavedData.finishTermination(level, parentUuid, childUuid);
            // The parent is unlinked only if it is loaded and still linked to this exact child, so
            // a newer link is left alone.
            if (level.m_8791_(parentUuid) instanceof AbstractVehicle parent
                    && childUuid.equals(RVP_LinkedUavStateTable.getLinkedChildVehicleUuid(parent))) {
                RVP_LinkedUavStateTable.unlinkParent(parent);
            }
        });
    }

    /**
     * The riders of a destroyed UAV are to go back: a deployed one's to the parent, a native one's
     * to their operator stand-ins or its native point, outside the blast. A manned vehicle's stay.
     */
    private static void startBlastReturn(ServerLevel level, AbstractVehicle vehicle) {
        RVP_NativeUavReturnService.ReturnMode mode = RVP_NativeUavReturnService.classify(
                vehicle.uav, RVP_LinkedUavStateTable.isDeployableUavInstance(vehicle));
        // Manned vehicles get no entry, so their riders are never moved.
        if (mode == RVP_NativeUavReturnService.ReturnMode.MANNED) return;
        // A native return is captured now, from the wreck's position and blast radius. Other modes
        // get a supplier that always reports success.
        BooleanSupplier nativeReturn = mode == RVP_NativeUavReturnService.ReturnMode.NATIVE
                ? RVP_NativeUavReturnService.snapshotReturn(level, vehicle, vehicle.m_20182_(), blastRadius(vehicle)) : () -> true;
        // A vehicle destroyed at tick 1000 is retried through tick 1100 and dropped on the first
        // pass after that.
        BLAST_RETURNS.put(vehicle.m_20148_(), new BlastReturn(mode, nativeReturn, level.m_7654_().m_129921_() + BLAST_RETURN_TICKS));
    }

    private static void tickBlastReturns(ServerLevel level) {
        Iterator<Map.Entry<UUID, BlastReturn>> iterator = BLAST_RETURNS.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, BlastReturn> entry = iterator.next();
            BlastReturn pending = entry.getValue();
            // Expiry is checked before the entity lookup, so entries for vanished vehicles still
            // age out.
            if (level.m_7654_().m_129921_() > pending.deadline()) {
                iterator.remove();
                continue;
            }
            // A vehicle not in this level is left for that level's own pass.
            if (!(level.m_8791_(entry.getKey()) instanceof AbstractVehicle vehicle)) continue;
            // The deployed-rider path is passed as a supplier, so returnRiders runs only if
            // returnForMode calls it.
            boolean returned = RVP_NativeUavReturnService.returnForMode(pending.mode(), () -> returnRiders(level, vehicle), pending.nativeReturn());
            // The operator stand-ins go once every rider is back.
            if (returned && pending.mode() == RVP_NativeUavReturnService.ReturnMode.NATIVE) {
                RVP_NativeUavReturnService.discardReturnedOperators(level, vehicle);
            }
            // A failed attempt keeps the entry for retry on the next tick, until the deadline.
            if (returned) iterator.remove();
        }
    }

    // ---------------------------------------------------------------- events

    /** A UAV ended as terminal never comes back, e.g. from a chunk saved before it was removed. */
    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        if (event.getEntity() instanceof AbstractVehicle vehicle && event.getLevel() instanceof ServerLevel level
                && RVP_UavTerminalEntitySavedData.get(level).isTerminal(vehicle.m_20148_())) {
            // Cancelling the join keeps the entity out of the level altogether.
            event.setCanceled(true);
        }
    }

    /** A deployed UAV killed or discarded (not merely unloaded) ends its deployment. */
    @SubscribeEvent
    public static void onLeave(EntityLeaveLevelEvent event) {
        // Only the KILLED and DISCARDED removal reasons count; any other reason leaves the
        // deployment in place.
        if (event.getEntity() instanceof AbstractVehicle child && event.getLevel() instanceof ServerLevel level
                && RVP_LinkedUavStateTable.isDeployableUavInstance(child)
                && (child.m_146911_() == Entity.RemovalReason.KILLED || child.m_146911_() == Entity.RemovalReason.DISCARDED)) {
            UUID parentUuid = RVP_LinkedUavStateTable.getParentVehicleUuid(child);
            // Termination begins only for a child that saved data still records under its parent.
            if (RVP_DeployableUavStateSavedData.getDeploymentOptionId(level, parentUuid, child.m_20148_()) != null) {
                RVP_DeployableUavStateSavedData.beginTermination(level, parentUuid, child.m_20148_(), "terminating");
                returnRiders(level, child);
            }
        }
    }

    /** A player who was flying a UAV while away is put back where the switch started. */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !(player.m_9236_() instanceof ServerLevel level)) return;
        CompoundTag request = RVP_DeployableUavStateSavedData.get(level).pendingReturns().get(player.m_20148_());
        // A player already riding the recorded child stays in it, so relogging mid-flight keeps
        // control. Any other player with a request is returned.
        if (request != null && !(player.m_20202_() instanceof AbstractVehicle ridden && ridden.m_20148_().equals(request.m_128342_("child")))) {
            returnPlayer(player, request);
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Clears the blast returns and the runtime caches; the saved pending returns and terminal
        // marks are not touched here.
        BLAST_RETURNS.clear();
        RVP_DeployableUavStateSavedData.clearRuntime();
        RVP_DeployableUavCooldownRegistry.clearRuntime();
    }

    // ---------------------------------------------------------------- helpers

    /** Back into the parent's seat when the parent is here, else to the point the switch started. */
    static void returnPlayer(ServerPlayer player, CompoundTag request) {
        // The cast requires the player to be in a server level.
        ServerLevel level = (ServerLevel) player.m_9236_();
        Entity parent = level.m_8791_(request.m_128342_("parent"));
        // Reseating needs the parent to be found in the player's current level, to pass the
        // liveness check and not be destroyed.
        if (parent instanceof AbstractVehicle vehicle && vehicle.m_6084_() && !vehicle.isDestroyed()) {
            ride(player, vehicle, request.m_128451_("seat"));
        } else {
            // The player dismounts first, then teleports to the saved spot. A dimension id that
            // cannot be parsed or has no loaded level falls back to the player's current level.
            player.m_8127_();
            ResourceLocation dimension = ResourceLocation.m_135820_(request.m_128461_("dimension"));
            ServerLevel target = dimension == null ? null : level.m_7654_().m_129880_(ResourceKey.m_135785_(Registries.f_256858_, dimension));
            player.m_264318_(target == null ? level : target, request.m_128459_("x"), request.m_128459_("y"), request.m_128459_("z"),
                    Set.of(), request.m_128457_("yaw"), request.m_128457_("pitch"));
        }
        // The request is cleared in both branches, so each one is used at most once.
        RVP_DeployableUavStateSavedData.get(level).clearPendingReturn(player.m_20148_());
    }

    /** Leaves the seat held, boards the vehicle and takes the given seat when it is free. */
    private static void ride(ServerPlayer player, AbstractVehicle vehicle, int seatIndex) {
        // The player's id is cleared from every seat of the previous vehicle first, so that
        // vehicle does not keep holding a seat for them.
        if (player.m_20202_() instanceof AbstractVehicle previous) {
            previous.seats.forEach(seat -> {
                if (Integer.valueOf(player.m_19879_()).equals(seat.passengerId)) seat.passengerId = null;
            });
        }
        // The result of startRiding is not checked; the seat loop runs either way.
        player.startRiding(vehicle);
        for (AbstractVehicle.Seat seat : vehicle.seats) {
            // If the matching seat is occupied, or no seat has that index, the player rides
            // without a seat claim.
            if (seat != null && Integer.valueOf(seatIndex).equals(seat.seatIndex) && seat.passengerId == null) {
                seat.passengerId = player.m_19879_();
            }
        }
    }

    private static AbstractVehicle findParent(AbstractVehicle child) {
        UUID parent = RVP_LinkedUavStateTable.getParentVehicleUuid(child);
        return parent != null && child.m_9236_() instanceof ServerLevel level
                && level.m_8791_(parent) instanceof AbstractVehicle vehicle ? vehicle : null;
    }

    private static boolean hasPlayerRider(Entity vehicle) {
        for (Entity passenger : vehicle.m_146897_()) {
            if (passenger instanceof ServerPlayer) return true;
        }
        return false;
    }

    /** The destruction blast's radius: half the main hull's depth, as the destruction shockwave. */
    private static float blastRadius(AbstractVehicle vehicle) {
        // A vehicle with no main box gives a radius of 0; a depth of 8 gives 4.
        return vehicle.getMainCubeOBB() == null ? 0.0F : (float) vehicle.getMainCubeOBB().depth / 2.0F;
    }

    private static void sendState(ServerPlayer player, ServerLevel level, AbstractVehicle parent, String rejection) {
        // The snapshot is taken after any deploy attempt, so a successful deploy is reported as
        // deployed.
        String selected = RVP_DeployableUavCatalog.getSelectedOptionId(level, parent.m_20148_(), parent.getVehicleId());
        RVP_DeployableUavStateSavedData.StateSnapshot state = RVP_DeployableUavStateSavedData.snapshot(level, parent.m_20148_(), selected);
        // A non-null rejection replaces the saved lock reason in the same field.
        RVP_Network.CHANNEL.sendTo(new S2CDeployableUavState(parent.m_20148_(), selected, state.revision(), state.remainingCooldownTick(),
                        state.deployed(), rejection != null ? rejection : state.lockedReason()),
                player.f_8906_.f_9742_, NetworkDirection.PLAY_TO_CLIENT);
    }
}
