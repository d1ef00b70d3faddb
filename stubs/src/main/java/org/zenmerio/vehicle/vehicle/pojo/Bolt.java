// Stand-in for the vehicle mod's Bolt (ywzj_vehicle): one muzzle of a weapon station, filled from JSON.
package org.zenmerio.vehicle.vehicle.pojo;

import net.minecraft.world.phys.Vec3;

public class Bolt {
    public Vec3 offset = Vec3.f_82478_;
    public float barrelLength;
    public float xRot;
    public float yRot;
}
