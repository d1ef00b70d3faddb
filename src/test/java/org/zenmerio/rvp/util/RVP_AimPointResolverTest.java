/*
 * Checks RVP_AimPointResolver and RVP_NamedVehicleObbs, which pick points on a vehicle from its
 * oriented boxes. The resolver picks the largest box on attached parts, a barrel box only when it
 * sits above that centre, a seeded IR lock point among boxes of useful size, and the box a ray or
 * point meets. Tanks come from the rvp_test:tank definition and the tests add boxes to its hull
 * and part lists directly, so every expected point is a centre given to cube. Remote vehicles and
 * non-vehicles get the fallback point.
 */
package org.zenmerio.rvp.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;
import org.zenmerio.vehicle.vehicle.part.WeaponUnit;
import org.zenmerio.vehicle.vehicle.structure.OBB;
import org.zenmerio.vehicle.vehicle.structure.VehicleCubeGroup;
import org.zenmerio.vehicle.vehicle.structure.VehicleCubeOBB;

import standin.StandInHost;
import standin.StandInVehicle;

class RVP_AimPointResolverTest {
    /**
     * No box in these tests is centred here, so a result equal to this point shows that the
     * fallback was taken.
     */
    private static final Vec3 FALLBACK = new Vec3(-1, -1, -1);

    private static StandInVehicle tank() {
        return StandInVehicle.create(StandInHost.get().player().m_9236_(), new ResourceLocation("rvp_test", "tank"));
    }

    private static VehicleCubeOBB cube(List<VehicleCubeOBB> into, double size, Vec3 at) {
        // A cube of the given size centred at the point. It is returned so a test can move it or
        // regroup it.
        VehicleCubeOBB cube = new VehicleCubeOBB(size, size, size);
        cube.position = at;
        into.add(cube);
        return cube;
    }

    @Test
    void aimPointsTakeTheLargestLiveBoxAndTheBarrelOnlyWhenItIsHigher() {
        StandInVehicle tank = tank();
        WeaponUnit turret = (WeaponUnit) tank.getPartUnit("turret").orElseThrow();
        WeaponUnit launcher = (WeaponUnit) tank.getPartUnit("launcher").orElseThrow();
        cube(tank.getVehicleCubeOBBs(), 4, new Vec3(0, 1, 0));
        // The launcher box of 6 is larger than the hull's 4, but detaching the launcher leaves the
        // hull box as the largest one.
        cube(launcher.getPartCubeOBBs(), 6, new Vec3(0, 5, 5));
        launcher.setDetached(true);
        assertEquals(new Vec3(0, 1, 0), RVP_AimPointResolver.resolveLargestObbCenter(tank, FALLBACK), "a detached part's box is left out");
        assertEquals(new Vec3(0, 1, 0), RVP_AimPointResolver.resolveBarrelObbCenter(tank, FALLBACK), "no barrel box");
        turret.xTurnGroup = new VehicleCubeGroup();
        VehicleCubeOBB barrel = cube(turret.getPartCubeOBBs(), 1, new Vec3(0, 3, 2));
        // A box in the turret's xTurnGroup counts as the barrel. At height 3 it is above the hull
        // centre at 1, so it is used.
        barrel.group = turret.xTurnGroup;
        assertEquals(new Vec3(0, 3, 2), RVP_AimPointResolver.resolveBarrelObbCenter(tank, FALLBACK));
        // At 0.5 it is below the hull's 1, so the hull centre comes back.
        barrel.position = new Vec3(0, 0.5, 2);
        assertEquals(new Vec3(0, 1, 0), RVP_AimPointResolver.resolveBarrelObbCenter(tank, FALLBACK), "a barrel below the hull centre");
        tank.remote = true;
        assertEquals(FALLBACK, RVP_AimPointResolver.resolveLargestObbCenter(tank, FALLBACK), "a remote vehicle that is no target proxy");
        assertEquals(FALLBACK, RVP_AimPointResolver.resolveLargestObbCenter(StandInHost.get().player(), FALLBACK));
        assertNull(RVP_AimPointResolver.pickModuleObbKey(StandInHost.get().player(), 1L));
    }

    @Test
    void irLockPointsPickBySeedAmongBoxesNotTooSmallAndWholeLargeTargets() {
        StandInVehicle tank = tank();
        // Bounding box 10 × 4 × 10. Its diagonal is sqrt(100 + 16 + 100) ≈ 14.7, well under 35.
        tank.m_20011_(new AABB(0, 0, 0, 10, 4, 10));
        // Volumes are 64, 8, 1 and 0. 1/64 ≈ 1.6% and 0 are under 3% of the largest, while 8/64 =
        // 12.5% is not.
        cube(tank.getVehicleCubeOBBs(), 4, new Vec3(0, 1, 0));
        cube(tank.getVehicleCubeOBBs(), 2, new Vec3(5, 1, 0));
        cube(tank.getVehicleCubeOBBs(), 1, new Vec3(9, 9, 9));
        cube(tank.getVehicleCubeOBBs(), 0, new Vec3(8, 8, 8));
        Set<Vec3> picked = new HashSet<>();
        // Each of 64 seeds is resolved twice. Every pick must repeat, and together they must reach
        // both eligible boxes.
        for (long seed = -32; seed < 32; seed++) {
            Vec3 point = RVP_AimPointResolver.resolveIrLockPoint(tank, seed, FALLBACK);
            assertEquals(point, RVP_AimPointResolver.resolveIrLockPoint(tank, seed, FALLBACK), "the same seed, the same point");
            picked.add(point);
        }
        assertEquals(Set.of(new Vec3(0, 1, 0), new Vec3(5, 1, 0)), picked, "boxes under 3% of the largest never, both others");
        // Diagonal sqrt(900 + 100 + 256) = sqrt(1256) ≈ 35.4, over 35, so the expected point is
        // the largest box's centre.
        tank.m_20011_(new AABB(0, 0, 0, 30, 10, 16));
        assertEquals(new Vec3(0, 1, 0), RVP_AimPointResolver.resolveIrLockPoint(tank, 7L, FALLBACK), "diagonal over 35");
        tank.remote = true;
        assertEquals(FALLBACK, RVP_AimPointResolver.resolveIrLockPoint(tank, 7L, FALLBACK));
        // Extreme seeds, including Long.MIN_VALUE whose absolute value overflows, must still give
        // an index in 0..2.
        for (long seed : new long[] {Long.MIN_VALUE, -1L, 0L, Long.MAX_VALUE}) {
            int index = RVP_AimPointResolver.pickIndex(seed, 3);
            assertTrue(index >= 0 && index < 3, "index " + index);
        }
        // The lock seed changes with its first argument, and the module seed changes between
        // slices 0 and 1.
        assertTrue(RVP_AimPointResolver.lockSeed(1, tank) != RVP_AimPointResolver.lockSeed(2, tank));
        assertTrue(RVP_AimPointResolver.moduleAimSeed(1, tank, 0L) != RVP_AimPointResolver.moduleAimSeed(1, tank, 1L), "a new slice, a new pick");
    }

    @Test
    void namedBoxRaycastHitsTheNearestThenTheSmallestAndNearestFindsTheInnerBox() {
        var outer = new RVP_NamedVehicleObbs.Box(new RVP_NamedVehicleObbs.Key("hull", 0),
                new OBB(new Vector3f(0, 0, 0), new Vector3f(2, 2, 2), new Quaternionf()));
        var inner = new RVP_NamedVehicleObbs.Box(new RVP_NamedVehicleObbs.Key("engine", 0),
                new OBB(new Vector3f(0, 0, 0), new Vector3f(0.5F, 0.5F, 0.5F), new Quaternionf()));
        var turned = new RVP_NamedVehicleObbs.Box(new RVP_NamedVehicleObbs.Key("gun", 0),
                new OBB(new Vector3f(0, 0, -6), new Vector3f(0.5F, 0.5F, 0.5F), new Quaternionf().rotateY((float) Math.toRadians(45))));
        // Half-extents of 2 give a 4 × 4 × 4 box, so the volume is 64.
        assertEquals(64.0D, outer.volume(), 1.0E-9D);
        // The ray from z = 10 enters the outer box at z = 2, 8 along, so the squared distance is
        // 64. This nearest entry wins over the inner and turned boxes.
        var hit = RVP_NamedVehicleObbs.raycast(List.of(outer, inner, turned), new Vec3(0, 0, 10), new Vec3(0, 0, -10));
        assertEquals("hull", hit.box().key().bone(), "the outer box is entered first");
        assertEquals(64.0D, hit.distanceSquared(), 1.0E-4D);
        hit = RVP_NamedVehicleObbs.raycast(List.of(outer, inner), new Vec3(0, 0, 0.2), new Vec3(0, 0, -10));
        assertEquals("engine", hit.box().key().bone(), "starting inside both: the smaller wins");
        // Turned 45 degrees, the box's corner reaches sqrt(0.5) ≈ 0.707 from its centre. At x =
        // 0.6 the face is met at z ≈ -6 - 0.107.
        hit = RVP_NamedVehicleObbs.raycast(List.of(turned), new Vec3(0.6, 0, -10), new Vec3(0.6, 0, 0));
        assertEquals(-6.0D - (Math.sqrt(0.5D) - 0.6D), hit.point().f_82481_, 1.0E-4D, "the turned box's corner");
        // x = y = 5 lies outside the outer box's extent of 2, so the ray misses and the result is
        // null.
        assertNull(RVP_NamedVehicleObbs.raycast(List.of(outer), new Vec3(5, 5, 5), new Vec3(5, 5, -5)));
        // (0, 0.1, 0) lies inside both boxes, and the inner one is returned.
        assertEquals("engine", RVP_NamedVehicleObbs.nearest(List.of(outer, inner), new Vec3(0, 0.1, 0)).key().bone());
        // (0, 0, -9) is about 2.3 from the turned box's face and 7 from the hull face at z = -2.
        assertEquals("gun", RVP_NamedVehicleObbs.nearest(List.of(outer, turned), new Vec3(0, 0, -9)).key().bone());
        // A key with -1 resolves to null against the tank.
        assertNull(RVP_NamedVehicleObbs.resolve(tank(), new RVP_NamedVehicleObbs.Key("hull", -1)));
    }
}
