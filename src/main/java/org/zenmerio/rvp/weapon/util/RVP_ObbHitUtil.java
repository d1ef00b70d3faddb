/*
 * Finds which face of an entity's oriented boxes a segment strikes, and returns that face's
 * world-space normal. obbImpactNormal uses hitOBB to pick the box whose clip point lies nearest
 * the segment start. faceNormalAtHit then turns the hit into box-local coordinates, lets localFace
 * pick the closest face, and maps that face to the matching box axis, signed by the face's
 * direction. isTopFace reuses localFace after a tolerance check on the local Y coordinate.
 */
package org.zenmerio.rvp.weapon.util;

import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.zenmerio.vehicle.api.entity.OBBEntity;
import org.zenmerio.vehicle.vehicle.structure.OBB;

/**
 * OBB 命中面法线（世界空间）。
 *
 * <ul>
 *   <li>只算「最近命中」盒的面法线，不把多块叠层合成单一法线。</li>
 *   <li>若速度与面外法线点积 &gt; 0，视为异常贯穿面，法线取反朝向入射侧。</li>
 * </ul>
 */
public final class RVP_ObbHitUtil {

    private RVP_ObbHitUtil() {}

    /**
     * 段 {@code [start,end]} 与实体 OBB 最近命中处的命中面法线（世界空间）。
     *
     * @return 未命中任何 OBB 或实体无 OBB 时 null
     */
    public static Vec3 obbImpactNormal(Entity target, Vec3 start, Vec3 end, Vec3 velocity) {
        // A null return covers non-OBB entities, boxless entities and misses alike, so callers
        // must handle null.
        if (!(target instanceof OBBEntity obbEntity)) {
            return null;
        }
        List<OBB> obbs = obbEntity.getOBBs();
        if (obbs == null || obbs.isEmpty()) {
            return null;
        }
        HitOBB hit = hitOBB(obbs, start, end);
        if (hit == null) {
            return null;
        }
        return faceNormalAtHit(hit.obb(), hit.hitPos(), velocity);
    }

    /**
     * 在 {@link OBB#clip} 命中点局部坐标上取最近面外法线。
     */
    public static Vec3 faceNormalAtHit(OBB obb, Vec3 hitWorld, Vec3 incomingVelocityWorld) {
        // The same axes array feeds both worldToLocal and the axis pick, so the local coordinates
        // and the chosen normal share one basis.
        Vector3f[] axes = obb.getAxes();
        Vector3f local = obb.worldToLocal(hitWorld.m_252839_(), axes);
        Vector3f ext = obb.extents();
        Direction face = localFace(local, ext);
        Vector3f ax;
        switch (face.m_122434_()) {
            case X -> ax = axes[0];
            case Y -> ax = axes[1];
            case Z -> ax = axes[2];
            default -> throw new IncompatibleClassChangeError();
        }
        // The axis is scaled by the face's direction step, so a negative-side face such as WEST
        // yields the negated box X axis.
        Vec3 normal = new Vec3(ax).m_82490_((double)face.m_122421_().m_122540_());
        // A near-zero velocity skips the orientation check and leaves the plain outward face
        // normal.
        if (incomingVelocityWorld.m_82556_() > 1.0E-12) {
            double dot = incomingVelocityWorld.m_82526_(normal);
            // A positive dot means the motion runs along the normal. Example: normal (0,1,0) with
            // velocity (0,2,0) gives dot 2, so the normal becomes (0,-1,0), facing the incoming
            // side.
            if (dot > 0.0) {
                normal = normal.m_82490_(-1.0);
            }
        }
        return normal;
    }

    /**
     * 命中点是否在 OBB 的 +Y（上表面）面内（按局部坐标判定）。
     *
     * @param obb       目标 OBB
     * @param hitWorld  世界命中点
     */
    public static boolean isTopFace(OBB obb, Vec3 hitWorld) {
        Vector3f local = obb.worldToLocal(hitWorld.m_252839_(), obb.getAxes());
        Vector3f ext = obb.extents();
        // The tolerance grows with the float precision of the world coordinates, because the hit
        // goes through float vectors. Example: at x = 100000 the float step is 0.0078125, so epsY
        // becomes 0.015625 instead of 1e-4.
        float ulp = Math.max(Math.ulp((float)hitWorld.f_82479_), Math.max(Math.ulp((float)hitWorld.f_82480_), Math.ulp((float)hitWorld.f_82481_)));
        float epsY = Math.max(1.0E-4F, 2.0F * ulp);
        // The local Y must sit near +ext.y, which rules out the bottom face before localFace runs.
        if (Math.abs(local.y - ext.y) > epsY) {
            return false;
        }
        // Y must also be the nearest face. At an edge where the X distance is equal or smaller,
        // the X face wins and this returns false.
        return localFace(local, ext) == Direction.UP;
    }

    /**
     * 局部坐标离哪个面最近，就返回该面方向。
     */
    private static Direction localFace(Vector3f local, Vector3f ext) {
        // Each value is the gap between |coordinate| and its half-extent, and the smallest gap
        // picks the face. Ties resolve in the order X, then Y, then Z. Example: local (0.9, 0.2,
        // 0.1) with extents (1,1,1) gives gaps 0.1, 0.8 and 0.9, so the result is EAST.
        float dx = Math.abs(Math.abs(local.x) - ext.x);
        float dy = Math.abs(Math.abs(local.y) - ext.y);
        float dz = Math.abs(Math.abs(local.z) - ext.z);
        if (dx <= dy && dx <= dz) {
            // A coordinate of exactly zero counts as the positive side.
            return local.x >= 0.0F ? Direction.EAST : Direction.WEST;
        }
        if (dy <= dz) {
            return local.y >= 0.0F ? Direction.UP : Direction.DOWN;
        }
        return local.z >= 0.0F ? Direction.SOUTH : Direction.NORTH;
    }

    private record HitOBB(OBB obb, Vec3 hitPos, double distance) {
    }

    /**
     * 段与 {@code obbs} 求交中，取沿段最靠近起点的命中（多 OBB 叠装时）。
     */
    private static HitOBB hitOBB(List<OBB> obbs, Vec3 start, Vec3 end) {
        double nearest = Double.MAX_VALUE;
        Vec3 nearestHitPos = null;
        OBB nearestObb = null;
        Vector3f a = start.m_252839_();
        Vector3f b = end.m_252839_();
        for (OBB obb : obbs) {
            Vector3f hit = obb.clip(a, b).orElse(null);
            if (hit == null) {
                continue;
            }
            Vec3 hitPos = new Vec3(hit);
            double d = hitPos.m_82554_(start);
            // Strict comparison means that on equal distances the box earlier in the list is kept.
            if (d < nearest) {
                nearest = d;
                nearestHitPos = hitPos;
                nearestObb = obb;
            }
        }
        if (nearestObb == null) {
            return null;
        }
        return new HitOBB(nearestObb, nearestHitPos, nearest);
    }
}
