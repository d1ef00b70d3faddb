/*
 * Cook-offs are kept in a static map keyed by entity id: accept adds, extends or ends them from
 * server messages, previewAtCrosshair and stopPreview add and remove local ones, and onClientTick
 * ages every entry once per tick, drops those whose vehicle is gone or whose time is up, and vents
 * the rest. Venting multiplies the start/end envelope by RVP_WreckCookoffDynamics pressure into
 * one strength value that scales flame count, speed and jet height together. A second set marks
 * submerged wrecks: they still age and expire but emit nothing, and suppressesBurning lets the
 * vehicle mod's own effects through for them.
 */
package org.zenmerio.rvp.client.visual.cookoff;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;
import org.zenmerio.rvp.client.particle.RVP_RocketFlameParticle;
import org.zenmerio.rvp.client.particle.RVP_WreckSparkParticle;
import org.zenmerio.rvp.network.S2CWreckDestructionState;
import org.zenmerio.rvp.weapon.core.RVP_VehicleSelfDestructService;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;
import org.zenmerio.vehicle.entity.vehicle.TrackedVehicle;
import org.zenmerio.vehicle.entity.vehicle.WheeledVehicle;

/**
 * Burning wrecks: while the server reports a wreck cooking off, jets of flame and sparks vent from
 * its roof each tick, swelling in at the start, dying down at the end and pulsing with the tuned
 * pressure. The vehicle mod's own burning is held back meanwhile, except for wrecks under water,
 * which keep their bubbles. A local preview runs the same on a vehicle at the crosshair.
 */
@Mod.EventBusSubscriber(modid = "ywzj_rvp", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class RVP_WreckCookoffController {
    /** How far the preview looks for a vehicle along the crosshair. */
    static final double PREVIEW_RANGE = 64.0D;
    /** Flames and sparks per tick at full strength and density 1. */
    static final double FLAMES_PER_TICK = 3.0D;
    static final double SPARKS_PER_TICK = 2.0D;
    /**
     * Both server-driven and preview cook-offs live here; a ConcurrentHashMap's iterator does not
     * throw when entries are added or removed during the tick loop.
     */
    private static final Map<Integer, Cookoff> ACTIVE = new ConcurrentHashMap<>();
    /**
     * Ids whose cook-off shows no flames; an id leaves only when its cook-off entry is dropped in
     * onClientTick or on clear.
     */
    private static final Set<Integer> SUBMERGED = ConcurrentHashMap.newKeySet();

    private RVP_WreckCookoffController() {
    }

    /**
     * age counts ticks advanced in onClientTick and total is the age at which the entry ends; seed
     * offsets this wreck's pressure pulses.
     */
    private static final class Cookoff {
        private final boolean preview;
        private final double seed;
        private int total;
        private int age;

        private Cookoff(int total, boolean preview, double seed) {
            this.total = total;
            this.preview = preview;
            this.seed = seed;
        }
    }

    /** Starts, continues or ends a wreck's cook-off as the server reports it. */
    public static void accept(S2CWreckDestructionState message) {
        // A report that is not cooking off, or has no time left, ends the entry at once, even a
        // preview on that id.
        if (!message.cookingOff() || message.remainingTicks() <= 0) {
            ACTIVE.remove(message.entityId());
            return;
        }
        Cookoff running = ACTIVE.get(message.entityId());
        if (running != null && !running.preview) {
            // A running server cook-off is extended, not restarted: age 30 with 100 ticks
            // remaining gives total 130, so the growth ramp is not replayed.
            running.total = running.age + message.remainingTicks();
        } else {
            // A new report, or one arriving for a wreck showing a preview, starts fresh at age 0
            // and replaces any preview.
            ACTIVE.put(message.entityId(), new Cookoff(message.remainingTicks(), false, seed(message.entityId())));
        }
    }

    /** Starts a harmless cook-off preview on the ground vehicle at the crosshair within 64 blocks. */
    public static String previewAtCrosshair() {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null) {
            throw new IllegalStateException("需要先进入世界才能预览。");
        }
        // Throws IllegalStateException with no level or player loaded, or when no tracked or
        // wheeled vehicle is found.
        AbstractVehicle target = vehicleAtCrosshair(minecraft.f_91073_, minecraft.f_91074_);
        if (target == null) {
            throw new IllegalStateException("准星64格内没有地面载具。");
        }
        // Clearing previews first keeps at most one preview; a real cook-off on the same vehicle
        // is overwritten by the put.
        stopPreview();
        ACTIVE.put(target.m_19879_(), new Cookoff(RVP_VehicleSelfDestructService.COOK_OFF_TICKS, true, seed(target.m_19879_())));
        return "已在载具 " + target.m_19879_() + " 上预览殉燃 " + RVP_VehicleSelfDestructService.COOK_OFF_TICKS + " 刻。";
    }

    /** The nearest tracked or wheeled vehicle the look ray passes through. */
    private static AbstractVehicle vehicleAtCrosshair(ClientLevel level, Entity viewer) {
        // Each candidate's centre is measured against the look ray: along is how far ahead it
        // lies, off is how far it sits from the ray.
        Vec3 eye = viewer.m_146892_();
        Vec3 look = viewer.m_20154_();
        AbstractVehicle best = null;
        double bestAlong = Double.MAX_VALUE;
        for (Entity entity : level.m_104735_()) {
            if (!(entity instanceof TrackedVehicle || entity instanceof WheeledVehicle)) {
                continue;
            }
            Vec3 toCenter = entity.m_20191_().m_82399_().m_82546_(eye);
            double along = toCenter.m_82526_(look);
            double off = toCenter.m_82546_(look.m_82490_(along)).m_82553_();
            // Only vehicles ahead (along above 0) and within PREVIEW_RANGE count; the tolerance is
            // 0.75 of the width, never under 1 block, so a width of 2 accepts up to 1.5 off the
            // ray. Among those the smallest along wins.
            if (along > 0.0D && along <= PREVIEW_RANGE && off <= Math.max(1.0D, entity.m_20205_() * 0.75D) && along < bestAlong) {
                best = (AbstractVehicle) entity;
                bestAlong = along;
            }
        }
        return best;
    }

    public static void stopPreview() {
        // Removes previews only; server-driven cook-offs keep running.
        ACTIVE.values().removeIf(cookoff -> cookoff.preview);
    }

    /**
     * Status line: active count, how many are previews, and the current HEIGHT and DENSITY
     * settings.
     */
    public static String describe() {
        RVP_WreckCookoffSettings.Snapshot settings = RVP_WreckCookoffSettings.snapshot();
        long previews = ACTIVE.values().stream().filter(cookoff -> cookoff.preview).count();
        return "殉燃中 " + ACTIVE.size() + " 辆（预览 " + previews + "）；喷焰高度 "
                + settings.value(RVP_WreckCookoffSettings.Parameter.HEIGHT) + " 格，总粒子倍率 "
                + settings.value(RVP_WreckCookoffSettings.Parameter.DENSITY);
    }

    /**
     * Drops every cook-off and every submerged mark.
     */
    public static void clear() {
        ACTIVE.clear();
        SUBMERGED.clear();
    }

    /** A wreck under water keeps the vehicle mod's bubbles and shows no flames. */
    public static void preserveWaterBubbles(AbstractVehicle vehicle) {
        if (vehicle != null) {
            // The mark stays until the cook-off for this id ends or clear runs, even if the
            // cook-off starts later.
            SUBMERGED.add(vehicle.m_19879_());
        }
    }

    /** While flames vent from the wreck, the vehicle mod's own burning is not shown. */
    public static boolean suppressesBurning(AbstractVehicle vehicle) {
        // True only while a cook-off is active for the vehicle and it is not marked submerged;
        // null gives false.
        return vehicle != null && ACTIVE.containsKey(vehicle.m_19879_()) && !SUBMERGED.contains(vehicle.m_19879_());
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Nothing active means no work, so the settings snapshot is not even taken.
        if (event.phase != TickEvent.Phase.END || minecraft.m_91104_() || ACTIVE.isEmpty()) {
            return;
        }
        ClientLevel level = minecraft.f_91073_;
        if (level == null) {
            // With no level loaded, stale ids would refer to entities that are gone, so everything
            // is dropped.
            clear();
            return;
        }
        // One snapshot per tick is shared by every wreck's vent.
        RVP_WreckCookoffSettings.Snapshot settings = RVP_WreckCookoffSettings.snapshot();
        for (Iterator<Map.Entry<Integer, Cookoff>> it = ACTIVE.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Integer, Cookoff> entry = it.next();
            Cookoff cookoff = entry.getValue();
            // age is raised before comparing, so a total of 3 vents on ages 1 and 2 and ends on
            // the third tick; an id that no longer resolves to a vehicle also ends the entry.
            if (!(level.m_6815_(entry.getKey()) instanceof AbstractVehicle vehicle) || ++cookoff.age >= cookoff.total) {
                it.remove();
                // The submerged mark goes with the entry so a reused id starts unmarked.
                SUBMERGED.remove(entry.getKey());
                continue;
            }
            // Submerged wrecks keep aging toward their end but vent nothing.
            if (!SUBMERGED.contains(entry.getKey())) {
                vent(minecraft.f_91061_, level, vehicle, cookoff, settings);
            }
        }
    }

    /** Strength of the cook-off at its age: growing in, full, then dying down over its last ticks. */
    static double envelope(int age, int total, RVP_WreckCookoffSettings.Snapshot settings) {
        // growth rises 0 to 1 over GROWTH_TICKS and shrink falls 1 to 0 over the last
        // SHRINK_TICKS; the smaller wins. With 20 and 40 and total 200: age 10 gives 0.5, age 100
        // gives 1, age 180 gives 20/40 = 0.5.
        double growth = Math.min(1.0D, age / settings.value(RVP_WreckCookoffSettings.Parameter.GROWTH_TICKS));
        double shrink = Math.min(1.0D, (total - age) / settings.value(RVP_WreckCookoffSettings.Parameter.SHRINK_TICKS));
        // Clamped at 0 so an age past total never gives negative strength.
        return Math.max(0.0D, Math.min(growth, shrink));
    }

    private static void vent(ParticleEngine engine, ClientLevel level, AbstractVehicle vehicle, Cookoff cookoff,
                             RVP_WreckCookoffSettings.Snapshot settings) {
        RandomSource random = level.f_46441_;
        // One strength value per tick drives count, speed and height, so all three swell and die
        // together.
        double strength = envelope(cookoff.age, cookoff.total, settings)
                * RVP_WreckCookoffDynamics.pressure(level.m_46467_(), cookoff.seed, settings);
        double density = settings.value(RVP_WreckCookoffSettings.Parameter.DENSITY);
        // Rotating the unit up vector by the vehicle's rotation makes a tilted or overturned wreck
        // vent along its own roof normal.
        Vector3f upLocal = vehicle.rotYXZ().transform(new Vector3f(0.0F, 1.0F, 0.0F));
        Vec3 up = new Vec3(upLocal.x, upLocal.y, upLocal.z);
        // The vent point sits m_20206_ plus ROOF_VERTICAL_OFFSET along that axis from the
        // vehicle's position.
        Vec3 roof = vehicle.m_20182_().m_82549_(up.m_82490_(vehicle.m_20206_()
                + settings.value(RVP_WreckCookoffSettings.Parameter.ROOF_VERTICAL_OFFSET)));
        double halfWidth = vehicle.m_20205_() * 0.5D;
        // Jet height scales with strength, so a half-strength tick reaches half of HEIGHT.
        double height = settings.value(RVP_WreckCookoffSettings.Parameter.HEIGHT) * strength;
        // count keeps fractional amounts right on average: 3 flames times density 1, flame density
        // 1 and strength 0.75 gives 2.25.
        int flames = count(FLAMES_PER_TICK * density * settings.value(RVP_WreckCookoffSettings.Parameter.FLAME_DENSITY) * strength, random);
        for (int i = 0; i < flames; i++) {
            Vec3 side = perpendicular(up, random);
            // The start lies on a disc across the roof, up to halfWidth times ROOF_CONE_BASE out
            // from the centre in a random direction.
            Vec3 start = roof.m_82549_(side.m_82490_(halfWidth * settings.value(RVP_WreckCookoffSettings.Parameter.ROOF_CONE_BASE) * random.m_188500_()));
            double speed = random(settings, RVP_WreckCookoffSettings.Parameter.ROOF_SPEED_MIN, RVP_WreckCookoffSettings.Parameter.ROOF_SPEED_MAX, random) * strength;
            // Velocity is the scaled updraft along up plus an outward push along the same side
            // direction the flame started on, so tongues fan away from the centre.
            Vec3 velocity = up.m_82490_(speed).m_82549_(side.m_82490_(settings.value(RVP_WreckCookoffSettings.Parameter.ROOF_OUTWARD) * random.m_188500_()));
            // Size grows with the wreck: a quarter of the half-width times a random factor between
            // ROOF_SCALE_MIN and MAX.
            float size = (float) (random(settings, RVP_WreckCookoffSettings.Parameter.ROOF_SCALE_MIN, RVP_WreckCookoffSettings.Parameter.ROOF_SCALE_MAX, random) * halfWidth * 0.25D);
            // Alpha varies between 85 and 100 percent of FLAME_ALPHA.
            float alpha = (float) (settings.value(RVP_WreckCookoffSettings.Parameter.FLAME_ALPHA) * (0.85D + 0.15D * random.m_188500_()));
            int lifetime = (int) Math.round(random(settings, RVP_WreckCookoffSettings.Parameter.FLAME_LIFETIME_MIN, RVP_WreckCookoffSettings.Parameter.FLAME_LIFETIME_MAX, random));
            // The flame's own orange, varied a little per tongue.
            Vec3 color = new Vec3(1.0D, 0.45D + 0.3D * random.m_188500_(), 0.1D);
            // The particle is also given the roof point, the axis, the strength-scaled height and
            // the snapshot.
            engine.m_107344_(new RVP_RocketFlameParticle(level, roof, up, start, velocity, size, alpha, lifetime, height, color, settings));
        }
        int sparks = count(SPARKS_PER_TICK * density * settings.value(RVP_WreckCookoffSettings.Parameter.SPARK_DENSITY) * strength, random);
        for (int i = 0; i < sparks; i++) {
            // Each spark direction is the up axis plus a perpendicular of random length below 1,
            // so it tilts less than 45 degrees from up; it is not normalised.
            Vec3 direction = up.m_82549_(perpendicular(up, random).m_82490_(random.m_188500_()));
            RVP_WreckSparkParticle.spawn(engine, level, roof.f_82479_, roof.f_82480_, roof.f_82481_,
                    direction.f_82479_, direction.f_82480_, direction.f_82481_,
                    random(settings, RVP_WreckCookoffSettings.Parameter.SPARK_SPEED_MIN, RVP_WreckCookoffSettings.Parameter.SPARK_SPEED_MAX, random),
                    (float) settings.value(RVP_WreckCookoffSettings.Parameter.SPARK_SIZE));
        }
    }

    /** A whole count whose average is the given amount: 2.25 gives 2, or 3 a quarter of the time. */
    private static int count(double amount, RandomSource random) {
        int whole = (int) Math.floor(Math.max(0.0D, amount));
        // Adds 1 with probability equal to the fractional part; a negative amount gives 0.
        return whole + (random.m_188500_() < amount - whole ? 1 : 0);
    }

    private static double random(RVP_WreckCookoffSettings.Snapshot settings, RVP_WreckCookoffSettings.Parameter min,
                                 RVP_WreckCookoffSettings.Parameter max, RandomSource random) {
        // Uniform between the two settings; if max is below min it still falls between them.
        return settings.value(min) + random.m_188500_() * (settings.value(max) - settings.value(min));
    }

    /** A random unit vector at right angles to the axis. */
    private static Vec3 perpendicular(Vec3 axis, RandomSource random) {
        // The helper must not be parallel to the axis or the cross product vanishes, so a
        // near-vertical axis crosses with x instead of y.
        Vec3 helper = Math.abs(axis.f_82480_) < 0.9D ? new Vec3(0.0D, 1.0D, 0.0D) : new Vec3(1.0D, 0.0D, 0.0D);
        Vec3 u = axis.m_82537_(helper).m_82541_();
        // u and v are at right angles to the axis and to each other, so cos times u plus sin times
        // v below is a unit vector in that plane.
        Vec3 v = axis.m_82537_(u).m_82541_();
        double angle = random.m_188500_() * Math.PI * 2.0D;
        return u.m_82490_(Math.cos(angle)).m_82549_(v.m_82490_(Math.sin(angle)));
    }

    /** Each wreck pulses out of step with the others. */
    private static double seed(int entityId) {
        // Keeps the fractional part of the id times the constant and scales it to a phase: id 1
        // gives about 3.88 radians, id 2 about 1.48. A negative id gives a negative phase.
        return (entityId * 0.6180339887D) % 1.0D * Math.PI * 2.0D;
    }
}
