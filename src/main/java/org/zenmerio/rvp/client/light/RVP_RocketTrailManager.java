/*
 * Stores per-entity trail history as segments between sampled nodes and turns it into renderable
 * RVP_RocketTrailSegment values. Callers run beginWorld each tick; it resets on a world change or
 * on time going backwards, and prunes expired segments. Flight samples then go to append and
 * impact puffs to addWash. collect samples all stored segments at a fractional render time, merges
 * distant collinear runs and interleaves sources into a capped, back-to-front list. One shared
 * instance is keyed by entity id and capped at 128 sources, 1024 segments per source and 16384
 * overall.
 */
package org.zenmerio.rvp.client.light;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.world.phys.Vec3;

public final class RVP_RocketTrailManager {
    /**
     * hold and fade are in ticks; spacing is the target bridge segment length, and maxGap is the
     * largest tick gap that still joins to the previous head.
     */
    public record Profile(float scale, float density, int hold, int fade, float alphaHoldRatio,
                          float grey, double spacing, int maxGap, boolean wash) {}
    /**
     * born is a double so interpolated bridge nodes can carry fractional birth ticks.
     */
    private record Node(Vec3 position, Vec3 velocity, double born, Profile profile) {}
    private record Segment(Node start, Node end) {}
    /**
     * head is the node the next sample may connect to, and null forces a fresh run. Tick fields
     * start far negative, so they never equal a real tick.
     */
    private static final class Source { UUID flightUuid; final ArrayDeque<Segment> segments = new ArrayDeque<>(); Node head; long lastTick = Long.MIN_VALUE / 2L, lastLocalTick = Long.MIN_VALUE / 2L, lastWashTick = Long.MIN_VALUE / 2L; int washCount; }
    public static final RVP_RocketTrailManager INSTANCE = new RVP_RocketTrailManager();
    private static final int MAX_SOURCES = 128, SOURCE_CAP = 1024, GLOBAL_CAP = 16384;
    /**
     * storedSegments must track the sum of all source deques and is adjusted at every add and
     * removal.
     */
    private final Map<Integer, Source> sources = new LinkedHashMap<>(); private Object world; private long gameTime; private int storedSegments;
    public void beginWorld(Object currentWorld, long currentGameTime) {
        // A repeat call within the same tick returns early, so pruning happens once per tick.
        if (world != currentWorld || currentGameTime < gameTime) { sources.clear(); storedSegments = 0; world = currentWorld; }
        else if (currentGameTime == gameTime) return;
        gameTime = currentGameTime;
        Iterator<Source> it = sources.values().iterator();
        while (it.hasNext()) {
            Source s = it.next(); int before = s.segments.size();
            // A segment is removed only when both ends outlive hold+fade; e.g. hold 10 and fade 30
            // with born 100 expire at tick 140.
            s.segments.removeIf(t -> expired(t.start, currentGameTime) && expired(t.end, currentGameTime));
            // Empty sources survive two ticks past their last sample, keeping the head for a short
            // pause.
            storedSegments -= before - s.segments.size(); if (s.segments.isEmpty() && currentGameTime - s.lastTick > 2L) it.remove();
        }
    }
    public void append(int id, Vec3 pos, Vec3 velocity, Profile profile, boolean trustedRemote) {
        if (world == null || !finite(pos) || !finite(velocity) || !valid(profile)) return;
        // A remote sample is dropped if a local one already came this tick, and only the first
        // accepted sample per tick is stored.
        Source s = source(id); if (trustedRemote && s.lastLocalTick == gameTime) return;
        if (!trustedRemote) s.lastLocalTick = gameTime; if (s.lastTick == gameTime) return;
        Node end = new Node(pos, velocity, gameTime, profile); Node p = s.head;
        // Connects only within maxGap ticks and 512 units. Otherwise a zero-length segment starts
        // a new run.
        boolean connect = p != null && gameTime - s.lastTick <= profile.maxGap && p.position.m_82557_(pos) <= 512.0D * 512.0D;
        if (!connect) store(s, new Segment(end, end));
        else {
            // Parts = ceil(distance / spacing), with spacing clamped to 1..32 and parts capped at
            // 32; e.g. distance 20 at spacing 4 gives 5.
            double distance = p.position.m_82554_(pos); int parts = Math.max(1, (int) Math.ceil(distance / Math.max(1.0D, Math.min(32.0D, profile.spacing)))); parts = Math.min(parts, 32);
            Node previous = p;
            for (int part = 1; part <= parts; part++) {
                double t = (double) part / parts;
                // The final part reuses end, so the new head is exactly the sample.
                Node n = part == parts ? end : new Node(p.position.m_165921_(pos, t), p.velocity.m_165921_(velocity, t), p.born + (gameTime - p.born) * t, profile);
                store(s, new Segment(previous, n)); previous = n;
            }
        }
        s.head = end; s.lastTick = gameTime;
    }
    public void addWash(int id, Vec3 pos, Vec3 velocity, Profile profile) {
        if (world == null || !finite(pos) || !finite(velocity) || !valid(profile)) return;
        // Wash count resets each tick, allowing two puffs per source per tick.
        Source s = source(id); if (s.lastWashTick != gameTime) { s.lastWashTick = gameTime; s.washCount = 0; } if (s.washCount >= 2) return;
        s.washCount++; Node n = new Node(pos, velocity, gameTime, profile); store(s, new Segment(n, n));
    }
    /**
     * Clears only the head; stored segments remain and fade.
     */
    public void stop(int id) { Source s = sources.get(id); if (s != null) s.head = null; }
    public void stop(int id, UUID expected) { Source s = sources.get(id); if (s != null && (s.flightUuid == null || s.flightUuid.equals(expected))) s.head = null; }
    /**
     * On a new flight UUID for this id, head and tick markers reset so the new flight neither
     * joins nor is blocked by old samples.
     */
    public void bindIdentity(int id, UUID expected) { Source s = source(id); if (s.flightUuid != null && !s.flightUuid.equals(expected)) { s.head = null; s.lastTick = Long.MIN_VALUE / 2L; s.lastLocalTick = Long.MIN_VALUE / 2L; } s.flightUuid = expected; }
    public List<RVP_RocketTrailSegment> collect(Vec3 camera, float partialTick, Predicate<RVP_RocketTrailSegment> visible) {
        if (!finite(camera)) return List.of();
        // Partial tick is clamped to 0..1, and non-finite values count as 0.
        double renderTime = gameTime + (Float.isFinite(partialTick) ? Math.max(0.0F, Math.min(1.0F, partialTick)) : 0.0F);
        List<ArrayDeque<RVP_RocketTrailSegment>> near = new ArrayList<>(), far = new ArrayList<>();
        for (var entry : sources.entrySet()) {
            List<RVP_RocketTrailSegment> list = new ArrayList<>(); RVP_RocketTrailSegment pending = null;
            for (Segment stored : entry.getValue().segments) {
                RVP_RocketTrailSegment t = sample(entry.getKey(), stored, renderTime); if (t == null) continue;
                // Merges touching segments that lie at least 256 from the camera and span at most
                // 96 in total, with matching radius, density and direction; the age is averaged.
                if (pending != null && mergeable(pending, t, camera)) pending = new RVP_RocketTrailSegment(t.source(), pending.start(), t.end(), pending.startRadius(), t.endRadius(), pending.startDensity(), t.endDensity(), (pending.age() + t.age()) * 0.5F, t.seed(), t.grey(), t.noiseScale());
                else { if (pending != null && visible.test(pending)) list.add(pending); pending = t; }
            }
            if (pending != null && visible.test(pending)) list.add(pending);
            list.sort(Comparator.comparingDouble(t -> t.center().m_82557_(camera)));
            ArrayDeque<RVP_RocketTrailSegment> n = new ArrayDeque<>(), f = new ArrayDeque<>();
            for (RVP_RocketTrailSegment t : list) (t.contains(camera) ? n : f).addLast(t);
            if (!n.isEmpty()) near.add(n); if (!f.isEmpty()) far.add(f);
        }
        near.sort(Comparator.comparingDouble(q -> q.peekFirst().center().m_82557_(camera))); far.sort(Comparator.comparingDouble(q -> q.peekFirst().center().m_82557_(camera)));
        List<ArrayDeque<RVP_RocketTrailSegment>> groups = new ArrayList<>();
        // Alternates far and near groups and takes one segment per group per round, so the 2048
        // cap is shared across sources.
        for (int i = 0; i < Math.max(near.size(), far.size()); i++) { if (i < far.size()) groups.add(far.get(i)); if (i < near.size()) groups.add(near.get(i)); }
        List<RVP_RocketTrailSegment> out = new ArrayList<>(); boolean progress = true;
        while (progress && out.size() < 2048) { progress = false; for (var q : groups) { if (!q.isEmpty()) { out.add(q.removeFirst()); progress = true; } if (out.size() == 2048) break; } }
        // Farthest first, for back-to-front drawing.
        out.sort(Comparator.comparingDouble((RVP_RocketTrailSegment t) -> t.center().m_82557_(camera)).reversed());
        return out;
    }
    public boolean hasActive() { return storedSegments > 0; }
    public int size() { return storedSegments; }
    public void clear() { sources.clear(); storedSegments = 0; world = null; gameTime = 0L; }
    /**
     * At 128 sources, the earliest-inserted one is evicted together with its segments.
     */
    private Source source(int id) { Source s = sources.get(id); if (s != null) return s; if (sources.size() >= MAX_SOURCES) { var it = sources.keySet().iterator(); var old = sources.remove(it.next()); storedSegments -= old.segments.size(); } s = new Source(); sources.put(id, s); return s; }
    /**
     * The global cap trims the oldest segment of whichever source currently holds the most.
     */
    private void store(Source s, Segment t) { if (s.segments.size() >= SOURCE_CAP) { s.segments.removeFirst(); storedSegments--; } while (storedSegments >= GLOBAL_CAP) { Source current = sources.values().stream().max(Comparator.comparingInt(q -> q.segments.size())).orElseThrow(); current.segments.removeFirst(); storedSegments--; } s.segments.addLast(t); storedSegments++; }
    private static RVP_RocketTrailSegment sample(int id, Segment stored, double renderTime) {
        float startAge = (float) Math.max(0.0D, renderTime - stored.start.born), endAge = (float) Math.max(0.0D, renderTime - stored.end.born);
        float startDensity = density(stored.start, startAge), endDensity = density(stored.end, endAge); if (startDensity <= 0.0F && endDensity <= 0.0F) return null;
        // The seed depends only on id, so a source's drift direction is fixed. Grey rises with
        // age, capped at 0.9.
        float seed = ((id * -0x61C88647) & 0xFFFF) / 65536.0F; Profile p = stored.end.profile;
        return new RVP_RocketTrailSegment(id, drift(stored.start, startAge, seed), drift(stored.end, endAge, seed), radius(stored.start.profile, startAge), radius(p, endAge), startDensity, endDensity, (startAge + endAge) * 0.5F, seed, Math.min(0.9F, p.grey + (startAge + endAge) * 0.0007F), 0.7F / p.scale);
    }
    /**
     * The velocity term is a geometric sum. A trail offset tends to 0.15/0.09 ≈ 1.67 × velocity,
     * while a wash tends to 25 × velocity.
     */
    private static Vec3 drift(Node n, float age, float seed) { boolean wash = n.profile.wash; double d = (1.0D - Math.pow(wash ? 0.96D : 0.91D, age)) / (wash ? 0.04D : 0.09D), s = age * 0.006D * Math.max(0.25D, n.profile.scale); return n.position.m_82549_(n.velocity.m_82490_(d * (wash ? 1.0D : 0.15D))).m_82520_(Math.cos(seed * Math.PI * 2.0D) * s, age * (wash ? 0.006D : 0.004D), Math.sin(seed * Math.PI * 2.0D) * s); }
    /**
     * Trail radius grows from 0.45 to 2.05 × scale with a 100-tick time constant. A wash grows
     * linearly from 0.30 to 3.0 × scale over 80 ticks.
     */
    private static float radius(Profile p, float age) { return p.scale * (p.wash ? 0.30F + 2.70F * Math.min(1.0F, age / 80.0F) : 0.45F + 1.60F * (1.0F - (float) Math.exp(-age / 100.0F))); }
    /**
     * Full density until hold, then a smoothstep to zero at hold+fade. Example: hold 20, fade 60
     * and ratio 0.1 give hold 8, so the fade runs over ticks 8..80.
     */
    private static float density(Node n, float age) { Profile p = n.profile; float span = Math.max(1, p.hold + p.fade); if (age >= span) return 0.0F; float hold = p.alphaHoldRatio >= 1.0F ? p.hold : Math.max(1, Math.min(p.hold, Math.round(span * p.alphaHoldRatio))); float u = Math.max(0.0F, Math.min(1.0F, (age - hold) / Math.max(1.0F, span - hold))); return p.density * (1.0F - u * u * (3.0F - 2.0F * u)); }
    private static boolean mergeable(RVP_RocketTrailSegment a, RVP_RocketTrailSegment b, Vec3 camera) { return !(a.end().m_82557_(b.start()) > 1.0E-4D) && !(a.center().m_82557_(camera) < 256.0D * 256.0D) && !(a.start().m_82557_(b.end()) > 96.0D * 96.0D) && !(Math.abs(a.endRadius() - b.startRadius()) > 0.05F) && !(Math.abs(a.endDensity() - b.startDensity()) > 0.05F) && a.end().m_82546_(a.start()).m_82556_() > 1.0E-5D && b.end().m_82546_(b.start()).m_82556_() > 1.0E-5D && a.end().m_82546_(a.start()).m_82541_().m_82526_(b.end().m_82546_(b.start()).m_82541_()) > 0.998D; }
    private static boolean expired(Node n, double time) { return time - n.born >= Math.max(1, n.profile.hold + n.profile.fade); }
    private static boolean finite(Vec3 v) { return v != null && Double.isFinite(v.f_82479_) && Double.isFinite(v.f_82480_) && Double.isFinite(v.f_82481_); }
    /**
     * A profile failing any bound makes append and addWash do nothing.
     */
    private static boolean valid(Profile p) { return p != null && Float.isFinite(p.scale) && p.scale > 0.0F && p.scale <= 64.0F && Float.isFinite(p.density) && p.density > 0.0F && p.density <= 16.0F && Float.isFinite(p.alphaHoldRatio) && p.alphaHoldRatio >= 0.0F && p.alphaHoldRatio <= 1.0F && Float.isFinite(p.grey) && p.grey >= 0.0F && p.grey <= 1.0F && Double.isFinite(p.spacing) && p.spacing > 0.0D && p.maxGap > 0 && p.hold >= 0 && p.hold <= 12000 && p.fade >= 0 && p.fade <= 12000; }
}
