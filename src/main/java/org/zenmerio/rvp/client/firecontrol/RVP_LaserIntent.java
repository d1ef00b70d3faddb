/*
 * Keeps the last two samples of a weapon's actual and clamped desired barrel directions in static
 * state and turns their difference into a screen point. sample runs per tick and clears the
 * history when the rangefinder mode is off. screenPosition blends the two samples by partial tick
 * and projectError maps the error, falling back to screen centre for any station other than the
 * sampled one.
 */
package org.zenmerio.rvp.client.firecontrol;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.zenmerio.vehicle.util.VectorUtil;
import org.zenmerio.vehicle.vehicle.part.WeaponUnit;

/**
 * Screen position showing the difference between the barrel's actual and desired direction.
 */
public final class RVP_LaserIntent {
    private static Directions previous;
    private static Directions current;

    private RVP_LaserIntent() {
    }

    public static void sample(@Nullable WeaponUnit station) {
        if (!RVP_LaserRangefinderClient.usesMode(station)) {
            current = previous = null;
            return;
        }
        Vec2 desiredWorld = RVP_LaserRangefinderClient.limits(station)
            .clamp(new Vec2(station.getXAimRot(), station.getYAimRot()));
        Directions next = new Directions(
            station,
            station.worldVec(desiredWorld.f_82470_ + station.xBarrelSelfRot,
                desiredWorld.f_82471_ + station.yBarrelSelfRot),
            station.worldVec(station.getXRot() + station.xBarrelSelfRot,
                station.getYRot() + station.yBarrelSelfRot)
        );
        // After a station change previous equals next, so the blend never mixes two weapons.
        previous = current != null && current.station == station ? current : next;
        current = next;
    }

    public static Vec3 screenPosition(WeaponUnit station, float partialTick) {
        Window window = Minecraft.m_91087_().m_91268_();
        int width = window.m_85445_();
        int height = window.m_85446_();
        if (current == null || current.station != station) {
            return new Vec3(width * 0.5, height * 0.5, 1.0);
        }
        // Clamped so an out-of-range partial tick cannot extrapolate past either sample.
        float alpha = Mth.m_14036_(partialTick, 0.0F, 1.0F);
        return projectError(
            previous.desired.m_165921_(current.desired, alpha),
            previous.actual.m_165921_(current.actual, alpha),
            VectorUtil.modelViewMatrix,
            VectorUtil.projectionMatrix,
            width,
            height
        );
    }

    static Vec3 projectError(Vec3 desired, Vec3 actual, Matrix4f view,
                             Matrix4f projection, int width, int height) {
        // Near-equal or zero-length directions carry no usable error, so the mark stays centred.
        if (actual.m_82557_(desired) < 1.0E-12
            || actual.m_82556_() < 1.0E-12
            || desired.m_82556_() < 1.0E-12) {
            return new Vec3(width * 0.5, height * 0.5, 1.0);
        }
        Vector3f actualView = view.transformDirection(actual.m_252839_()).normalize();
        Vector3f desiredView = view.transformDirection(desired.m_252839_()).normalize();
        // Turning the view-space forward axis by the actual-to-desired rotation places the desired
        // direction as if the barrel pointed straight ahead.
        Quaternionf correction = new Quaternionf().rotationTo(actualView, desiredView);
        Vector3f displayed = correction.transform(new Vector3f(0.0F, 0.0F, -1.0F));
        double forward = -displayed.z;
        // An error of about 90 degrees or more leaves nothing in front, so depth -1 is returned
        // instead of dividing by a near-zero value.
        if (forward <= 0.00001) {
            return new Vec3(0.0, 0.0, -1.0);
        }
        double ndcX = displayed.x / forward;
        double ndcY = displayed.y / forward;
        // For example, width 800, m00 1.5 and ndcX 0.2 give x = 400 × 1.3 = 520; y is subtracted
        // because screen y grows downward.
        return new Vec3(
            width * 0.5 * (1.0 + projection.m00() * ndcX),
            height * 0.5 * (1.0 - projection.m11() * ndcY),
            forward
        );
    }

    private record Directions(WeaponUnit station, Vec3 desired, Vec3 actual) {
    }
}
