/*
 * Computes a conservative screen rectangle for a sphere in camera-relative coordinates. Invalid
 * input, or a sphere wholly behind the camera, gives null. A sphere near or across the near plane
 * gives the full screen from -1 to 1. Otherwise it projects the eight corners of the sphere's
 * bounding cube, divides by w, takes the extremes and clamps them to the screen. The class holds
 * no state.
 */
package org.zenmerio.rvp.weapon.visual;

import org.joml.Matrix4fc;
import org.joml.Vector4f;

/**
 * 压力波光学投影的纯数学边界工具，为后处理视觉效果建立一个保守的屏幕矩形。
 */
public final class RVP_PressureWaveGeometry {
    /**
     * A sphere whose nearest z lies above -0.05 in camera units gets the full screen.
     */
    private static final float NEAR_PLANE_CLEARANCE = 0.05F;

    private RVP_PressureWaveGeometry() {
    }

    public record Bounds(float left, float bottom, float right, float top) {
    }

    /**
     * 根据相机相对坐标中的球体位置计算屏幕边界。
     * 输入无效、球体完全位于相机后方或投影不在屏幕内时返回 null；球体接近或跨越近裁剪面时返回全屏。
     */
    public static Bounds screenBounds(Matrix4fc cameraWorldToScreen, float cameraRelativeX, float cameraRelativeY,
                                      float cameraRelativeZ, float radius) {
        if (!Float.isFinite(cameraRelativeX) || !Float.isFinite(cameraRelativeY)
                || !Float.isFinite(cameraRelativeZ) || !Float.isFinite(radius) || radius <= 0.0F) {
            return null;
        }
        // 相机空间的 -Z 是向前。整个包围盒位于相机之后时不投影，避免透视除法镜像到屏幕另一侧。
        if (cameraRelativeZ - radius >= 0.0F) {
            // With z 5 and radius 3, 5 - 3 = 2 is not negative, so even the nearest face of the
            // box lies behind the camera.
            return null;
        }
        // 球体最近处已接近或穿过近裁剪面时保守返回全屏。
        if (cameraRelativeZ + radius >= -NEAR_PLANE_CLEARANCE) {
            // With z -2 and radius 2 the nearest z is 0, which is at or past -0.05, so the result
            // is the full screen.
            return new Bounds(-1.0F, -1.0F, 1.0F, 1.0F);
        }

        // Infinite starting values let the first corner set all four edges.
        float left = Float.POSITIVE_INFINITY;
        float bottom = Float.POSITIVE_INFINITY;
        float right = Float.NEGATIVE_INFINITY;
        float top = Float.NEGATIVE_INFINITY;
        Vector4f corner = new Vector4f();
        // Bits 0, 1 and 2 of index pick the sign on x, y and z; index 5 gives +x, -y, +z.
        for (int index = 0; index < 8; index++) {
            // 用包围盒八个角点的投影估计球体的屏幕范围。
            corner.set(cameraRelativeX + ((index & 1) == 0 ? -radius : radius),
                    cameraRelativeY + ((index & 2) == 0 ? -radius : radius),
                    cameraRelativeZ + ((index & 4) == 0 ? -radius : radius),
                    1.0F)
                    .mul(cameraWorldToScreen);
            if (corner.w <= 0.00001F) {
                // 透视除法变号代表包围盒跨越近裁剪面。保守返回全屏，避免镜像矩形消失。
                return new Bounds(-1.0F, -1.0F, 1.0F, 1.0F);
            }
            float x = corner.x / corner.w;
            float y = corner.y / corner.w;
            left = Math.min(left, x);
            bottom = Math.min(bottom, y);
            right = Math.max(right, x);
            top = Math.max(top, y);
        }

        left = Math.max(-1.0F, left);
        bottom = Math.max(-1.0F, bottom);
        right = Math.min(1.0F, right);
        top = Math.min(1.0F, top);
        // A box wholly off one side collapses after clamping: left 1.2 and right 1.5 become 1.2
        // and 1.0, so the method returns null.
        if (left >= right || bottom >= top) {
            return null;
        }
        return new Bounds(left, bottom, right, top);
    }
}
