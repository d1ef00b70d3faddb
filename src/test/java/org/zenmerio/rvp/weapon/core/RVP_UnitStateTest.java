/*
 * Tests state kept per WeaponUnit: RVP_FocusLockSnapState holds a marked target id,
 * RVP_ServerIrSeekerArmedTable holds an armed entity per unit and weapon id, RVP_ObbHitUtil finds
 * the struck face of an OBB, and RVP_WeaponLeafResolver walks nested VehicleMultiWeapons down to
 * the selected weapon. Units are built bare on a NoneVehicle in the StandInHost server level.
 */
package org.zenmerio.rvp.weapon.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Marker;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;
import org.zenmerio.rvp.weapon.util.RVP_ObbHitUtil;
import org.zenmerio.rvp.weapon.util.RVP_WeaponLeafResolver;
import org.zenmerio.vehicle.custom.part.data.WeaponUnitData;
import org.zenmerio.vehicle.entity.vehicle.NoneVehicle;
import org.zenmerio.vehicle.vehicle.part.WeaponUnit;
import org.zenmerio.vehicle.vehicle.structure.OBB;
import org.zenmerio.vehicle.vehicle.weapon.AbstractVehicleWeapon;
import org.zenmerio.vehicle.vehicle.weapon.VehicleMultiWeapons;
import org.zenmerio.vehicle.vehicle.weapon.VehicleWeaponAgent;
import standin.StandInHost;

/** Per-unit state the guidance and HUD read: snap, IR-seeker arming, OBB faces, the leaf weapon. */
class RVP_UnitStateTest {
    private static final ResourceLocation IR = new ResourceLocation("rvp", "ir_missile");

    /**
     * Each call makes a new vehicle and unit at index 0, so the armed-table test can use a second
     * call as an unrelated unit.
     */
    private static WeaponUnit unit(ServerLevel level) {
        return new WeaponUnit(0, new NoneVehicle(EntityType.f_147036_, level), new WeaponUnitData());
    }

    @Test
    void focusSnapAndArmedSeekerFollowTheirUnitAndALiveTarget() {
        ServerLevel level = StandInHost.get().server().m_129783_();
        WeaponUnit root = unit(level);
        Marker target = new Marker(EntityType.f_147036_, level);
        level.m_7967_(target);

        // A mark stores the target's entity id, and after clear targetId reports -1 instead of the
        // old id.
        RVP_FocusLockSnapState.mark(root, target);
        assertEquals(target.m_19879_(), RVP_FocusLockSnapState.targetId(root));
        RVP_FocusLockSnapState.clear(root);
        assertEquals(-1, RVP_FocusLockSnapState.targetId(root));

        // Arms the IR weapon id on root against the target's entity id; getArmedEntity turns that
        // id back into the same entity object.
        RVP_ServerIrSeekerArmedTable.arm(root, IR, target.m_19879_(), 10L);
        assertSame(target, RVP_ServerIrSeekerArmedTable.getArmedEntity(root, IR));
        // Arming belongs to one unit: a fresh unit with the same weapon id is not armed.
        assertFalse(RVP_ServerIrSeekerArmedTable.isArmed(unit(level), IR));
        // After m_146870_ on the target, isArmed is false even before disarm, so the table checks
        // the armed entity itself and not just its entry.
        target.m_146870_();
        assertFalse(RVP_ServerIrSeekerArmedTable.isArmed(root, IR));
        // disarm removes the entry, after which getArmedEntity gives null.
        RVP_ServerIrSeekerArmedTable.disarm(root, IR);
        assertNull(RVP_ServerIrSeekerArmedTable.getArmedEntity(root, IR));
    }

    @Test
    void obbFaceNormalPointsBackAtTheRoundAndTopFaceIsTheUpperPlane() {
        // A 2x2x2 box at the origin turned 90 degrees about Y: its local X axis is world -Z.
        OBB box = new OBB(new Vector3f(), new Vector3f(1, 1, 1), new Quaternionf().rotateY((float) Math.toRadians(90)));
        // The point (0,0,1) lies on the face whose outward normal is world +Z; a round moving
        // along -Z enters through it, so that normal already faces it.
        assertEquals(new Vec3(0, 0, 1), round(RVP_ObbHitUtil.faceNormalAtHit(box, new Vec3(0, 0, 1), new Vec3(0, 0, -1))));
        // Velocity leaving through the face flips the normal toward the incoming side.
        assertEquals(new Vec3(0, 0, -1), round(RVP_ObbHitUtil.faceNormalAtHit(box, new Vec3(0, 0, 1), new Vec3(0, 0, 1))));
        // A y of 1 sits on the box's upper plane and a y of -1 on its lower one, whatever the turn
        // about Y.
        assertTrue(RVP_ObbHitUtil.isTopFace(box, new Vec3(0.2, 1, 0.3)));
        assertFalse(RVP_ObbHitUtil.isTopFace(box, new Vec3(0.2, -1, 0.3)));
        // With no OBB there is no face to find, so the result is null.
        assertNull(RVP_ObbHitUtil.obbImpactNormal(null, Vec3.f_82478_, new Vec3(0, 0, 5), new Vec3(0, 0, 1)));
    }

    /**
     * Rounds each component so float error from the quaternion turn does not break Vec3 equality.
     */
    private static Vec3 round(Vec3 v) {
        return new Vec3(Math.round(v.f_82479_), Math.round(v.f_82480_), Math.round(v.f_82481_));
    }

    @Test
    void theLeafOfNestedMultiWeaponsIsTheSelectedOne() {
        WeaponUnit station = unit(StandInHost.get().server().m_129783_());
        // The agents have no vehicle; only their indices 4 and 7 matter to the resolver.
        AbstractVehicleWeapon<?> a = new VehicleWeaponAgent(null, station, 4);
        AbstractVehicleWeapon<?> b = new VehicleWeaponAgent(null, station, 7);
        VehicleMultiWeapons inner = new VehicleMultiWeapons(null, station, 2, List.of(a, b), "inner");
        VehicleMultiWeapons outer = new VehicleMultiWeapons(null, station, 1, List.of(inner), "outer");
        station.weapons.add(outer);
        // outer holds only inner, and inner's index 1 selects b, so the leaf is b and its index is
        // 7.
        inner.setSelectedIndex(1);
        assertSame(b, RVP_WeaponLeafResolver.resolveLeaf(station).orElseThrow());
        assertEquals(7, RVP_WeaponLeafResolver.resolveLeafIndex(station));
        // With index -1 inner has no valid selection, so resolveLeafIndex stops at inner's own
        // index 2.
        inner.setSelectedIndex(-1);
        assertEquals(2, RVP_WeaponLeafResolver.resolveLeafIndex(station));
    }
}
