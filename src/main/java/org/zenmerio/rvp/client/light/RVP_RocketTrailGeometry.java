/*
 * Screen-space helpers for trail rendering. bounds projects the view-space box corners around each
 * end of a segment into a normalized-device-coordinate rectangle. budget uses a caller-supplied
 * projection to choose which segments fit a fixed total screen area. Segments that contain the
 * camera and those outside it compete under separate rules.
 */
package org.zenmerio.rvp.client.light;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.zenmerio.rvp.weapon.visual.RVP_PressureWaveGeometry;

final class RVP_RocketTrailGeometry {
    private RVP_RocketTrailGeometry() {
    }

    static RVP_PressureWaveGeometry.Bounds bounds(RVP_RocketTrailSegment trail, Matrix4f view, Matrix4f projection, Vec3 camera) {
        Vector3f start = position(trail.start(), view, camera), end = position(trail.end(), view, camera);
        // View space looks down negative z. If both end boxes lie wholly at z ≥ 0, the segment is
        // behind the camera and yields null.
        if (start.z - trail.startRadius() >= 0.0F && end.z - trail.endRadius() >= 0.0F) return null;
        // If either end box reaches within 0.05 of the eye plane, its corner projection is
        // unreliable, so the full screen (-1..1) is returned.
        if (start.z + trail.startRadius() >= -0.05F || end.z + trail.endRadius() >= -0.05F)
            return new RVP_PressureWaveGeometry.Bounds(-1.0F, -1.0F, 1.0F, 1.0F);
        float minX = Float.POSITIVE_INFINITY, minY = Float.POSITIVE_INFINITY;
        float maxX = Float.NEGATIVE_INFINITY, maxY = Float.NEGATIVE_INFINITY;
        Vector4f clip = new Vector4f();
        for (int segmentEnd = 0; segmentEnd < 2; segmentEnd++) {
            Vector3f c = segmentEnd == 0 ? start : end;
            float r = segmentEnd == 0 ? trail.startRadius() : trail.endRadius();
            for (int i = 0; i < 8; i++) {
                clip.set(c.x + ((i & 1) == 0 ? -r : r), c.y + ((i & 2) == 0 ? -r : r),
                        c.z + ((i & 4) == 0 ? -r : r), 1.0F).mul(projection);
                // A corner at or behind the eye likewise falls back to the full screen rather than
                // dividing by a tiny w.
                if (clip.w <= 0.00001F) return new RVP_PressureWaveGeometry.Bounds(-1.0F, -1.0F, 1.0F, 1.0F);
                minX = Math.min(minX, clip.x / clip.w); maxX = Math.max(maxX, clip.x / clip.w);
                minY = Math.min(minY, clip.y / clip.w); maxY = Math.max(maxY, clip.y / clip.w);
            }
        }
        minX = Math.max(-1.0F, minX); minY = Math.max(-1.0F, minY);
        maxX = Math.min(1.0F, maxX); maxY = Math.min(1.0F, maxY);
        // After clamping to the screen, an empty rectangle means the segment is off-screen.
        return minX < maxX && minY < maxY ? new RVP_PressureWaveGeometry.Bounds(minX, minY, maxX, maxY) : null;
    }

    static List<Projected> budget(List<RVP_RocketTrailSegment> segments, Vec3 camera,
                                  Function<RVP_RocketTrailSegment, RVP_PressureWaveGeometry.Bounds> project) {
        // Walks newest-first so recent segments claim budget first. Area is the NDC width times
        // height times 0.25, so the full 2×2 screen counts as 1.
        List<Projected> all = new ArrayList<>(); double totalOutside = 0.0D;
        for (int recent = segments.size() - 1; recent >= 0; recent--) {
            RVP_RocketTrailSegment trail = segments.get(recent);
            RVP_PressureWaveGeometry.Bounds bounds = project.apply(trail); if (bounds == null) continue;
            double area = (bounds.right() - bounds.left()) * (bounds.top() - bounds.bottom()) * 0.25D;
            if (!Double.isFinite(area) || area <= 0.0D) continue;
            all.add(new Projected(trail, bounds, area)); if (!trail.contains(camera)) totalOutside += area;
        }
        boolean[] keep = new boolean[all.size()];
        double remaining = 32.0D;
        // The total is 32 screens, and up to 24 of it is held back for segments not containing the
        // camera. For example, 30 such units outside leave 8 for interior segments in the first
        // pass.
        double reserve = Math.min(24.0D, totalOutside); double interiorBudget = remaining - reserve;
        for (int i = 0; i < all.size(); i++) {
            Projected item = all.get(i);
            if (item.segment().contains(camera) && item.area() <= interiorBudget + 1.0E-6D) {
                keep[i] = true; interiorBudget -= item.area(); remaining -= item.area();
            }
        }
        for (int i = 0; i < all.size(); i++) {
            Projected item = all.get(i);
            if (!item.segment().contains(camera) && item.area() <= remaining + 1.0E-6D) {
                keep[i] = true; remaining -= item.area();
            }
        }
        // A third pass lets interior segments skipped in pass one use whatever the outside pass
        // left unspent.
        for (int i = 0; i < all.size(); i++) {
            Projected item = all.get(i);
            if (!keep[i] && item.segment().contains(camera) && item.area() <= remaining + 1.0E-6D) {
                keep[i] = true; remaining -= item.area();
            }
        }
        List<Projected> result = new ArrayList<>();
        // Reversing the newest-first list restores the input order.
        for (int i = all.size() - 1; i >= 0; i--) if (keep[i]) result.add(all.get(i));
        return result;
    }

    private static Vector3f position(Vec3 point, Matrix4f view, Vec3 camera) {
        return view.transformPosition(new Vector3f((float) (point.f_82479_ - camera.f_82479_), (float) (point.f_82480_ - camera.f_82480_), (float) (point.f_82481_ - camera.f_82481_)));
    }

    record Projected(RVP_RocketTrailSegment segment, RVP_PressureWaveGeometry.Bounds bounds, double area) {}
}
