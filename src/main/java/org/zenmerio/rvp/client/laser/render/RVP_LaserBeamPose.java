/*
 * Sets a pose stack so that a +Z-facing model spans from start to end. It translates to start,
 * rotates +Z onto the beam direction, moves forward half the length, then scales by width, width
 * and length.
 */
package org.zenmerio.rvp.client.laser.render;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class RVP_LaserBeamPose {
    private static final Vector3f MODEL_FORWARD = new Vector3f(0.0F, 0.0F, 1.0F);

    private RVP_LaserBeamPose() {
    }

    public static void applyBeamTransform(PoseStack poseStack, Vec3 start, Vec3 end, float width) {
        Vec3 delta = end.m_82546_(start);
        double length = delta.m_82553_();
        // A near-zero length leaves the pose untouched.
        if (length < 1.0E-4D) {
            return;
        }
        Vector3f target = new Vector3f((float) (delta.f_82479_ / length), (float) (delta.f_82480_ / length), (float) (delta.f_82481_ / length));
        poseStack.m_85837_(start.f_82479_, start.f_82480_, start.f_82481_);
        Quaternionf align = new Quaternionf().rotationTo(MODEL_FORWARD, target);
        poseStack.m_252781_(align);
        poseStack.m_85837_(0.0D, 0.0D, length * 0.5D);
        poseStack.m_85841_(width, width, (float) length);
    }
}
