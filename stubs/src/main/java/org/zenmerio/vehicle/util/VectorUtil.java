// Stand-in for the vehicle mod's VectorUtil (ywzj_vehicle): angle/vector conversions, ray hits and screen projection.
package org.zenmerio.vehicle.util;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector4f;

public class VectorUtil {
    /** Field of view of the last rendered frame, in degrees. */
    public static double fov = 70.0D;
    /** Matrices of the last rendered frame. */
    public static Matrix4f modelViewMatrix = new Matrix4f();
    public static Matrix4f projectionMatrix = new Matrix4f();

    /** Pitch and yaw in degrees (Minecraft convention) of a direction. */
    public static Vec2 vecToRot(Vec3 v) {
        double horizontal = Math.sqrt(v.f_82479_ * v.f_82479_ + v.f_82481_ * v.f_82481_);
        float pitch = (float) Math.toDegrees(Math.atan2(-v.f_82480_, horizontal));
        float yaw = (float) Math.toDegrees(Math.atan2(-v.f_82479_, v.f_82481_));
        return new Vec2(pitch, yaw);
    }

    /** Unit direction for pitch and yaw in degrees. */
    public static Vec3 rotToVec(float pitch, float yaw) {
        return Vec3.m_82498_(pitch, yaw);
    }

    /** Angle between two vectors, in radians. */
    public static double angleBetween(Vec3 a, Vec3 b) {
        double la = a.m_82553_(), lb = b.m_82553_();
        if (la == 0.0D || lb == 0.0D) return 0.0D;
        return Math.acos(Math.max(-1.0D, Math.min(1.0D, a.m_82526_(b) / (la * lb))));
    }

    /** Nearest entity (other than the source and its passengers' vehicle) whose box the segment crosses. */
    public static EntityHitResult hitEntity(Entity source, Vec3 from, Vec3 to) {
        if (source == null || source.m_9236_() == null) return null;
        EntityHitResult best = null;
        double bestDistance = Double.MAX_VALUE;
        AABB area = new AABB(from, to).m_82400_(1.0D);
        for (Entity entity : source.m_9236_().m_6249_(source, area, e -> e != source && e.m_20202_() != source)) {
            var hit = entity.m_20191_().m_82371_(from, to);
            if (hit.isPresent()) {
                double distance = from.m_82557_(hit.get());
                if (distance < bestDistance) {
                    bestDistance = distance;
                    best = new EntityHitResult(entity, hit.get());
                }
            }
        }
        return best;
    }

    /** First block or entity hit along the segment; the segment's end when nothing is hit. */
    public static Vec3 hitPosition(Entity source, Vec3 from, Vec3 to) {
        Vec3 end = to;
        if (source != null && source.m_9236_() != null) {
            BlockHitResult block = source.m_9236_().m_45547_(
                    new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, source));
            if (block != null && block.m_6662_() != HitResult.Type.MISS) end = block.m_82450_();
        }
        EntityHitResult entity = hitEntity(source, from, end);
        return entity == null ? end : entity.m_82450_();
    }

    /** GUI-scaled screen position (x, y) and depth (z) of a world point; null when behind the camera. */
    public static Vec3 worldToScreen(Vec3 world) {
        if (world == null) return null;
        Minecraft mc = Minecraft.m_91087_();
        Vec3 camera = mc.f_91063_.m_109153_().m_90583_();
        Vector4f clip = new Vector4f((float) (world.f_82479_ - camera.f_82479_), (float) (world.f_82480_ - camera.f_82480_),
                (float) (world.f_82481_ - camera.f_82481_), 1.0F);
        modelViewMatrix.transform(clip);
        projectionMatrix.transform(clip);
        if (clip.w <= 0.0F) return null;
        float x = clip.x / clip.w, y = clip.y / clip.w, z = clip.z / clip.w;
        double width = mc.m_91268_().m_85445_(), height = mc.m_91268_().m_85446_();
        return new Vec3((x + 1.0F) * 0.5F * width, (1.0F - y) * 0.5F * height, z);
    }
}
