// Stand-in for the vehicle mod's PoseBlenders (ywzj_vehicle): the blender that lays an animated pose over a base pose.
package org.zenmerio.vehicle.client.render.animation.util;

import com.maydaymemory.mae.basic.Pose;

public class PoseBlenders {
    /** Plain: the animated pose replaces the base pose. */
    public static final Blender BLENDER = (base, layer) -> layer == null ? base : layer;

    @FunctionalInterface
    public interface Blender {
        Pose blend(Pose base, Pose layer);
    }
}
