/*
 * Converts sight and camera orientations between quaternions and pitch, yaw and roll in degrees,
 * with forward along +Z. rotation and direction build and read orientations, followDirection and
 * turnInView re-aim them, and localAngles, cameraAngles and pointCamera recover angles. Where a
 * reference or previous frame is given, the equivalent angle set closest to it is chosen and
 * unwrapped to within 180 degrees of it, so angles stay continuous.
 */
package org.zenmerio.rvp.vehicle;

import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Quaternionf;
import org.joml.Vector3d;
import org.joml.Vector3f;

public final class RVP_OpticalSightMath {
    /**
     * Horizontal length at or below which forward counts as vertical, so yaw is not computed from
     * it.
     */
    private static final double POLE_EPSILON = 1.0E-6;

    private RVP_OpticalSightMath() {
    }

    public static Quaterniond turnInView(Quaterniondc view, Vec3 direction, double yawDelta, double pitchDelta) {
        // rotateY and rotateX post-multiply, so the deltas turn about the view's own axes.
        return followDirection(view, direction)
            .rotateY(Math.toRadians(-yawDelta))
            .rotateX(Math.toRadians(pitchDelta))
            .normalize();
    }

    public static Quaterniond followDirection(Quaterniondc view, Vec3 direction) {
        if (direction.m_82556_() < 1.0E-16D) {
            return new Quaterniond(view);
        }
        Vector3d currentDirection = new Quaterniond(view).transform(new Vector3d(0.0D, 0.0D, 1.0D));
        Vec3 targetDirection = direction.m_82541_();
        // The shortest-arc rotation from the current forward to the target forward is multiplied
        // on the left, so it acts in world space after view.
        return new Quaterniond()
            .rotationTo(
                currentDirection.x, currentDirection.y, currentDirection.z,
                targetDirection.f_82479_, targetDirection.f_82480_, targetDirection.f_82481_
            )
            .mul(view)
            .normalize();
    }

    public static Vec3 direction(Quaterniondc rotation) {
        Vector3d direction = new Quaterniond(rotation).transform(new Vector3d(0.0D, 0.0D, 1.0D));
        return new Vec3(direction.x, direction.y, direction.z);
    }

    public static Quaterniond rotation(double pitch, double yaw, double roll) {
        // With this order, rotation(30, 90, 0) sends +Z to about (-0.866, -0.5, 0).
        return new Quaterniond()
            .rotateY(Math.toRadians(-yaw))
            .rotateX(Math.toRadians(pitch))
            .rotateZ(Math.toRadians(roll));
    }

    public static Vec2 localAngles(Vec3 direction, float referencePitch, float referenceYaw, float minPitch, float maxPitch, float minYaw, float maxYaw) {
        double horizontal = Math.hypot(direction.f_82479_, direction.f_82481_);
        double pitch = Math.toDegrees(Math.atan2(-direction.f_82480_, horizontal));
        // Near the pole the horizontal part is too small to give a heading.
        double yaw = horizontal <= POLE_EPSILON * direction.m_82553_()
            ? referenceYaw
            : Math.toDegrees(Math.atan2(-direction.f_82479_, direction.f_82481_));

        // (pitch, yaw) and (180 - pitch, yaw + 180) give the same direction. With reference (80,
        // 0) and a direction at pitch 85, yaw 180, the primary is (85, -180) at cost 32425 and the
        // alternate is (95, 0) at 225, so the alternate wins.
        double pitchAlternate = referencePitch + wrap(180.0D - pitch - referencePitch);
        double yawAlternate = referenceYaw + wrap(yaw + 180.0D - referenceYaw);
        pitch = referencePitch + wrap(pitch - referencePitch);
        yaw = referenceYaw + wrap(yaw - referenceYaw);

        double primaryCost = branchScore(pitch, yaw, referencePitch, referenceYaw);
        double alternateCost = branchScore(pitchAlternate, yawAlternate, referencePitch, referenceYaw);
        boolean usePrimary = primaryCost <= alternateCost;
        // On a near tie the candidate closer to the limits wins, and the primary wins on equality.
        if (Math.abs(primaryCost - alternateCost) <= 1.0E-8D) {
            usePrimary = outsideDistance(pitch, yaw, minPitch, maxPitch, minYaw, maxYaw)
                <= outsideDistance(pitchAlternate, yawAlternate, minPitch, maxPitch, minYaw, maxYaw);
        }
        return usePrimary
            ? new Vec2((float) pitch, (float) yaw)
            : new Vec2((float) pitchAlternate, (float) yawAlternate);
    }

    private static double branchScore(double pitch, double yaw, double referencePitch, double referenceYaw) {
        double dp = pitch - referencePitch;
        double dy = yaw - referenceYaw;
        return dp * dp + dy * dy;
    }

    private static double outsideDistance(double pitch, double yaw, double minPitch, double maxPitch, double minYaw, double maxYaw) {
        // Per axis, the distance below min or above max, zero inside the range.
        double dp = Math.max(minPitch - pitch, Math.max(0.0D, pitch - maxPitch));
        double dy = Math.max(minYaw - yaw, Math.max(0.0D, yaw - maxYaw));
        return dp * dp + dy * dy;
    }

    public static Angles cameraAngles(Quaternionf rotation, @Nullable Angles previous) {
        Vector3f forward = rotation.transform(new Vector3f(0.0F, 0.0F, 1.0F));
        double horizontal = Math.hypot(forward.x, forward.z);
        double pitch = Math.toDegrees(Math.atan2(-forward.y, horizontal));

        double yaw;
        if (horizontal <= POLE_EPSILON) {
            Vector3f right = rotation.transform(new Vector3f(1.0F, 0.0F, 0.0F));
            // At the pole, yaw comes from the previous frame or, without one, from an angle of the
            // rotated +X axis.
            yaw = previous == null ? Math.toDegrees(Math.atan2(right.z, right.x)) : previous.yaw;
        } else {
            yaw = Math.toDegrees(Math.atan2(-forward.x, forward.z));
        }

        double roll = roll(rotation, (float) pitch, (float) yaw);
        if (previous != null) {
            double best = cameraScore(pitch, yaw, roll, previous);

            double candidatePitch = 180.0D - pitch;
            double candidateYaw = yaw + 180.0D;
            double candidateRoll = roll + 180.0D;
            double candidate = cameraScore(candidatePitch, candidateYaw, candidateRoll, previous);
            // The flipped set also turns roll by 180; scores use wrapped differences.
            if (candidate < best) {
                pitch = candidatePitch;
                yaw = candidateYaw;
                roll = candidateRoll;
            }

            // Previous yaw 350 and a new yaw of -5 give 355 rather than -5.
            pitch = previous.pitch + wrap(pitch - previous.pitch);
            yaw = previous.yaw + wrap(yaw - previous.yaw);
            roll = previous.roll + wrap(roll - previous.roll);
        }

        return new Angles((float) pitch, (float) yaw, (float) roll);
    }

    public static float roll(Quaternionf rotation, float pitch, float yaw) {
        Vector3f right = rotation.transform(new Vector3f(1.0F, 0.0F, 0.0F));
        double sinYaw = Math.sin(Math.toRadians(yaw));
        double cosYaw = Math.cos(Math.toRadians(yaw));
        double sinPitch = Math.sin(Math.toRadians(pitch));
        double cosPitch = Math.cos(Math.toRadians(pitch));

        // Expresses the rotated +X axis in the frame of the given pitch and yaw; for rotation(p,
        // y, 0) this yields 0, and for rotation(0, 0, r) it yields r when r is in (-180, 180].
        double localXInRadar = right.x * cosYaw + right.z * sinYaw;
        double localZInRadar = -right.x * sinYaw * sinPitch + right.y * cosPitch + right.z * cosYaw * sinPitch;
        return (float) Math.toDegrees(Math.atan2(localZInRadar, localXInRadar));
    }

    /**
     * 将相机转向给定方向，角度取最接近上一帧的值，横滚角保持不变。
     */
    public static Angles pointCamera(Vec3 direction, Angles previous) {
        Vec2 angles = localAngles(direction, previous.pitch, previous.yaw, -180.0F, 180.0F, -180.0F, 180.0F);
        return new Angles(
            (float) (previous.pitch + wrap(angles.f_82470_ - previous.pitch)),
            (float) (previous.yaw + wrap(angles.f_82471_ - previous.yaw)),
            previous.roll
        );
    }

    private static double cameraScore(double pitch, double yaw, double roll, Angles previous) {
        double dp = wrap(pitch - previous.pitch);
        double dy = wrap(yaw - previous.yaw);
        double dr = wrap(roll - previous.roll);
        return dp * dp + dy * dy + dr * dr;
    }

    private static double wrap(double angle) {
        // Maps into [-180, 180): wrap(190) is -170 and wrap(180) is -180.
        return angle - Math.floor((angle + 180.0D) / 360.0D) * 360.0D;
    }

    /**
     * Degrees; values from cameraAngles and pointCamera may lie outside ±180 after unwrapping.
     */
    public record Angles(float pitch, float yaw, float roll) {}
}
