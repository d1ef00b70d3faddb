// Stand-in for the vehicle mod's VehicleCubeGroup (ywzj_vehicle): a node of the structure tree with offset and rotations.
package org.zenmerio.vehicle.vehicle.structure;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

public class VehicleCubeGroup {
    public VehicleCubeGroup parent;
    public List<VehicleCubeGroup> children = new ArrayList<>();
    public Vec3 offset = Vec3.f_82478_;
    public Quaternionf baseRotation = new Quaternionf();
    public Quaternionf rotation = new Quaternionf();
    public Quaternionf rotationO;

    public Transform globalTransform() {
        return globalTransform(Vec3.f_82478_, true, g -> g.rotation, g -> g.offset);
    }

    /**
     * Carries a point of this group up the tree to the root: at each group the point is turned by the
     * group's rotation and, when withOffset is set, moved by its offset. Rotations are composed root first.
     */
    public Transform globalTransform(Vec3 point, boolean withOffset, Function<VehicleCubeGroup, Quaternionf> rotationOf,
                                     Function<VehicleCubeGroup, Vec3> offsetOf) {
        Vec3 position = point;
        Quaternionf total = new Quaternionf();
        for (VehicleCubeGroup g = this; g != null; g = g.parent) {
            Quaternionf r = rotationOf.apply(g);
            if (r == null) r = new Quaternionf();
            position = new Vec3(new Quaternionf(r).transform(position.m_252839_()));
            Vec3 o = withOffset ? offsetOf.apply(g) : null;
            if (o != null) position = position.m_82549_(o);
            total = new Quaternionf(r).mul(total);
        }
        return new Transform(position, total);
    }

    public record Transform(Vec3 offset, Quaternionf rotation) { }
}
