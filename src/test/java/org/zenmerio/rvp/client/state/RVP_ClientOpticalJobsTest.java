/*
 * Tests optical and IR weapon behaviour on the client, run through StandInHost. The cases are the
 * HMD feeding the IR seeker, the radar HMD quick lock, stabilised sight prediction against server
 * state, and TV designation of a vehicle and of the ground followed by the missile view. Packets
 * are counted from HostLog lines naming the ywzj_rvp:main channel, and keys are pressed by posting
 * InputEvent.Key on the Forge bus. Each test records the entities it spawns in made. Afterwards
 * the HMD and HITL state are reset, the vehicle left, those entities removed and one tick run, and
 * the view type set back to third person, since some tests switch it to scope.
 */
package org.zenmerio.rvp.client.state;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.network.PacketDistributor;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.zenmerio.rvp.all.RVP_Entities;
import org.zenmerio.rvp.client.RVP_Keys;
import org.zenmerio.rvp.client.bridge.RVP_ClientActionsAccess;
import org.zenmerio.rvp.entity.projectile.RVP_MissileEntity;
import org.zenmerio.rvp.guidance.RVP_EnumHitlControlMode;
import org.zenmerio.rvp.network.RVP_Network;
import org.zenmerio.rvp.network.S2COpticalFeedback;
import org.zenmerio.rvp.vehicle.RVP_OpticalWeaponUnit;
import org.zenmerio.vehicle.all.AllKeys;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;
import org.zenmerio.vehicle.vehicle.LocalVehiclePlayer;
import org.zenmerio.vehicle.vehicle.part.RadarUnit;
import org.zenmerio.vehicle.vehicle.part.WeaponUnit;

import standin.HostLog;
import standin.StandInHost;
import standin.StandInVehicle;

/** The TV/optical weapon and the IR seeker on the client, as far as the stand-in host runs them. */
class RVP_ClientOpticalJobsTest {
    /** The vehicles a test made, removed after it so later tests meet none of them. */
    private final List<Entity> made = new ArrayList<>();

    @BeforeAll
    static void weapons() {
        // Tests that sync a weapon list replace the loaded weapons; the data packs bring them back.
        StandInHost.get().reloadDataPacks();
    }

    @AfterEach
    void leave() {
        RVP_ClientHmdState.getInstance().reset();
        RVP_ClientHitlState.clear();
        StandInHost.get().leaveVehicle();
        made.forEach(Entity::m_146870_);
        StandInHost.get().tick(1);
        LocalVehiclePlayer.instance.viewType = LocalVehiclePlayer.ViewType.THIRD_PERSON;
    }

    private static long packets(String name) {
        // The spaces around the name stop one packet name from matching a longer name that starts
        // with it.
        return HostLog.lines().stream().filter(line -> line.contains("] ywzj_rvp:main " + name + " ")).count();
    }

    private static void key(net.minecraft.client.KeyMapping key, int action) {
        // Posts the mapping's key code with scancode 0 and no modifiers. The action follows GLFW,
        // with 1 for press and 0 for release.
        MinecraftForge.EVENT_BUS.post(new InputEvent.Key(key.getKey().m_84873_(), 0, action, 0));
    }

    /** The stand-in's LocalVehiclePlayer keeps its aim points in fields the vehicle mod fills each frame. */
    private static void aimAt(String field, Vec3 point) throws ReflectiveOperationException {
        java.lang.reflect.Field aim = LocalVehiclePlayer.class.getDeclaredField(field);
        // setAccessible lets the reflective write go through whatever the field's access is.
        aim.setAccessible(true);
        aim.set(LocalVehiclePlayer.instance, point);
    }

    @Test
    void theHmdFeedsTheIrSeekerWhichArmsAndDisarmsWithTheServer() {
        StandInHost host = StandInHost.get();
        made.add(host.enterVehicle("rvp_test:ir_jet"));
        Minecraft mc = Minecraft.m_91087_();
        WeaponUnit pylon = LocalVehiclePlayer.instance.getWeaponUnit();
        // The seeker is switched on before the HMD is toggled, so tracking can start.
        pylon.toggleSeeker(true);
        StandInVehicle target = new StandInVehicle(StandInVehicle.TYPE, mc.f_91073_);
        // The target sits 30 blocks along the player's look from eye height, lowered by one block.
        target.m_146884_(mc.f_91074_.m_146892_().m_82549_(mc.f_91074_.m_20154_().m_82490_(30.0D)).m_82492_(0.0D, 1.0D, 0.0D));
        mc.f_91073_.m_7967_(target);
        try {
            RVP_ClientHmdState.getInstance().toggle(pylon);
            HostLog.clear();
            // After 2 ticks the 4-tick dwell is not over, so no armed packet has been sent, but
            // the tracker is already active.
            host.tick(2);
            assertEquals(0, packets("C2SIrSeekerArmed"), "the dwell (4 ticks) is not over");
            assertTrue(RVP_IrSeekerTracker.isIrLockActive(pylon), "tracking");
            // Three more ticks make 5, which is past the dwell: exactly one armed packet, and the
            // locked entity is the target.
            host.tick(3);
            assertEquals(1, packets("C2SIrSeekerArmed"), "armed once the dwell is over");
            assertSame(target, pylon.getLockedEntity());
        } finally {
            // Removing the target in finally happens even if an assertion fails, so the tick after
            // it always sees the target gone.
            target.m_146870_();
        }
        // The tick after removal sends the second armed packet, the disarm, and clears the lock.
        host.tick(1);
        assertEquals(2, packets("C2SIrSeekerArmed"), "the server hears of the unarm");
        assertNull(pylon.getLockedEntity());
        assertFalse(RVP_IrSeekerTracker.isIrLockActive(pylon));
    }

    @Test
    void theRadarHmdLeavesTheOwnVehiclesRoundsOutOfItsQuickLock() {
        StandInHost host = StandInHost.get();
        CompoundTag idle = new CompoundTag();
        idle.m_128359_("Profile", "rvp_test:idle");
        // crewVehicle returns the gunner, and the tank is the entity it rides. Both go into made
        // for cleanup.
        Entity gunner = host.crewVehicle("rvp_test:tank", "ywzj_rvp:gunner", idle);
        Entity tank = gunner.m_20202_();
        made.add(gunner);
        made.add(tank);
        made.add(host.enterVehicle("rvp_test:stable_tank"));
        WeaponUnit turret = LocalVehiclePlayer.instance.getWeaponUnit();
        RVP_ClientHmdState.getInstance().toggle(turret);
        host.tick(1);
        RadarUnit radar = RVP_ClientHmdState.getInstance().getRadarHmdUnit(turret);
        // One tick after the toggle, the radar HMD locks the crewed tank. The two are compared by
        // id.
        assertEquals(tank.m_19879_(), radar.getLockedEntity().m_19879_());
        // Looking 30 degrees off the tank, the lock holds; the turret follows and its round flies out along the look.
        host.turn(30.0D, 0.0D);
        host.tick(5);
        // The shot must fire, and five ticks later the lock must still be on the tank and not on
        // the round.
        assertTrue(host.fire());
        host.tick(5);
        assertEquals(tank.m_19879_(), radar.getLockedEntity().m_19879_());
    }

    /** The stand-in's client level does not tick its entities: the ridden mirror is ticked here, then the host. */
    private static void tickWithMirror(int n) {
        for (int i = 0; i < n; i++) {
            // The ridden entity is ticked directly before each host tick.
            Minecraft.m_91087_().f_91074_.m_20202_().m_8119_();
            StandInHost.get().tick(1);
        }
    }

    @Test
    void aStabilisedSightTurnsAtOnceOnTheClientAndFollowsTheServersState() {
        StandInHost host = StandInHost.get();
        AbstractVehicle tank = host.enterVehicle("rvp_test:sight_tank");
        made.add(tank);
        var server = (RVP_OpticalWeaponUnit) tank.getPartUnit("sight").orElseThrow();
        var client = (RVP_OpticalWeaponUnit) LocalVehiclePlayer.instance.getWeaponUnit();
        // Scope view is set so the sight takes the mouse input.
        LocalVehiclePlayer.instance.viewType = LocalVehiclePlayer.ViewType.SCOPE;
        tickWithMirror(1);
        // The server's accepted sequence before the command. The next command must raise it by
        // exactly one.
        long accepted = server.acceptedSequence();
        HostLog.clear();
        assertTrue(RVP_ClientActionsAccess.handleVehiclePlayerTurn(400.0D, 0.0D), "the sight takes the mouse");
        float predicted = client.getYAimRot();
        // The client's aim moves by more than a degree within the turn call, before any tick runs.
        assertTrue(Math.abs(predicted) > 1.0F, "predicted on the client: " + predicted);
        tickWithMirror(1);
        assertEquals(1, packets("C2SOpticalSightCommand"));
        assertEquals(accepted + 1, server.acceptedSequence(), "the server takes the next command");
        // Thirty ticks let the server slew. The server ends within 0.5 of the predicted yaw, and
        // the client within 0.5 of the server.
        tickWithMirror(30);
        assertEquals(predicted, server.getYRot(), 0.5F, "the server turns where the client asked");
        assertEquals(server.getYRot(), client.getYRot(), 0.5F, "the client ends on the server's state");
    }

    @Test
    void aTvWeaponDesignatesAVehicleTheFrameDrew() {
        StandInHost host = StandInHost.get();
        // An APC (its display names a texture and a model) 16 blocks ahead; the player looks down at it.
        AbstractVehicle apc = StandInVehicle.fromData(host.player().m_9236_(), new ResourceLocation("rvp_test", "apc"));
        apc.m_146884_(host.player().m_20182_().m_82520_(0.0D, 0.0D, 16.0D));
        host.player().m_9236_().m_7967_(apc);
        made.add(apc);
        // Rotation 0, 10 means yaw 0, which faces +Z toward the APC, and a 10-degree downward
        // pitch.
        host.command("/tp @s ~ ~ ~ 0 10");
        made.add(host.enterVehicle("rvp_test:tv_tank"));
        host.tick(2);
        // A HUD frame is drawn before the seeker key, since the vehicle must be in a drawn frame.
        host.hud();
        HostLog.clear();
        // Within this single key press the lock reply arrives, and no lock_failed line is logged.
        key(AllKeys.TOGGLE_SEEKER, 1);
        assertTrue(RVP_ClientOpticalState.hasLock(), "the server locks the APC");
        assertFalse(HostLog.lines().stream().anyMatch(line -> line.contains("lock_failed")));
    }

    @Test
    void aTvWeaponDesignatesTheGroundAndOpensTheLaunchedMissilesView() throws ReflectiveOperationException {
        StandInHost host = StandInHost.get();
        AbstractVehicle jeep = host.enterVehicle("rvp_test:tv_tank");
        made.add(jeep);
        WeaponUnit station = (WeaponUnit) jeep.getPartUnit("turret").orElseThrow();
        HostLog.clear();
        // One tick switches to scope and sends one optical request.
        host.tick(1);
        assertEquals(LocalVehiclePlayer.ViewType.SCOPE, LocalVehiclePlayer.instance.viewType, "a TV weapon takes the scope");
        assertEquals(1, packets("C2SOpticalRequest"), "and drops any old lock");
        assertFalse(RVP_ClientOpticalState.hasLock());
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // A wall 15 blocks along the sight; the scope aims at its face.
        Vec3 sight = station.worldOpticalSightPosition(1F);
        Vec3 forward = station.worldVec(station.getXAimRot(), station.getYAimRot()).m_82541_();
        BlockPos wall = BlockPos.m_274446_(sight.m_82549_(forward.m_82490_(15.0D)));
        jeep.m_9236_().m_7731_(wall, Blocks.STONE.m_49966_(), 3);
        // The 30-block ray stops at the wall's face, 15 blocks along the sight, and that hit point
        // is used as the aim point.
        Vec3 ground = jeep.m_9236_().m_45547_(new ClipContext(sight, sight.m_82549_(forward.m_82490_(30.0D)),
                ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, host.player())).m_82450_();
        aimAt("scopeAimPos", ground);
        key(AllKeys.TOGGLE_SEEKER, 1);
        assertEquals(2, packets("C2SOpticalRequest"), "the seeker key designates the aim point");
        // The wall is removed after the request, and the lock the server replied with still holds.
        jeep.m_9236_().m_7731_(wall, Blocks.AIR.m_49966_(), 3);
        assertTrue(RVP_ClientOpticalState.hasLock(), "the server's lock reply is taken");

        RVP_MissileEntity missile = new RVP_MissileEntity(RVP_Entities.RVP_MISSILE.get(), level, new ResourceLocation("rvp_test", "tv_missile"));
        // The missile is placed 5 blocks above the aim point on the client level.
        missile.m_146884_(ground.m_82520_(0.0D, 5.0D, 0.0D));
        level.m_7967_(missile);
        try {
            assertFalse(RVP_ClientOpticalState.canOpenView(Minecraft.m_91087_()), "no launch notice yet");
            // The feedback names the vehicle, the weapon and the missile id, and canOpenView turns
            // true.
            RVP_Network.CHANNEL.send(PacketDistributor.PLAYER.with(host::player), new S2COpticalFeedback(
                    jeep.m_19879_(), new ResourceLocation("rvp_test", "tv_missile"), missile.m_19879_(), 0, -1, null, 0.0F));
            assertTrue(RVP_ClientOpticalState.canOpenView(Minecraft.m_91087_()));
            // Press and then release make a tap, which sends the third request.
            key(RVP_Keys.OPTICAL_MISSILE_VIEW, 1);
            key(RVP_Keys.OPTICAL_MISSILE_VIEW, 0);
            assertEquals(3, packets("C2SOpticalRequest"), "a tap asks to watch the missile");
            // The HITL view is started locally, as the server's reply would start it.
            RVP_ClientHitlState.begin(missile.m_19879_(), RVP_EnumHitlControlMode.VIEW);
            assertTrue(RVP_ClientOpticalState.isViewing(missile.m_19879_()));
            key(RVP_Keys.OPTICAL_MISSILE_VIEW, 1);
            key(RVP_Keys.OPTICAL_MISSILE_VIEW, 0);
            assertFalse(RVP_ClientHitlState.isActive(), "a second tap leaves the view");
        } finally {
            missile.m_146870_();
        }
    }
}
