// Stand-in for the vehicle mod's OBB (ywzj_vehicle): an oriented box (center, half extents, rotation) with real box maths.
package org.zenmerio.vehicle.vehicle.structure;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import com.github.mcmodderanchor.simplebedrockmodel.v1.common.model.BedrockBone;
import com.github.mcmodderanchor.simplebedrockmodel.v1.common.model.BedrockCube;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;

public record OBB(Vector3f center, Vector3f extents, Quaternionf rotation) {

    /** The box's local X, Y and Z axes in world space. */
    public Vector3f[] getAxes() {
        Quaternionf q = rotation == null ? new Quaternionf() : rotation;
        return new Vector3f[] {
                q.transform(new Vector3f(1, 0, 0)),
                q.transform(new Vector3f(0, 1, 0)),
                q.transform(new Vector3f(0, 0, 1))};
    }

    /** A world point in the box frame (relative to the center, along the given axes). */
    public Vector3f worldToLocal(Vector3f world, Vector3f[] axes) {
        Vector3f d = new Vector3f(world).sub(center);
        return new Vector3f(d.dot(axes[0]), d.dot(axes[1]), d.dot(axes[2]));
    }

    /** Volume of the box. */
    public double getSize() {
        return 8.0 * extents.x * extents.y * extents.z;
    }

    /** First point where the segment from-to enters the box (from itself when it starts inside). */
    public Optional<Vector3f> clip(Vector3f from, Vector3f to) {
        Vector3f[] axes = getAxes();
        Vector3f start = worldToLocal(from, axes);
        Vector3f dir = worldToLocal(to, axes).sub(start);
        float tMin = 0.0F, tMax = 1.0F;
        float[] s = {start.x, start.y, start.z};
        float[] d = {dir.x, dir.y, dir.z};
        float[] e = {extents.x, extents.y, extents.z};
        for (int i = 0; i < 3; i++) {
            if (Math.abs(d[i]) < 1.0E-9F) {
                if (s[i] < -e[i] || s[i] > e[i]) return Optional.empty();
            } else {
                float t1 = (-e[i] - s[i]) / d[i];
                float t2 = (e[i] - s[i]) / d[i];
                tMin = Math.max(tMin, Math.min(t1, t2));
                tMax = Math.min(tMax, Math.max(t1, t2));
                if (tMin > tMax) return Optional.empty();
            }
        }
        return Optional.of(new Vector3f(to).sub(from).mul(tMin).add(from));
    }

    /** Point of the box nearest to the given world point. */
    public static Vector3f getClosestPointOBB(Vector3f point, OBB obb) {
        Vector3f[] axes = obb.getAxes();
        Vector3f local = obb.worldToLocal(point, axes);
        Vector3f result = new Vector3f(obb.center);
        result.add(new Vector3f(axes[0]).mul(Math.max(-obb.extents.x, Math.min(obb.extents.x, local.x))));
        result.add(new Vector3f(axes[1]).mul(Math.max(-obb.extents.y, Math.min(obb.extents.y, local.y))));
        result.add(new Vector3f(axes[2]).mul(Math.max(-obb.extents.z, Math.min(obb.extents.z, local.z))));
        return result;
    }

    /** The boxes of a bone's cubes and of its child bones not named on their own, placed on the vehicle as its cubes
     * are (in the model's frame without a vehicle). */
    public static List<VehicleCubeOBB> getOBBsFromBone(BedrockBone bone, AbstractVehicle vehicle, Set<BedrockBone> named) {
        List<VehicleCubeOBB> boxes = new ArrayList<>();
        for (BedrockCube cube : bone.cubes) {
            VehicleCubeOBB box = new VehicleCubeOBB(cube.width(), cube.height(), cube.depth());
            box.offset = box.position = new Vec3(cube.x() + cube.width() / 2.0D, cube.y() + cube.height() / 2.0D,
                    cube.z() + cube.depth() / 2.0D);
            if (vehicle != null) {
                box.update(vehicle);
            }
            boxes.add(box);
        }
        for (BedrockBone child : bone.getChildren()) {
            if (!named.contains(child)) {
                boxes.addAll(getOBBsFromBone(child, vehicle, named));
            }
        }
        return boxes;
    }
}
