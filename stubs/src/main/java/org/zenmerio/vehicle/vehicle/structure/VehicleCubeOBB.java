// Stand-in for the vehicle mod's VehicleCubeOBB (ywzj_vehicle): one structure cube, sized and placed on its vehicle.
package org.zenmerio.vehicle.vehicle.structure;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;

public class VehicleCubeOBB {
    public double width, height, depth;
    /** Center of the cube in its group's frame. */
    public Vec3 offset = Vec3.f_82478_;
    public VehicleCubeGroup group;
    /** World placement, set by update. */
    public Vec3 position = Vec3.f_82478_;
    public Quaternionf rotation = new Quaternionf();
    /** Placement before the last update, for interpolation. */
    public Vec3 positionO;
    public Quaternionf rotationO;

    /** Host side: a cube of the given size at the origin (the stand-in vehicle's main cube). */
    public VehicleCubeOBB(double width, double height, double depth) {
        this.width = width;
        this.height = height;
        this.depth = depth;
    }

    public VehicleCubeOBB(VehicleCubeOBB template) {
        this.width = template.width;
        this.height = template.height;
        this.depth = template.depth;
        this.offset = template.offset;
        this.group = template.group;
        this.position = template.position;
        this.rotation = template.rotation == null ? null : new Quaternionf(template.rotation);
    }

    public Vec3 offset() { return offset; }
    public double getHeight() { return height; }
    public double volume() { return width * height * depth; }

    public OBB obb() {
        return new OBB(position.m_252839_(), new Vector3f((float) width / 2.0F, (float) height / 2.0F, (float) depth / 2.0F),
                rotation == null ? new Quaternionf() : new Quaternionf(rotation));
    }

    /** Places the cube on the vehicle: through its group, about the vehicle's center offset, turned by the body. */
    public void update(AbstractVehicle vehicle) {
        Vec3 local = offset;
        Quaternionf localRotation = new Quaternionf();
        if (group != null) {
            VehicleCubeGroup.Transform t = group.globalTransform(offset, true, g -> g.rotation, g -> g.offset);
            local = t.offset();
            localRotation = t.rotation();
        }
        positionO = position;
        rotationO = rotation;
        Quaternionf body = vehicle.rotYXZ();
        Vector3f world = new Quaternionf(body).transform(local.m_82546_(vehicle.centerOffset).m_252839_());
        position = vehicle.m_20182_().m_82549_(vehicle.centerOffset).m_82520_(world.x, world.y, world.z);
        rotation = new Quaternionf(body).mul(localRotation);
    }
}
