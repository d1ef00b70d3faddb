/*
 * Sends auxiliary HUD snapshots from the server to players riding an AbstractVehicle, driven by
 * Forge player-tick events. For each player, two static maps remember the last vehicle UUID and
 * the last role. A change of vehicle sends at once; otherwise the check runs only on every tenth
 * value of f_19797_. The snapshot method fills in contents by role, and logout or server stop drop
 * the remembered entries.
 */
package org.zenmerio.rvp.uav;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.NetworkDirection;

import org.zenmerio.rvp.config.RVP_DeployableUavCatalog;
import org.zenmerio.rvp.config.RVP_DeployableUavConfigCache;
import org.zenmerio.rvp.network.RVP_Network;
import org.zenmerio.rvp.network.S2CAuxiliaryHudContext;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;

@Mod.EventBusSubscriber(modid = "ywzj_rvp", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class RVP_AuxiliaryHudSyncService {
    /**
     * Keyed by player UUID. Entries are dropped when the player is not on an AbstractVehicle, on
     * logout and on server stop.
     */
    private static final Map<UUID, UUID> LAST_VEHICLES = new HashMap<>();
    private static final Map<UUID, RVP_AuxiliaryHudSnapshot.Role> LAST_ROLES = new HashMap<>();

    private RVP_AuxiliaryHudSyncService() {
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Only the END phase of server-side players goes on, which limits each player to one send
        // per tick.
        if (event.phase != TickEvent.Phase.END
                || !(event.player instanceof ServerPlayer player)) {
            return;
        }
        // Clearing here makes the next mount count as a vehicle change, even when the player gets
        // back on the same vehicle.
        if (!(player.m_20202_() instanceof AbstractVehicle vehicle)) {
            LAST_VEHICLES.remove(player.m_20148_());
            LAST_ROLES.remove(player.m_20148_());
            return;
        }

        // put returns the previous vehicle UUID, or null the first time, so one call both records
        // the current vehicle and detects a change. Null never equals a UUID.
        boolean vehicleChanged = !vehicle.m_20148_()
                .equals(LAST_VEHICLES.put(player.m_20148_(), vehicle.m_20148_()));
        if (!vehicleChanged && player.f_19797_ % 10 != 0) {
            return;
        }
        RVP_AuxiliaryHudSnapshot.Role role = RVP_AuxiliaryHudSnapshot.classify(
                RVP_LinkedUavStateTable.isDeployableUavInstance(vehicle),
                RVP_DeployableUavConfigCache.get(vehicle.getVehicleId()).isConfigured());
        // An unchanged ORDINARY role is not sent again because its snapshot is fixed for a given
        // vehicle. PARENT and CHILD are sent on every tenth tick because their cooldown and flags
        // can change.
        if (!vehicleChanged
                && role == RVP_AuxiliaryHudSnapshot.Role.ORDINARY
                && role == LAST_ROLES.get(player.m_20148_())) {
            return;
        }
        LAST_ROLES.put(player.m_20148_(), role);
        RVP_AuxiliaryHudSnapshot snapshot = snapshot(player, vehicle, role);
        RVP_Network.CHANNEL.sendTo(new S2CAuxiliaryHudContext(snapshot),
                player.f_8906_.f_9742_, NetworkDirection.PLAY_TO_CLIENT);
    }

    private static RVP_AuxiliaryHudSnapshot snapshot(ServerPlayer player,
                                                     AbstractVehicle vehicle,
                                                     RVP_AuxiliaryHudSnapshot.Role role) {
        // CHILD always reports deployed, zero cooldown and no deploy; only the switch flag is
        // looked up.
        if (role == RVP_AuxiliaryHudSnapshot.Role.CHILD) {
            return new RVP_AuxiliaryHudSnapshot(vehicle.m_20148_(), role, 0, true,
                    false, RVP_LinkedUavStateTable.isDeployableUavControlSwitchAllowed(vehicle));
        }
        if (role == RVP_AuxiliaryHudSnapshot.Role.ORDINARY) {
            return new RVP_AuxiliaryHudSnapshot(vehicle.m_20148_(), role, 0, false,
                    false, false);
        }

        // Reached only for PARENT. The cast relies on the player being a ServerPlayer, which puts
        // the vehicle in a server-side level.
        ServerLevel level = (ServerLevel) vehicle.m_9236_();
        String optionId = RVP_DeployableUavCatalog.getSelectedOptionId(level, vehicle.m_20148_(),
                vehicle.getVehicleId());
        RVP_DeployableUavStateSavedData.StateSnapshot state = RVP_DeployableUavStateSavedData.snapshot(
                level, vehicle.m_20148_(), optionId);
        // The vehicle counts as deployed if either the saved state says so or a linked child UUID
        // exists; either one blocks deploy.
        boolean deployed = state.deployed() || RVP_LinkedUavStateTable.getLinkedChildVehicleUuid(vehicle) != null;
        boolean operator = RVP_DeployableUavService.isDeployableControlOperator(vehicle, player);
        AbstractVehicle child = (AbstractVehicle) RVP_DeployableUavService.getLinkedChild(vehicle).orElse(null);
        // Switching needs the player to be the control operator and the linked child to pass every
        // check: present, m_6084_ true, not destroyed, switch allowed, and in signal range.
        boolean switchAllowed = operator && child != null && child.m_6084_()
                && !child.isDestroyed()
                && RVP_LinkedUavStateTable.isDeployableUavControlSwitchAllowed(child)
                && !RVP_DeployableUavService.isUavOutOfSignalRange(child);
        // Deploy needs the operator, nothing deployed, a cooldown of zero or less and an empty
        // lockedReason. For example, a remaining cooldown of 5 blocks it.
        boolean deployAllowed = operator && !deployed
                && state.remainingCooldownTick() <= 0
                && state.lockedReason().isEmpty();
        return new RVP_AuxiliaryHudSnapshot(vehicle.m_20148_(), role,
                state.remainingCooldownTick(), deployed, deployAllowed, switchAllowed);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        LAST_VEHICLES.remove(event.getEntity().m_20148_());
        LAST_ROLES.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        LAST_VEHICLES.clear();
        LAST_ROLES.clear();
    }
}
