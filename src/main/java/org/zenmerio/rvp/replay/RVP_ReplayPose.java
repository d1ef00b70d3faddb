/*
 * Converts vehicle state to and from replay data. capture snapshots a vehicle into a Frame holding
 * part rotations or toggles, damaged and detached parts, and the inactive modules. apply writes a
 * Frame onto a proxy vehicle. anchor expresses a hit point and direction in the local space of the
 * closest cube OBB, or of the vehicle centre, and resolve maps them back to world space on the
 * vehicle's current pose. Running resolve on a proxy after apply therefore places the hit relative
 * to the replayed pose.
 */
package org.zenmerio.rvp.replay;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.zenmerio.rvp.mixin.accessor.SwitchableUnitAccessor;
import org.zenmerio.rvp.vehicle.RVP_BoneModuleStateTable;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;
import org.zenmerio.vehicle.vehicle.part.PartUnit;
import org.zenmerio.vehicle.vehicle.part.RotatableUnit;
import org.zenmerio.vehicle.vehicle.part.SwitchableUnit;
import org.zenmerio.vehicle.vehicle.structure.VehicleCubeOBB;

public final class RVP_ReplayPose {
    private RVP_ReplayPose() {}

    public static RVP_HitReplay.Frame capture(AbstractVehicle vehicle, long tick) {
        List<RVP_HitReplay.Part> parts = new ArrayList<>();
        Map<Integer, Float> damaged = new HashMap<>();
        Set<Integer> detached = new HashSet<>();
        for (var part : vehicle.getPartUnits()) {
            // Each of the three collections is capped at 256 entries. A part that is both
            // rotatable and switchable is recorded as rotatable with toggle -1.
            if (parts.size() < 256) {
                if (part instanceof RotatableUnit<?> rot) parts.add(new RVP_HitReplay.Part(part.getIndex(), rot.getXRot(), rot.getYRot(), -1));
                else if (part instanceof SwitchableUnit<?> toggle) parts.add(new RVP_HitReplay.Part(part.getIndex(), 0.0F, 0.0F, toggle.isOn() ? 1 : 0));
            }
            if (part.isDetached() && detached.size() < 256) detached.add(part.getIndex());
            // Only parts below max health are stored; apply treats a missing index as full health.
            if (part.getHealth() < part.getMaxHealth() && damaged.size() < 256) damaged.put(part.getIndex(), part.getHealth());
        }
        return new RVP_HitReplay.Frame(tick, vehicle.m_20182_(), vehicle.m_20184_(), vehicle.m_146909_(), vehicle.m_146908_(), vehicle.getZRot(), vehicle.getHealth(), vehicle.isDestroyed(), parts, damaged, detached, RVP_BoneModuleStateTable.getInactiveModules(vehicle.m_20148_()));
    }

    public static void apply(AbstractVehicle proxy, RVP_HitReplay.Frame frame) {
        // The f_1985x_ fields and the *RotO fields are set to the same values as the current ones,
        // so previous and current state agree for the replayed frame.
        proxy.m_146884_(frame.position());
        proxy.f_19854_ = frame.position().f_82479_; proxy.f_19855_ = frame.position().f_82480_; proxy.f_19856_ = frame.position().f_82481_;
        proxy.m_146926_(frame.pitch()); proxy.m_146922_(frame.yaw()); proxy.setZRot(frame.roll());
        proxy.xRotO = frame.pitch(); proxy.yRotO = frame.yaw(); proxy.zRotO = frame.roll();
        proxy.m_20256_(frame.velocity());
        // Destruction is one-way: a later frame that is not destroyed never restores a destroyed
        // proxy.
        if (frame.destroyed() && !proxy.isDestroyed()) proxy.setDestroyed();
        proxy.setHealth(frame.health());
        // Every part is reset from the frame, and absent entries mean full health and attached, so
        // nothing carries over from a previously applied frame.
        for (var part : proxy.getPartUnits()) {
            part.setHealth(frame.damagedParts().getOrDefault(part.getIndex(), part.getMaxHealth()));
            part.setDetached(frame.detached().contains(part.getIndex()));
        }
        for (var state : frame.parts()) {
            var part = proxy.getPartUnit(state.index()).orElse(null);
            if (part instanceof RotatableUnit<?> rot) { rot.setXRot(state.pitch()); rot.setYRot(state.yaw()); rot.xRotO = state.pitch(); rot.yRotO = state.yaw(); rot.setXAimRot(state.pitch()); rot.setYAimRot(state.yaw()); rot.updateRot(); }
            else if (part instanceof SwitchableUnit<?> sw && state.toggle() >= 0) ((SwitchableUnitAccessor) (Object) sw).setOnField(state.toggle() == 1);
        }
        // OBBs are rebuilt last so that a later resolve sees the applied pose.
        proxy.updateOBBs();
    }

    public static RVP_HitReplay.Anchor anchor(AbstractVehicle vehicle, Vec3 hitPosition, Vec3 hitVector, String boneName) {
        // Part index -2 anchors to the vehicle centre, -1 to the vehicle's own cubes, and zero or
        // more to that part's cubes.
        int partIndex = -2;
        int cubeIndex = -1;
        VehicleCubeOBB bestCube = null;
        double bestScore = Double.POSITIVE_INFINITY;
        // A matching bone name limits the search to that part's cubes, and the vehicle-level cubes
        // are then skipped.
        PartUnit<?> preferred = vehicle.getPartUnit(boneName == null ? "" : boneName).orElse(null);
        for (var part : vehicle.getPartUnits()) {
            if (preferred != null && preferred != part) continue;
            List<VehicleCubeOBB> cubes = part.getPartCubeOBBs();
            for (int i = 0; i < cubes.size(); i++) {
                VehicleCubeOBB cube = cubes.get(i);
                // A score of 0.02 or less means the hit lies within 0.02 of a face, from inside or
                // outside the cube.
                double score = surfaceDistance(cube, hitPosition);
                if (score < bestScore) { bestScore = score; bestCube = cube; partIndex = part.getIndex(); cubeIndex = i; }
            }
        }
        if (preferred == null) {
            List<VehicleCubeOBB> cubes = vehicle.getVehicleCubeOBBs();
            for (int i = 0; i < cubes.size(); i++) {
                double score = surfaceDistance(cubes.get(i), hitPosition);
                if (score < bestScore) { bestScore = score; bestCube = cubes.get(i); partIndex = -1; cubeIndex = i; }
            }
        }
        // No cube surface close to the hit: anchor relative to the vehicle's centre instead.
        if (bestCube == null || bestScore > 0.02D) {
            // Both the offset from the centre and the direction are rotated by the inverse vehicle
            // rotation into the vehicle's frame.
            Quaternionf inverse = vehicle.rotYXZ().conjugate();
            Vec3 center = vehicle.m_20182_().m_82549_(vehicle.centerOffset);
            return new RVP_HitReplay.Anchor(-2, -1, new Vec3(inverse.transform(hitPosition.m_82546_(center).m_252839_())), new Vec3(inverse.transform(hitVector.m_252839_())));
        }
        Quaternionf inverse = new Quaternionf(bestCube.rotation).conjugate();
        return new RVP_HitReplay.Anchor(partIndex, cubeIndex, new Vec3(inverse.transform(hitPosition.m_82546_(bestCube.position).m_252839_())), new Vec3(inverse.transform(hitVector.m_252839_())));
    }

    /**
     * Returns infinity when the position or rotation is null, so such cubes are never chosen.
     * Example on a 2×2×2 cube: local point (1.5, 0, 0) gives dx 0.5 and distance 0.5 outside;
     * local point (0.9, 0, 0) lies inside and scores min(0.1, 1, 1) = 0.1. Points deep inside
     * therefore score high.
     */
    private static double surfaceDistance(VehicleCubeOBB cube, Vec3 point) {
        if (cube.position == null || cube.rotation == null) return Double.POSITIVE_INFINITY;
        Vector3f local = new Quaternionf(cube.rotation).conjugate().transform(point.m_82546_(cube.position).m_252839_());
        double dx = Math.abs(local.x) - cube.width / 2.0D;
        double dy = Math.abs(local.y) - cube.height / 2.0D;
        double dz = Math.abs(local.z) - cube.depth / 2.0D;
        return (dx <= 0.0D && dy <= 0.0D && dz <= 0.0D) ? Math.min(-dx, Math.min(-dy, -dz)) : Math.sqrt(Math.pow(Math.max(0.0D, dx), 2.0D) + Math.pow(Math.max(0.0D, dy), 2.0D) + Math.pow(Math.max(0.0D, dz), 2.0D));
    }

    /**
     * With vector true, only the rotated direction is returned; otherwise the rotated point is
     * offset by the cube position or the vehicle centre. A missing part or an out-of-range cube
     * index falls back to the vehicle rotation and centre, as for a -2 anchor.
     */
    public static Vec3 resolve(AbstractVehicle vehicle, RVP_HitReplay.Anchor anchor, boolean vector) {
        VehicleCubeOBB cube = null;
        PartUnit<?> part = anchor.part() >= 0 ? vehicle.getPartUnit(anchor.part()).orElse(null) : null;
        List<VehicleCubeOBB> cubes = anchor.part() == -1 ? vehicle.getVehicleCubeOBBs() : part == null ? List.of() : part.getPartCubeOBBs();
        if (anchor.cube() >= 0 && anchor.cube() < cubes.size()) cube = cubes.get(anchor.cube());
        Quaternionf rotation = cube == null ? vehicle.rotYXZ() : new Quaternionf(cube.rotation);
        Vec3 local = vector ? anchor.incoming() : anchor.point();
        Vec3 rotated = new Vec3(rotation.transform(local.m_252839_()));
        return vector ? rotated : rotated.m_82549_(cube == null ? vehicle.m_20182_().m_82549_(vehicle.centerOffset) : cube.position);
    }
}
