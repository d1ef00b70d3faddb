/*
 * Exercises three client-to-server requests, each sent on the mod channel as the client does:
 * C2SOpticalRequest to designate a target for a TV weapon, C2SIrSeekerArmed to arm an IR launch
 * search, and C2SLaserRangefinder. The results are read from the server tables, the client state
 * mirrors, and the S2C packet lines in HostLog. Helpers enter a vehicle and return its turret,
 * place a target vehicle along the station's aim, and count logged S2C packets by name. Every
 * spawned entity is recorded in one static list. After each test the list is discarded, the HITL
 * and IR armed state is cleared, and two ticks pass so no rangefinder wait leaks into the next
 * test.
 */
package org.zenmerio.rvp.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.zenmerio.rvp.client.state.RVP_ClientHitlState;
import org.zenmerio.rvp.client.state.RVP_ClientOpticalState;
import org.zenmerio.rvp.config.RVP_RearDepressionBlockConfig;
import org.zenmerio.rvp.config.RVP_SightFireDisguiseConfig;
import org.zenmerio.rvp.config.RVP_ThermalImagerType;
import org.zenmerio.rvp.entity.projectile.RVP_MissileEntity;
import org.zenmerio.rvp.ext.WeaponUnitDataExt;
import org.zenmerio.rvp.guidance.RVP_EnumHitlControlMode;
import org.zenmerio.rvp.guidance.RVP_OpticalLock;
import org.zenmerio.rvp.server.warn.RVP_LaserWarnService;
import org.zenmerio.rvp.sight.RVP_ScopeOrigin;
import org.zenmerio.rvp.weapon.core.RVP_ProjectileWeapon;
import org.zenmerio.rvp.weapon.core.RVP_ServerIrSeekerArmedTable;
import org.zenmerio.rvp.weapon.data.RVP_WeaponData;
import org.zenmerio.vehicle.custom.CommonAssetsManager;
import org.zenmerio.vehicle.custom.part.data.WeaponUnitData;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;
import org.zenmerio.vehicle.vehicle.part.WeaponUnit;
import standin.HostLog;
import standin.StandInHost;
import standin.StandInVehicle;

/** Optical designation, IR launch search arming and the laser rangefinder, asked for as the client does. */
class RVP_SeekerRequestsTest {
    /**
     * Holds every entity a test leaves in the world; placeAhead adds targets and the after-hook
     * adds the entered vehicle and nearby missiles, then empties the list once all are discarded.
     */
    private static final List<Entity> SPAWNED = new ArrayList<>();

    /** Other tests replace the weapon index (the test data pack's weapons are read again) or leave a missile view open. */
    @BeforeEach
    void loadDataPacks() {
        StandInHost.get().reloadDataPacks();
        RVP_ClientHitlState.clear();
    }

    @AfterEach
    void removeVehiclesMissilesAndViews() {
        StandInHost host = StandInHost.get();
        // Taken before leaveVehicle, while the player still reports the vehicle entered during the
        // test.
        SPAWNED.add(host.player().m_20202_());
        host.leaveVehicle();
        // Missiles fired during the test are gathered from a wide box around the player, so none
        // fly on into later tests.
        SPAWNED.addAll(host.player().m_284548_().m_45976_(RVP_MissileEntity.class, host.player().m_20191_().m_82400_(200)));
        SPAWNED.forEach(Entity::m_146870_);
        SPAWNED.clear();
        // The missile view ends, the client drops its TV weapon and the rangefinder's two-tick wait passes.
        RVP_ClientHitlState.clear();
        RVP_ServerIrSeekerArmedTable.clearAll();
        // Two ticks pass so the rangefinder's wait after a request has ended before the next test
        // sends one.
        host.tick(2);
    }

    /** Enters the vehicle, lifted clear of the ground, and returns its turret. */
    static WeaponUnit enter(String id) {
        AbstractVehicle vehicle = StandInHost.get().enterVehicle(id);
        vehicle.m_146884_(vehicle.m_20182_().m_82520_(0, 3, 0));
        return (WeaponUnit) vehicle.getPartUnit("turret").orElseThrow();
    }

    /** A vehicle the given distance along the station's aim, sideways by the given blocks. */
    static StandInVehicle placeAhead(WeaponUnit station, double distance, double side) {
        // The direction is built from the station's own aim rotations, so targets follow wherever
        // the turret points.
        Vec3 forward = station.worldVec(station.getXAimRot(), station.getYAimRot()).m_82541_();
        StandInVehicle target = StandInVehicle.create(station.getVehicle().m_9236_(), new ResourceLocation("rvp_test", "ew_tank"));
        // Starts at the station's optical sight, moves distance blocks along the aim and side
        // blocks across it, then one block down; a negative distance puts the target behind the
        // station.
        target.m_146884_(station.worldOpticalSightPosition(1F).m_82549_(forward.m_82490_(distance))
                .m_82549_(forward.m_82537_(new Vec3(0, 1, 0)).m_82490_(side)).m_82492_(0, 1, 0));
        // The target is added to the same level as the station and recorded for removal after the
        // test.
        station.getVehicle().m_9236_().m_7967_(target);
        SPAWNED.add(target);
        return target;
    }

    static RVP_WeaponData data(WeaponUnit station) {
        // Reads the data of the station's current weapon; it throws if no weapon is selected,
        // which is why the tests tick once after entering.
        return (RVP_WeaponData) station.getCurrentWeapon().orElseThrow().getData();
    }

    static long sent(String packet) {
        // Counts logged S2C lines whose name is the word right before the line's last " (" tail.
        // The leading space keeps a longer packet name that merely ends with the same text from
        // being counted.
        return HostLog.lines().stream().filter(line -> line.startsWith("[packet S2C") && line.endsWith(" " + packet + line.substring(line.lastIndexOf(" (")))).count();
    }

    /** The client's current lock request number, which its feedback must answer. */
    static int clientSequence() throws ReflectiveOperationException {
        // The field is static, so it is read by reflection with a null receiver. Each request
        // takes the current value, so the server's feedback answers the latest lock attempt.
        var field = RVP_ClientOpticalState.class.getDeclaredField("lockSequence");
        field.setAccessible(true);
        return field.getInt(null);
    }

    @Test
    void aDesignatedTargetIsLockedShownToTheClientAndTakenByTheLaunchedMissile() throws Exception {
        StandInHost host = StandInHost.get();
        ServerPlayer player = host.player();
        WeaponUnit station = enter("rvp_test:tv_tank");
        int tank = station.getVehicle().m_19879_();
        ResourceLocation weapon = data(station).getWeaponId();
        Entity target = placeAhead(station, 20, 0);
        // The client's tick selects the TV weapon and opens the scope.
        host.tick(1);
        // The request carries no missile (-1), the client's current sequence and the target's
        // entity id, so this is a designation and not a view request.
        RVP_Network.CHANNEL.sendToServer(new C2SOpticalRequest(tank, weapon, -1, clientSequence(), target.m_19879_(), null, false, false));
        assertTrue(RVP_ClientOpticalState.hasLock());
        assertSame(target, RVP_OpticalLock.resolve(player, station, data(station)).entity());
        // The feedback count is taken before firing, so exactly one new feedback afterwards can
        // only be the launch notice.
        long notices = sent("S2COpticalFeedback");
        assertTrue(host.fire());
        assertEquals(notices + 1, sent("S2COpticalFeedback"), "the launch notice");
        RVP_MissileEntity missile = player.m_284548_().m_45976_(RVP_MissileEntity.class, target.m_20191_().m_82400_(40)).get(0);
        assertSame(target, missile.getTargetEntity());
        // The launch notice lets the operator open the missile's view.
        RVP_Network.CHANNEL.sendToServer(new C2SOpticalRequest(tank, weapon, missile.m_19879_(), 0, -1, null, false, false));
        assertEquals(missile.m_19879_(), RVP_ClientHitlState.getActiveMissileId());
        assertEquals(RVP_EnumHitlControlMode.VIEW, RVP_ClientHitlState.getControlMode());
    }

    @Test
    void opticalRequestsAreRefusedForAnotherVehicleOrWeaponAndAFailedLockIsDropped() throws Exception {
        StandInHost host = StandInHost.get();
        WeaponUnit station = enter("rvp_test:tv_tank");
        int tank = station.getVehicle().m_19879_();
        ResourceLocation weapon = data(station).getWeaponId();
        Entity target = placeAhead(station, 20, 0);
        host.tick(1);
        long before = sent("S2COpticalFeedback");
        // The first request names a vehicle id one past the tank's, and the second names a weapon
        // the station has not selected; neither gets any feedback.
        RVP_Network.CHANNEL.sendToServer(new C2SOpticalRequest(tank + 1, weapon, -1, clientSequence(), target.m_19879_(), null, false, false));
        RVP_Network.CHANNEL.sendToServer(new C2SOpticalRequest(tank, new ResourceLocation("rvp_test", "ir_missile"), -1, clientSequence(), target.m_19879_(), null, false, false));
        assertEquals(before, sent("S2COpticalFeedback"), "no answer to another vehicle or weapon");
        // The same designation with the right vehicle and weapon does lock, so the two refusals
        // came only from the mismatched ids.
        RVP_Network.CHANNEL.sendToServer(new C2SOpticalRequest(tank, weapon, -1, clientSequence(), target.m_19879_(), null, false, false));
        assertTrue(RVP_ClientOpticalState.hasLock());
        // A target behind the station fails, and the earlier lock goes with it.
        Entity behind = placeAhead(station, -20, 0);
        RVP_Network.CHANNEL.sendToServer(new C2SOpticalRequest(tank, weapon, -1, clientSequence(), behind.m_19879_(), null, false, false));
        assertFalse(RVP_ClientOpticalState.hasLock());
        assertNull(RVP_OpticalLock.resolve(host.player(), station, data(station)));
        // The failed lock leaves an action-bar line beginning "Dev:" as the most recent log entry.
        assertTrue(HostLog.lines().get(HostLog.lines().size() - 1).startsWith("[action bar] Dev:"));
    }

    @Test
    void theIrLaunchSearchArmsForATargetInItsLimitsAndDisarms() {
        StandInHost host = StandInHost.get();
        WeaponUnit station = enter("rvp_test:ir_tank");
        AbstractVehicle tank = station.getVehicle();
        ResourceLocation weapon = data(station).getWeaponId();
        // The station is identified in the packet by its position among the vehicle's part units,
        // so index + 1 names a different station.
        int index = tank.getPartUnits().indexOf(station);
        Entity target = placeAhead(station, 30, 0);
        // This target stands 10 along the aim and 20 across it, outside the seeker's limits, while
        // the first stands 30 straight ahead.
        Entity aside = placeAhead(station, 10, 20);
        // Refused: another station, another weapon, a target outside the seeker's limits.
        for (C2SIrSeekerArmed refused : List.of(
                new C2SIrSeekerArmed(tank.m_19879_(), index + 1, weapon, target.m_19879_(), true),
                new C2SIrSeekerArmed(tank.m_19879_(), index, new ResourceLocation("rvp_test", "tv_missile"), target.m_19879_(), true),
                new C2SIrSeekerArmed(tank.m_19879_(), index, weapon, aside.m_19879_(), true))) {
            RVP_Network.CHANNEL.sendToServer(refused);
            // The check runs after each refused request, so no refusal may arm the table even
            // briefly.
            assertNull(RVP_ServerIrSeekerArmedTable.getArmedEntity(station, weapon));
        }
        RVP_Network.CHANNEL.sendToServer(new C2SIrSeekerArmed(tank.m_19879_(), index, weapon, target.m_19879_(), true));
        assertSame(target, RVP_ServerIrSeekerArmedTable.getArmedEntity(station, weapon));
        assertTrue(host.fire());
        RVP_MissileEntity missile = host.player().m_284548_().m_45976_(RVP_MissileEntity.class, tank.m_20191_().m_82400_(10)).get(0);
        // The armed entity is handed to the launched missile as its seeker's designated target.
        assertSame(target, missile.rvp$getActiveSeekerDesignatedTargetEntity());
        // Target id -1 is the disarm request, and it clears the table entry for this station and
        // weapon.
        RVP_Network.CHANNEL.sendToServer(new C2SIrSeekerArmed(tank.m_19879_(), index, weapon, -1, true));
        assertNull(RVP_ServerIrSeekerArmedTable.getArmedEntity(station, weapon));
    }

    /** The station's data as the mod's mixin extends it: the laser rangefinder on. */
    static class RangefinderData extends WeaponUnitData implements WeaponUnitDataExt {
        public String ywzj_rvp$getFireControlMode() { return ""; }
        /**
         * Only the rangefinder switch is on; the other values are empty, null, false, zero or
         * RVP_ThermalImagerType.DEFAULT_TYPES.
         */
        public boolean ywzj_rvp$usesLaserRangefinder() { return true; }
        public List<String> ywzj_rvp$getFollowParentOnlyPartUnitIds() { return List.of(); }
        public RVP_SightFireDisguiseConfig ywzj_rvp$getSightFireDisguise() { return null; }
        public RVP_RearDepressionBlockConfig ywzj_rvp$getRearDepressionBlock() { return null; }
        public boolean ywzj_rvp$withNightVision() { return false; }
        public List<RVP_ThermalImagerType> ywzj_rvp$getThermalImagerTypes() { return RVP_ThermalImagerType.DEFAULT_TYPES; }
        public float ywzj_rvp$getFocusLockSnapRadius() { return 0; }
    }

    @Test
    void theRangefinderWarnsTheLasedVehicleOnlyForAValidRequest() {
        StandInHost host = StandInHost.get();
        AbstractVehicle tank = enter("rvp_test:tv_tank").getVehicle();
        // Builds an extra station at the next free part index, with an operator sight, aim-driven
        // rotation and one projectile weapon from lrf_mg. It is appended to the vehicle and made
        // seat 0's unit, so the player's rangefinder request is tied to it.
        WeaponUnit station = new WeaponUnit(tank.getPartUnits().size(), tank, new RangefinderData()) {
            @Override
            public WeaponUnitData.OpticalSightType getOpticalSightType() {
                return WeaponUnitData.OpticalSightType.OPERATOR;
            }
        };
        station.rotByAim = true;
        RVP_WeaponData mg = (RVP_WeaponData) CommonAssetsManager.vehicleWeaponManager().getIndex(new ResourceLocation("rvp_test", "lrf_mg")).orElseThrow().data();
        station.weapons.add(RVP_ProjectileWeapon.create(tank, station, 0, mg, "lrf"));
        tank.getPartUnits().add(station);
        tank.seats.get(0).partUnit = station;
        StandInVehicle target = placeAhead(station, 30, 0);
        // The client aims from the scope at the target, within 45 degrees of the barrel.
        Vec3 aim = target.m_20191_().m_82399_().m_82546_(RVP_ScopeOrigin.position(station, 1F)).m_82541_();
        // The refused requests are, in order: an aim of twice unit length, a range of 0, an aim
        // pointing away from the target, and the firing tank itself as target.
        for (C2SLaserRangefinder refused : List.of(
                new C2SLaserRangefinder(target.m_19879_(), aim.m_82490_(2), 8),
                new C2SLaserRangefinder(target.m_19879_(), aim, 0),
                new C2SLaserRangefinder(target.m_19879_(), aim.m_82490_(-1), 8),
                new C2SLaserRangefinder(tank.m_19879_(), aim, 8))) {
            RVP_Network.CHANNEL.sendToServer(refused);
            // Two ticks pass after each refused request, so the two-tick wait cannot be what
            // rejects the next one.
            host.tick(2);
        }
        assertTrue(target.warningReceiver.targets.isEmpty());
        RVP_Network.CHANNEL.sendToServer(new C2SLaserRangefinder(target.m_19879_(), aim, 8));
        // A valid request warns the target, keyed by the lasing tank's id, with
        // RVP_LaserWarnService.INFO.
        assertEquals(RVP_LaserWarnService.INFO, target.warningReceiver.targets.get(tank.m_19879_()).info());
        // A second request within two ticks is ignored.
        target.warningReceiver.targets.clear();
        RVP_Network.CHANNEL.sendToServer(new C2SLaserRangefinder(target.m_19879_(), aim, 8));
        assertTrue(target.warningReceiver.targets.isEmpty());
    }
}
