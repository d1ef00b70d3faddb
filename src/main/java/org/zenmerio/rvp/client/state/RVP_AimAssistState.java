/*
 * Plain mutable holder of a direction, a distance, a tick number and an initialization flag.
 */
package org.zenmerio.rvp.client.state;

import net.minecraft.world.phys.Vec3;

public class RVP_AimAssistState {

    public Vec3 currDir = Vec3.f_82478_;
    public double currDistance;
    public int lastTick;
    public boolean initialized;
}
