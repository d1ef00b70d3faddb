// Stand-in for the vehicle mod's AimContext (ywzj_vehicle): muzzle origin, aim point and aim angles of one shot.
package org.zenmerio.vehicle.vehicle.pojo;

import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

public class AimContext {
    public Vec3 from;
    public Vec3 position;
    public Vec2 direction;
}
