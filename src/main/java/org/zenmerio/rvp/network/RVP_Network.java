/*
 * Creates the one SimpleChannel that carries every packet of the mod, and binds each packet class
 * to a numeric discriminator in register. The ids come from a single counter that rises by one per
 * registration, so a packet's id is simply its position in the sequence. Client-to-server and
 * server-to-client types share that counter. register has to run before any packet is sent or
 * received, and sender and receiver must run the same sequence, or an id decodes as the wrong
 * class. Other classes send through the public CHANNEL field.
 */
package org.zenmerio.rvp.network;

import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

import org.zenmerio.rvp.RVP_MOD;
import org.zenmerio.rvp.network.remotevisibility.S2CVirtualMissileVisualSnapshot;
import org.zenmerio.rvp.network.firesupport.C2SSavePodFireSupportSelection;
import org.zenmerio.rvp.network.firesupport.S2CPodFireSupportSelection;
import org.zenmerio.rvp.network.hitl.C2SHitlRemoteHeartbeat;
import org.zenmerio.rvp.network.hitl.S2CHitlRemoteChunk;
import org.zenmerio.rvp.network.hitl.S2CHitlRemoteView;
import org.zenmerio.rvp.network.remotevisibility.C2SRemoteViewDistance;
import org.zenmerio.rvp.network.remotevisibility.S2CRemoteAmmoEntitySnapshot;
import org.zenmerio.rvp.network.remotevisibility.S2CRemoteVehicleVisualSnapshot;
import org.zenmerio.rvp.maintenance.network.C2SSetRepairOrder;
import org.zenmerio.rvp.maintenance.network.C2SUseMaintenance;
import org.zenmerio.rvp.maintenance.network.S2CMaintenanceState;

/**
 * The mod's one network channel. Each packet has static encode, decode and handle methods and
 * is registered here once, in a fixed order, so both sides give it the same index.
 */
public final class RVP_Network {
    /**
     * The channel's version string: the first supplier below announces it, and both predicates
     * accept only a version equal to it. A client and server whose values differ are therefore
     * refused on this channel. Changing any packet's wire format or the registration order is a
     * reason to change this value.
     */
    private static final String PROTOCOL_VERSION = "1";
    /**
     * Built during class initialisation, so the channel exists as soon as RVP_Network is first
     * touched. The arguments are, in order: the channel name from RVP_MOD.modLocation, the version
     * this side announces, the test for versions a client may have, and the test for versions a
     * server may have.
     */
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            RVP_MOD.modLocation("main"),
            () -> PROTOCOL_VERSION,
            PROTOCOL_VERSION::equals,
            PROTOCOL_VERSION::equals
    );

    /**
     * Private and empty because the class only holds static members.
     */
    private RVP_Network() {
    }

    /**
     * Every registration uses the same form: the discriminator, the message class, then its static
     * encode, decode and handle methods.
     */
    public static void register() {
        // Starts at 0 and is post-incremented on each call, so the first registration gets 0 and
        // the next gets 1. With the 48 registrations below, the last one, C2SScopeViewState, gets
        // 47. Inserting a line shifts every later id up by one, and deleting a line shifts them
        // down.
        int id = 0;
        CHANNEL.registerMessage(id++, S2CVisualEffectEvent.class, S2CVisualEffectEvent::encode,
                S2CVisualEffectEvent::decode, S2CVisualEffectEvent::handle);
        // S2CVehicleConfigSync, id 1, is the packet that RVP_VehicleConfigSyncHandler.syncToAll
        // broadcasts.
        CHANNEL.registerMessage(id++, S2CVehicleConfigSync.class, S2CVehicleConfigSync::encode,
                S2CVehicleConfigSync::decode, S2CVehicleConfigSync::handle);
        CHANNEL.registerMessage(id++, C2SSelectModdingSubWeapon.class, C2SSelectModdingSubWeapon::encode,
                C2SSelectModdingSubWeapon::decode, C2SSelectModdingSubWeapon::handle);
        // Projectiles and guidance: optical formula, optical designation, IR launch search,
        // laser rangefinder.
        CHANNEL.registerMessage(id++, S2COpticalConfidenceFormula.class, S2COpticalConfidenceFormula::encode,
                S2COpticalConfidenceFormula::decode, S2COpticalConfidenceFormula::handle);
        // C2SOpticalRequest takes id 4 and S2COpticalFeedback takes id 5. Ids are not grouped by
        // direction, so client-bound and server-bound packets interleave freely.
        CHANNEL.registerMessage(id++, C2SOpticalRequest.class, C2SOpticalRequest::encode,
                C2SOpticalRequest::decode, C2SOpticalRequest::handle);
        CHANNEL.registerMessage(id++, S2COpticalFeedback.class, S2COpticalFeedback::encode,
                S2COpticalFeedback::decode, S2COpticalFeedback::handle);
        CHANNEL.registerMessage(id++, C2SIrSeekerArmed.class, C2SIrSeekerArmed::encode,
                C2SIrSeekerArmed::decode, C2SIrSeekerArmed::handle);
        CHANNEL.registerMessage(id++, C2SLaserRangefinder.class, C2SLaserRangefinder::encode,
                C2SLaserRangefinder::decode, C2SLaserRangefinder::handle);
        // Client state, HITL and maintenance: the client mirrors of server state and the
        // client's requests.
        CHANNEL.registerMessage(id++, S2CHitlViewState.class, S2CHitlViewState::encode,
                S2CHitlViewState::decode, S2CHitlViewState::handle);
        // C2SHitlControl takes id 9, just after S2CHitlViewState at 8, whose handle starts or ends
        // the client's HITL view.
        CHANNEL.registerMessage(id++, C2SHitlControl.class, C2SHitlControl::encode,
                C2SHitlControl::decode, C2SHitlControl::handle);
        CHANNEL.registerMessage(id++, S2CRvpHitIndicator.class, S2CRvpHitIndicator::encode,
                S2CRvpHitIndicator::decode, S2CRvpHitIndicator::handle);
        CHANNEL.registerMessage(id++, S2CMarkedBlockSync.class, S2CMarkedBlockSync::encode,
                S2CMarkedBlockSync::decode, S2CMarkedBlockSync::handle);
        // S2CTacticalRevealSnapshot takes id 12. S2CMarkedBlockSync just above it (11) and
        // S2CGunnerVehicleSync just below it (13) both throw while decoding a count over 4096.
        CHANNEL.registerMessage(id++, S2CTacticalRevealSnapshot.class, S2CTacticalRevealSnapshot::encode,
                S2CTacticalRevealSnapshot::decode, S2CTacticalRevealSnapshot::handle);
        CHANNEL.registerMessage(id++, S2CGunnerVehicleSync.class, S2CGunnerVehicleSync::encode,
                S2CGunnerVehicleSync::decode, S2CGunnerVehicleSync::handle);
        CHANNEL.registerMessage(id++, S2CRadarPowerSync.class, S2CRadarPowerSync::encode,
                S2CRadarPowerSync::decode, S2CRadarPowerSync::handle);
        CHANNEL.registerMessage(id++, S2CRemoteAmmoSnapshot.class, S2CRemoteAmmoSnapshot::encode,
                S2CRemoteAmmoSnapshot::decode, S2CRemoteAmmoSnapshot::handle);
        CHANNEL.registerMessage(id++, S2CVirtualMissileTargets.class, S2CVirtualMissileTargets::encode,
                S2CVirtualMissileTargets::decode, S2CVirtualMissileTargets::handle);
        CHANNEL.registerMessage(id++, S2CVehicleSound.class, S2CVehicleSound::encode,
                S2CVehicleSound::decode, S2CVehicleSound::handle);
        CHANNEL.registerMessage(id++, S2CWreckDestructionState.class, S2CWreckDestructionState::encode,
                S2CWreckDestructionState::decode, S2CWreckDestructionState::handle);
        // The three maintenance packets, ids 19 to 21, are imported from
        // org.zenmerio.rvp.maintenance.network. The package a class lives in has no effect on its
        // id.
        CHANNEL.registerMessage(id++, C2SSetRepairOrder.class, C2SSetRepairOrder::encode,
                C2SSetRepairOrder::decode, C2SSetRepairOrder::handle);
        CHANNEL.registerMessage(id++, C2SUseMaintenance.class, C2SUseMaintenance::encode,
                C2SUseMaintenance::decode, C2SUseMaintenance::handle);
        CHANNEL.registerMessage(id++, S2CMaintenanceState.class, S2CMaintenanceState::encode,
                S2CMaintenanceState::decode, S2CMaintenanceState::handle);
        // Deployable UAVs, loiter, rotary modes and virtual missiles.
        CHANNEL.registerMessage(id++, C2SSelectDeployableUavOption.class, C2SSelectDeployableUavOption::encode,
                C2SSelectDeployableUavOption::decode, C2SSelectDeployableUavOption::handle);
        // C2SRequestDeployableUavState is id 23, and S2CDeployableUavState is id 24; the latter's
        // handle stores the received state in RVP_DeployableUavClientStateCache.
        CHANNEL.registerMessage(id++, C2SRequestDeployableUavState.class, C2SRequestDeployableUavState::encode,
                C2SRequestDeployableUavState::decode, C2SRequestDeployableUavState::handle);
        CHANNEL.registerMessage(id++, S2CDeployableUavState.class, S2CDeployableUavState::encode,
                S2CDeployableUavState::decode, S2CDeployableUavState::handle);
        CHANNEL.registerMessage(id++, C2SDeployableUavAction.class, C2SDeployableUavAction::encode,
                C2SDeployableUavAction::decode, C2SDeployableUavAction::handle);
        // S2CAuxiliaryHudContext, id 26, writes a negative cooldown as 0.
        CHANNEL.registerMessage(id++, S2CAuxiliaryHudContext.class, S2CAuxiliaryHudContext::encode,
                S2CAuxiliaryHudContext::decode, S2CAuxiliaryHudContext::handle);
        CHANNEL.registerMessage(id++, S2CUavLoiterState.class, S2CUavLoiterState::encode,
                S2CUavLoiterState::decode, S2CUavLoiterState::handle);
        CHANNEL.registerMessage(id++, S2CRotaryFlightModeSync.class, S2CRotaryFlightModeSync::encode,
                S2CRotaryFlightModeSync::decode, S2CRotaryFlightModeSync::handle);
        // Takes id 29, even though the class is imported from the remotevisibility package rather
        // than registered with the other remote-visibility packets further down.
        CHANNEL.registerMessage(id++, S2CVirtualMissileVisualSnapshot.class, S2CVirtualMissileVisualSnapshot::encode,
                S2CVirtualMissileVisualSnapshot::decode, S2CVirtualMissileVisualSnapshot::handle);
        // S2CHbmMissileSnapshot, id 30, forwards decoded messages to whatever consumer was
        // installed on it; until one is installed, they are discarded.
        CHANNEL.registerMessage(id++, S2CHbmMissileSnapshot.class, S2CHbmMissileSnapshot::encode,
                S2CHbmMissileSnapshot::decode, S2CHbmMissileSnapshot::handle);
        // Server services: HITL remote view and link state, remote visibility, radar
        // heights, pod fire support.
        CHANNEL.registerMessage(id++, S2CHitlLinkState.class, S2CHitlLinkState::encode,
                S2CHitlLinkState::decode, S2CHitlLinkState::handle);
        // Ids 32 to 34 go to the three packets imported from the hitl subpackage.
        CHANNEL.registerMessage(id++, C2SHitlRemoteHeartbeat.class, C2SHitlRemoteHeartbeat::encode,
                C2SHitlRemoteHeartbeat::decode, C2SHitlRemoteHeartbeat::handle);
        CHANNEL.registerMessage(id++, S2CHitlRemoteView.class, S2CHitlRemoteView::encode,
                S2CHitlRemoteView::decode, S2CHitlRemoteView::handle);
        CHANNEL.registerMessage(id++, S2CHitlRemoteChunk.class, S2CHitlRemoteChunk::encode,
                S2CHitlRemoteChunk::decode, S2CHitlRemoteChunk::handle);
        // C2SRemoteViewDistance and the two remote-visibility snapshots after it take ids 35 to
        // 37.
        CHANNEL.registerMessage(id++, C2SRemoteViewDistance.class, C2SRemoteViewDistance::encode,
                C2SRemoteViewDistance::decode, C2SRemoteViewDistance::handle);
        CHANNEL.registerMessage(id++, S2CRemoteVehicleVisualSnapshot.class, S2CRemoteVehicleVisualSnapshot::encode,
                S2CRemoteVehicleVisualSnapshot::decode, S2CRemoteVehicleVisualSnapshot::handle);
        CHANNEL.registerMessage(id++, S2CRemoteAmmoEntitySnapshot.class, S2CRemoteAmmoEntitySnapshot::encode,
                S2CRemoteAmmoEntitySnapshot::decode, S2CRemoteAmmoEntitySnapshot::handle);
        CHANNEL.registerMessage(id++, S2CRadarTargetHeights.class, S2CRadarTargetHeights::encode,
                S2CRadarTargetHeights::decode, S2CRadarTargetHeights::handle);
        // The pod fire-support pair takes ids 39 and 40 and is imported from the firesupport
        // package.
        CHANNEL.registerMessage(id++, C2SSavePodFireSupportSelection.class, C2SSavePodFireSupportSelection::encode,
                C2SSavePodFireSupportSelection::decode, C2SSavePodFireSupportSelection::handle);
        CHANNEL.registerMessage(id++, S2CPodFireSupportSelection.class, S2CPodFireSupportSelection::encode,
                S2CPodFireSupportSelection::decode, S2CPodFireSupportSelection::handle);
        // Explosions and combat events: damage numbers, impact sparks, small-calibre sounds.
        CHANNEL.registerMessage(id++, S2CDamageNumber.class, S2CDamageNumber::encode,
                S2CDamageNumber::decode, S2CDamageNumber::handle);
        // S2CVehicleImpactSparks takes id 42, between S2CDamageNumber at 41 and
        // S2CSmallCaliberSound at 43.
        CHANNEL.registerMessage(id++, S2CVehicleImpactSparks.class, S2CVehicleImpactSparks::encode,
                S2CVehicleImpactSparks::decode, S2CVehicleImpactSparks::handle);
        CHANNEL.registerMessage(id++, S2CSmallCaliberSound.class, S2CSmallCaliberSound::encode,
                S2CSmallCaliberSound::decode, S2CSmallCaliberSound::handle);
        // Stabilised optical sight: the operator's aim commands and the server's motion state.
        CHANNEL.registerMessage(id++, C2SOpticalSightCommand.class, C2SOpticalSightCommand::encode,
                C2SOpticalSightCommand::decode, C2SOpticalSightCommand::handle);
        // S2COpticalSightState takes id 45, and the two registrations after it give
        // S2CBoneModuleState 46 and C2SScopeViewState 47. A new packet appended at the end takes
        // 48 and leaves every existing id where it is.
        CHANNEL.registerMessage(id++, S2COpticalSightState.class, S2COpticalSightState::encode,
                S2COpticalSightState::decode, S2COpticalSightState::handle);
        // Bone modules: a vehicle's inactive modules to the players tracking it.
        CHANNEL.registerMessage(id++, S2CBoneModuleState.class, S2CBoneModuleState::encode,
                S2CBoneModuleState::decode, S2CBoneModuleState::handle);
        // Scope view: the station the player looks through, for the server's scope pitch limits.
        CHANNEL.registerMessage(id++, C2SScopeViewState.class, C2SScopeViewState::encode,
                C2SScopeViewState::decode, C2SScopeViewState::handle);
    }
}
