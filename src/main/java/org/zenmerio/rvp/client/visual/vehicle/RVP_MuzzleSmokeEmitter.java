/*
 * Holds the shared queue of smoke emitters and steps each one per tick. start takes a tuning
 * snapshot and draws a delay and an emission time from it. tickAll walks ACTIVE and removes any
 * emitter whose tick returns false. tick first waits out the delay, then asks
 * RVP_DelayedMuzzleSmokeLogic for a strength and a puff count and spawns puffs into the particle
 * engine. ACTIVE is an unsynchronised ArrayList, so start, tickAll and clearAll must be called
 * from one thread.
 */
package org.zenmerio.rvp.client.visual.vehicle;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.particle.Particle;
import net.minecraft.world.phys.Vec3;

import org.zenmerio.rvp.client.particle.RVP_MchrSmokeParticle;

/**
 * The white smoke one gun muzzle gives off after a large-calibre shot: it waits its delay, then
 * puffs at a strength that swells in and dies away over its emission time. It keeps the tuning of
 * the moment it fired, and at most the tuned number of its puffs are in the air at once.
 */
public final class RVP_MuzzleSmokeEmitter {
    /**
     * Every emitter that is waiting or emitting, in start order, shared by all muzzles.
     */
    private static final List<RVP_MuzzleSmokeEmitter> ACTIVE = new ArrayList<>();

    private final Vec3 mouth;
    private final Vec3 forward;
    private final Vec3 carrierVelocity;
    private final float caliber;
    private final RVP_DelayedMuzzleSmokeSettings.Snapshot settings;
    private final int delay;
    private final int duration;
    /**
     * Each emitter has its own counter, so its state carries over from one tick to the next.
     */
    private final RVP_DelayedMuzzleSmokeLogic.EmissionCounter counter = new RVP_DelayedMuzzleSmokeLogic.EmissionCounter();
    /**
     * Puffs this emitter has spawned; tick uses the list to enforce the per-muzzle cap.
     */
    private final List<Particle> puffs = new ArrayList<>();
    /**
     * Counts ticks since start, including the delay.
     */
    private int age;

    private RVP_MuzzleSmokeEmitter(Vec3 mouth, Vec3 forward, Vec3 carrierVelocity, float caliber,
                                   RVP_DelayedMuzzleSmokeSettings.Snapshot settings, int delay, int duration) {
        this.mouth = mouth;
        this.forward = forward;
        this.carrierVelocity = carrierVelocity;
        this.caliber = caliber;
        this.settings = settings;
        this.delay = delay;
        // Clamping keeps the emission phase at least one tick long even when the drawn time is 0
        // or negative.
        this.duration = Math.max(1, duration);
    }

    /** Queues the smoke of one shot; delay and emission time are drawn from the tuned ranges. */
    static void start(ClientLevel level, Vec3 mouth, Vec3 forward, Vec3 carrierVelocity, float caliber) {
        // The snapshot is taken once per shot, so changing the tuning later does not alter smoke
        // already in flight.
        RVP_DelayedMuzzleSmokeSettings.Snapshot settings = RVP_DelayedMuzzleSmokeSettings.snapshot();
        // forward is normalised here, so callers may pass a vector of any length; both draws use
        // the level's random source.
        ACTIVE.add(new RVP_MuzzleSmokeEmitter(mouth, forward.m_82541_(), carrierVelocity, caliber, settings,
                settings.randomInt(RVP_DelayedMuzzleSmokeSettings.Parameter.DELAY_MIN, RVP_DelayedMuzzleSmokeSettings.Parameter.DELAY_MAX, level.f_46441_),
                settings.randomInt(RVP_DelayedMuzzleSmokeSettings.Parameter.EMIT_DURATION_MIN, RVP_DelayedMuzzleSmokeSettings.Parameter.EMIT_DURATION_MAX, level.f_46441_)));
    }

    /** Advances every queued emitter one tick; an emitter past its emission time is dropped. */
    static void tickAll(ClientLevel level, ParticleEngine engine, Vec3 camera) {
        // Removing through the iterator avoids the ConcurrentModificationException that removing
        // from ACTIVE directly inside the loop would raise.
        for (Iterator<RVP_MuzzleSmokeEmitter> it = ACTIVE.iterator(); it.hasNext(); ) {
            if (!it.next().tick(level, engine, camera)) {
                it.remove();
            }
        }
    }

    /** False once done. */
    private boolean tick(ClientLevel level, ParticleEngine engine, Vec3 camera) {
        // Post-increment makes the first tick age 0. With delay 3 and duration 5, ages 0 to 2
        // wait, ages 3 to 7 emit with emitterAge 0 to 4, and age 8 returns false, nine ticks in
        // all.
        int emitterAge = age++ - delay;
        if (emitterAge < 0) {
            return true;
        }
        if (emitterAge >= duration) {
            return false;
        }
        double distance = camera.m_82554_(mouth);
        // Beyond MAX_DISTANCE nothing spawns, but the emitter still ages, so it can run out its
        // time without ever emitting.
        if (distance > RVP_DelayedMuzzleSmokeLogic.MAX_DISTANCE) {
            return true;
        }
        double strength = RVP_DelayedMuzzleSmokeLogic.emissionStrength(settings, emitterAge, duration);
        int count = counter.next(settings, strength, distance);
        // Dead puffs are pruned before the cap is applied, which frees room for new ones.
        puffs.removeIf(puff -> !puff.m_107276_());
        // The count is clamped to the room left under the cap; with a cap of 20, 18 puffs alive
        // and 5 asked for, only 2 spawn, and a full or overfull list gives 0 or less, so the loop
        // is skipped.
        count = Math.min(count, settings.integer(RVP_DelayedMuzzleSmokeSettings.Parameter.MAX_PARTICLES_PER_MUZZLE) - puffs.size());
        for (int index = 0; index < count; index++) {
            // index and count go to sample so it can place each puff of the batch differently.
            RVP_MchrSmokeParticle puff = new RVP_MchrSmokeParticle(level, RVP_DelayedMuzzleSmokeLogic.sample(settings, caliber,
                    mouth, forward, carrierVelocity, index, count, strength, level.f_46441_), settings);
            engine.m_107344_(puff);
            puffs.add(puff);
        }
        return true;
    }

    /**
     * Only the queue is cleared; puffs already handed to the particle engine live out their own
     * lives.
     */
    public static void clearAll() {
        ACTIVE.clear();
    }
}
