/*
 * Records a short rolling history of a hit vehicle and the projectile that struck it, replays it
 * at fractional ticks, and carries it over a FriendlyByteBuf as a Clip. Window keeps per-tick
 * samples trimmed to a HISTORY_TICKS span. sample and projectileAt expect their lists in ascending
 * tick order. write and read must mirror each other field for field, and read bounds every count
 * through count. Frame and Clip copy their collections on construction, so stored data cannot
 * change afterwards.
 */
package org.zenmerio.rvp.replay;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.zenmerio.rvp.vehicle.BoneModuleType;

/** 击中回放共享的有界历史、采样和编码规则。 */
public final class RVP_HitReplay {
    /**
     * Sets the Window span and the largest frame or point count read accepts, which is 21.
     */
    public static final int HISTORY_TICKS = 20;
    /**
     * Caps the part, damaged and detached counts per frame; inactive bone entries may reach four
     * times this, 1024.
     */
    public static final int MAX_PARTS = 256;

    private RVP_HitReplay() {
    }

    /**
     * toggle travels as one byte, so only its low 8 bits survive a round trip: 200 comes back as
     * -56.
     */
    public record Part(int index, float pitch, float yaw, int toggle) {
    }

    public record Frame(long tick, Vec3 position, Vec3 velocity, float pitch, float yaw, float roll, float health,
                        boolean destroyed, List<Part> parts, Map<Integer, Float> damagedParts,
                        Set<Integer> detached, Map<String, Set<BoneModuleType>> inactive) {
        /**
         * The copyOf calls reject null collections, elements, keys and values, and each inner bone
         * set is copied too, so no caller-held set stays reachable.
         */
        public Frame {
            parts = List.copyOf(parts);
            damagedParts = Map.copyOf(damagedParts);
            detached = Set.copyOf(detached);
            Map<String, Set<BoneModuleType>> copy = new HashMap<>();
            inactive.forEach((bone, types) -> copy.put(bone, Set.copyOf(types)));
            inactive = Map.copyOf(copy);
        }
    }

    public record Point(long tick, Vec3 position) {
    }

    public record Anchor(int part, int cube, Vec3 point, Vec3 incoming) {
    }

    public record Clip(UUID target, ResourceLocation entityType, ResourceLocation vehicleId,
                       ResourceLocation displayId, long impactTick, boolean reset,
                       List<Frame> frames, List<Point> projectile, Anchor anchor) {
        public Clip {
            frames = List.copyOf(frames);
            projectile = List.copyOf(projectile);
        }
    }

    /** 只保留最近 HISTORY_TICKS + 1 个 tick 内的样本。 */
    public static final class Window<T> {
        /**
         * Keyed by tick; a second put at the same tick replaces the earlier sample.
         */
        private final NavigableMap<Long, T> samples = new TreeMap<>();

        public void put(long tick, T value) {
            // Late samples are dropped: with a last key of 100, tick 79 is refused while tick 80
            // is kept.
            if (!samples.isEmpty() && tick < samples.lastKey() - HISTORY_TICKS) {
                return;
            }
            samples.put(tick, value);
            // Trims everything below lastKey minus 20; if the last key is 105, ticks 85 through
            // 105 remain, which is 21 ticks.
            samples.headMap(samples.lastKey() - HISTORY_TICKS, false).clear();
        }

        public List<T> after(long tick) {
            // Returns samples strictly after the tick, in ascending order.
            return List.copyOf(samples.tailMap(tick, false).values());
        }

        public List<T> all() {
            return List.copyOf(samples.values());
        }
    }

    /** 按 [-180, 180) 度内的最短角差插值，避免 wrap 边界产生“倒带”。 */
    public static float angle(float a, float b, double t) {
        // The result may differ from b by a multiple of 360: with a=170, b=-170 and t=0.5 it
        // yields 180, not 0.
        return a + Mth.m_14177_(b - a) * (float) t;
    }

    /**
     * 插值位置、速度和角度；血量与离散状态取前一帧的值。
     */
    public static Frame sample(List<Frame> frames, double tick) {
        if (frames.isEmpty()) return null;
        Frame a = frames.get(0);
        // Ticks at or before the first frame clamp to that frame.
        if (tick <= a.tick()) return a;
        for (int i = 1; i < frames.size(); i++) {
            Frame b = frames.get(i);
            if (tick < b.tick()) {
                // a is the last frame at or before the tick; with frames at 10 and 12, tick 11.5
                // gives t = 1.5 / 2 = 0.75.
                double t = (tick - a.tick()) / (double) (b.tick() - a.tick());
                List<Part> parts = new ArrayList<>(a.parts().size());
                for (int p = 0; p < a.parts().size(); p++) {
                    Part old = a.parts().get(p);
                    // Parts pair up by position and matching index; on a mismatch, or when b has
                    // fewer parts, the part keeps a's angles.
                    Part next = p < b.parts().size() && b.parts().get(p).index() == old.index()
                            ? b.parts().get(p) : old;
                    parts.add(new Part(old.index(), angle(old.pitch(), next.pitch(), t),
                            angle(old.yaw(), next.yaw(), t), old.toggle()));
                }
                // The result keeps a's integer tick, and health, destroyed, toggles, damage,
                // detached and inactive all come from a.
                return new Frame(a.tick(), a.position().m_165921_(b.position(), t),
                        a.velocity().m_165921_(b.velocity(), t), angle(a.pitch(), b.pitch(), t),
                        angle(a.yaw(), b.yaw(), t), angle(a.roll(), b.roll(), t), a.health(),
                        a.destroyed(), parts, a.damagedParts(), a.detached(), a.inactive());
            }
            a = b;
        }
        // Past the last frame, the last frame comes back unchanged.
        return a;
    }

    public static Vec3 projectileAt(List<Point> points, double tick) {
        // Unlike sample, a tick before the first point yields null instead of clamping.
        if (points.isEmpty() || tick < points.get(0).tick()) return null;
        Point a = points.get(0);
        for (int i = 1; i < points.size(); i++) {
            Point b = points.get(i);
            if (tick <= b.tick()) {
                // 采样之间有间隔时不插值，只在恰好落在采样点上时返回位置。
                if (b.tick() - a.tick() > 1L) {
                    return tick == b.tick() ? b.position() : null;
                }
                // With a point at 5 and one at 6, tick 5.25 passes 0.25 to m_165921_; the max
                // keeps the divisor at 1 when two points share a tick.
                return a.position().m_165921_(b.position(),
                        (tick - a.tick()) / Math.max(1L, b.tick() - a.tick()));
            }
            a = b;
        }
        // After the final point, its position is held.
        return a.position();
    }

    /**
     * 骨骼停用状态只在与上一帧不同时写出。
     */
    public static void write(FriendlyByteBuf buf, Clip clip) {
        // A leading flag marks presence, so a null clip costs one boolean and read returns null
        // for it.
        buf.writeBoolean(clip != null);
        if (clip == null) return;
        buf.m_130077_(clip.target());
        buf.m_130085_(clip.entityType());
        buf.m_130085_(clip.vehicleId());
        buf.m_130085_(clip.displayId());
        buf.writeLong(clip.impactTick());
        buf.writeBoolean(clip.reset());
        // read refuses more than HISTORY_TICKS + 1 frames, so longer lists written here cannot be
        // read back.
        buf.m_130130_(clip.frames().size());
        Map<String, Set<BoneModuleType>> previous = null;
        for (Frame f : clip.frames()) {
            buf.writeLong(f.tick());
            writeVec(buf, f.position());
            // Velocity goes through m_252839_ and m_269582_ while position is written as three
            // doubles; read must rebuild each the same way.
            buf.m_269582_(f.velocity().m_252839_());
            buf.writeFloat(f.pitch());
            buf.writeFloat(f.yaw());
            buf.writeFloat(f.roll());
            buf.writeFloat(f.health());
            buf.writeBoolean(f.destroyed());
            buf.m_130130_(f.parts().size());
            for (Part p : f.parts()) {
                buf.m_130130_(p.index());
                buf.writeFloat(p.pitch());
                buf.writeFloat(p.yaw());
                buf.writeByte(p.toggle());
            }
            buf.m_130130_(f.damagedParts().size());
            f.damagedParts().forEach((index, health) -> {
                buf.m_130130_(index);
                buf.writeFloat(health);
            });
            buf.m_130130_(f.detached().size());
            f.detached().forEach(buf::m_130130_);
            // previous starts null and equals(null) is false, so the first frame always writes its
            // inactive map, and later frames repeat it only on change.
            boolean changed = !f.inactive().equals(previous);
            buf.writeBoolean(changed);
            if (changed) {
                buf.m_130130_(f.inactive().size());
                f.inactive().forEach((bone, types) -> {
                    // Bone names are limited to 128 characters on both sides.
                    buf.m_130072_(bone, 128);
                    int mask = 0;
                    // One bit per ordinal, so ordinals 0 and 2 give mask 5; Java masks int shift
                    // distances to 0..31, so enum order is part of the encoding.
                    for (BoneModuleType type : types) mask |= 1 << type.ordinal();
                    buf.m_130130_(mask);
                });
                previous = f.inactive();
            }
        }
        buf.m_130130_(clip.projectile().size());
        for (Point point : clip.projectile()) {
            buf.writeLong(point.tick());
            writeVec(buf, point.position());
        }
        Anchor anchor = clip.anchor();
        // The anchor is dereferenced unconditionally, so every written clip needs one.
        buf.writeInt(anchor.part());
        buf.writeInt(anchor.cube());
        buf.m_269582_(anchor.point().m_252839_());
        buf.m_269582_(anchor.incoming().m_252839_());
    }

    public static Clip read(FriendlyByteBuf buf) {
        if (!buf.readBoolean()) return null;
        UUID target = buf.m_130259_();
        ResourceLocation type = buf.m_130281_();
        ResourceLocation vehicle = buf.m_130281_();
        ResourceLocation display = buf.m_130281_();
        long impact = buf.readLong();
        boolean reset = buf.readBoolean();
        int count = count(buf, HISTORY_TICKS + 1);
        List<Frame> frames = new ArrayList<>(count);
        // Carries the inactive map from frame to frame; frames whose flag is false reuse the last
        // decoded map, starting from empty.
        Map<String, Set<BoneModuleType>> inactive = Map.of();
        for (int i = 0; i < count; i++) {
            long tick = buf.readLong();
            Vec3 pos = readVec(buf);
            Vec3 velocity = new Vec3(buf.m_269394_());
            float pitch = buf.readFloat();
            float yaw = buf.readFloat();
            float roll = buf.readFloat();
            float health = buf.readFloat();
            boolean destroyed = buf.readBoolean();
            int n = count(buf, MAX_PARTS);
            List<Part> parts = new ArrayList<>(n);
            for (int p = 0; p < n; p++) {
                // Java evaluates arguments left to right, which keeps index, pitch, yaw and toggle
                // in written order.
                parts.add(new Part(buf.m_130242_(), buf.readFloat(), buf.readFloat(), buf.readByte()));
            }
            n = count(buf, MAX_PARTS);
            Map<Integer, Float> damaged = new HashMap<>();
            // Left-to-right evaluation reads the index before its health value.
            for (int p = 0; p < n; p++) damaged.put(buf.m_130242_(), buf.readFloat());
            n = count(buf, MAX_PARTS);
            Set<Integer> detached = new HashSet<>();
            for (int p = 0; p < n; p++) detached.add(buf.m_130242_());
            if (buf.readBoolean()) {
                inactive = new HashMap<>();
                n = count(buf, MAX_PARTS * 4);
                for (int p = 0; p < n; p++) {
                    String bone = buf.m_130136_(128);
                    int mask = buf.m_130242_();
                    Set<BoneModuleType> types = EnumSet.noneOf(BoneModuleType.class);
                    // Only bits matching existing constants are decoded, and any other set bits
                    // are ignored.
                    for (BoneModuleType t : BoneModuleType.values()) {
                        if ((mask & (1 << t.ordinal())) != 0) types.add(t);
                    }
                    inactive.put(bone, types);
                }
            }
            frames.add(new Frame(tick, pos, velocity, pitch, yaw, roll, health, destroyed,
                    parts, damaged, detached, inactive));
        }
        int n = count(buf, HISTORY_TICKS + 1);
        List<Point> points = new ArrayList<>(n);
        for (int i = 0; i < n; i++) points.add(new Point(buf.readLong(), readVec(buf)));
        // The two ints come out as part then cube, by left-to-right evaluation.
        Anchor anchor = new Anchor(buf.readInt(), buf.readInt(),
                new Vec3(buf.m_269394_()), new Vec3(buf.m_269394_()));
        return new Clip(target, type, vehicle, display, impact, reset, frames, points, anchor);
    }

    private static int count(FriendlyByteBuf buf, int max) {
        // Negative or oversized counts abort the whole read with an exception instead of
        // allocating.
        int n = buf.m_130242_();
        if (n < 0 || n > max) throw new IllegalArgumentException("回放条目数量越界: " + n);
        return n;
    }

    private static void writeVec(FriendlyByteBuf buf, Vec3 vec) {
        // Full double precision per axis, read back in the same x, y, z order by readVec.
        buf.writeDouble(vec.f_82479_);
        buf.writeDouble(vec.f_82480_);
        buf.writeDouble(vec.f_82481_);
    }

    private static Vec3 readVec(FriendlyByteBuf buf) {
        return new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
    }
}
