/*
 * Drives one client-side blast effect on a 0–220 step timeline that is scaled to the event's
 * duration. The constructor builds a seeded set of cloud puffs and fast-forwards their simulation
 * to the starting age. It also starts a sound controller and registers a shockwave with
 * RVP_ShockwaveRenderer. Each tick advances the age, steps the cloud simulation one timeline unit
 * at a time up to the current position, and ticks the sound. RVP_WilsonMachRenderer reads the
 * package-private fields and timeline methods to draw the effect. Clouds are dropped at the
 * duration and the shockwave at the total duration, while close tears everything down early.
 */
package org.zenmerio.rvp.client.visual;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ViewportEvent;

import org.zenmerio.rvp.client.visual.shockwave.RVP_ShockwaveCloudField;
import org.zenmerio.rvp.client.visual.shockwave.RVP_ShockwaveRenderer;
import org.zenmerio.rvp.config.RVP_ClientConfig;
import org.zenmerio.rvp.weapon.visual.RVP_ShockwaveRuntimeTuning;
import org.zenmerio.rvp.weapon.visual.api.RVP_ShockwaveProfile;
import org.zenmerio.rvp.weapon.visual.api.RVP_VisualEffectEvent;

public final class RVP_WilsonMachEffectInstance implements RVP_ClientVisualEffect, RVP_ShockwaveCloudField.Appearance {
    /**
     * Length of the cloud timeline in simulation steps; the span handed to each cloud (220 - birth
     * tick), the fade terms in simulateTo and maxAge all derive from it.
     */
    private static final int TIMELINE_MAX = 220;

    private final ClientLevel level;
    final RVP_VisualEffectEvent event;
    final RVP_ShockwaveProfile profile;
    final float radius;
    private final Vec3 origin;
    private final int duration;
    final RVP_ShockwaveRuntimeTuning.Snapshot tuning;
    private final int totalDuration;
    /**
     * Package-private so the renderer can filter by birth tick; emptied once age reaches duration
     * or on close.
     */
    final List<CloudBirth> clouds = new ArrayList<>();
    private final RVP_ShockwaveRenderer.Shockwave wave;
    private final RVP_DefaultExplosionSoundController sound;
    private final double listenerDistance;
    private int age;
    /**
     * Last timeline step applied to the clouds; it only moves forward and never passes
     * TIMELINE_MAX.
     */
    private int simulatedAge;
    private boolean closed;

    RVP_WilsonMachEffectInstance(ClientLevel level, RVP_VisualEffectEvent event, int duration, int age,
                                 RVP_ShockwaveRuntimeTuning.Snapshot tuning) {
        this.level = level;
        this.event = event;
        this.profile = event.shockwaveProfile();
        this.duration = duration;
        this.tuning = tuning;
        // The longer total duration applies when anything besides the front is shown (density,
        // flash or shake); otherwise the effect lives only as long as the front.
        this.totalDuration = event.density() > 0.0F || event.flash() || event.shake() ? tuning.totalDuration(duration) : tuning.frontDuration(duration);
        this.age = age;
        this.radius = RVP_ShockwaveProfile.visualRadius(event.baseExplosionRadius(), event.scale());
        Vec3 eyes = Minecraft.m_91087_().f_91063_.m_109153_().m_90583_();
        // Air bursts keep the event height, and other hit classes anchor clouds at the profile's
        // ground height; listener distance and the shockwave still use the raw event position.
        this.origin = new Vec3(event.position().f_82479_, profile.hitClass() == RVP_ShockwaveProfile.HitClass.AIR
                ? event.position().f_82480_ : profile.groundY(), event.position().f_82481_);
        this.listenerDistance = eyes.m_82554_(event.position());
        this.sound = new RVP_DefaultExplosionSoundController(level, event, null, age);
        createClouds();
        // An effect may start with a nonzero age, so clouds are simulated up to the matching
        // timeline step before the first frame is drawn.
        simulateTo((int) timeline(0.0F));
        this.wave = RVP_ShockwaveRenderer.spawn(event.position().f_82479_, event.position().f_82480_, event.position().f_82481_,
                age, duration, radius, tuning, event.seed());
    }

    private void createClouds() {
        // Seeding from the event gives every client the same layout for one event; the order of
        // random draws below, including the generator handed to each Cloud, fixes that layout, so
        // reordering calls changes it.
        Random random = new Random(event.seed());
        // Density 1 gives 384 clouds; density 2 would give 768 but is capped at 512, and density 0
        // gives none.
        int count = (int) Math.min(512.0, 384.0 * event.density());
        for (int i = 0; i < count; i++) {
            // Clouds are dealt round-robin into five groups: group 0 is a core column born at tick
            // 0, groups 1 and 2 appear at ticks 30–64, and groups 3 and 4 at ticks 60–104.
            int source = i % 5;
            double angle = random.nextDouble() * Math.PI * 2.0;
            int tick = source == 0 ? 0 : source <= 2 ? 30 + random.nextInt(35) : 60 + random.nextInt(45);
            double distance = source == 0 ? random.nextDouble() : source == 1 ? random.nextDouble() * 2.0
                    : 8.0 + random.nextDouble() * 5.0;
            double y = source == 0 ? random.nextDouble() * 10.0 : source == 1 ? 2.0 : source == 3 ? 8.0 : 12.0;
            RVP_ShockwaveCloudField.CloudType type = switch (source) {
                case 0 -> RVP_ShockwaveCloudField.CloudType.STANDARD;
                case 1 -> RVP_ShockwaveCloudField.CloudType.STANDARD;
                case 2 -> RVP_ShockwaveCloudField.CloudType.SHOCK;
                case 3 -> RVP_ShockwaveCloudField.CloudType.RING;
                default -> RVP_ShockwaveCloudField.CloudType.CONDENSATION;
            };
            // Air bursts have no ground to skim, so shock clouds become condensation at the outer
            // distance. Otherwise they sit at 25–80% of the profile's radius in that direction,
            // just above the ground.
            if (type == RVP_ShockwaveCloudField.CloudType.SHOCK) {
                if (profile.hitClass() == RVP_ShockwaveProfile.HitClass.AIR) {
                    type = RVP_ShockwaveCloudField.CloudType.CONDENSATION;
                } else {
                    distance = profile.radiusAt(angle) * (0.25 + random.nextDouble() * 0.55);
                    y = 0.2 + random.nextDouble() * radius * 0.04;
                }
            }
            float size = type == RVP_ShockwaveCloudField.CloudType.SHOCK ? Math.max(0.2F, radius * 0.07F) : 0.8F;
            // The fifth argument, 220 - tick, is the span left on the timeline after the cloud's
            // birth, so every group ends at the same step.
            RVP_ShockwaveCloudField.Cloud cloud = new RVP_ShockwaveCloudField.Cloud(
                    origin.f_82479_ + Math.cos(angle) * distance, origin.f_82480_ + y, origin.f_82481_ + Math.sin(angle) * distance,
                    (float)-angle, 220 - tick, type, size, size * 2.0F, random);
            if (source == 0) {
                cloud.motionMult = 0.08;
            }
            this.clouds.add(new CloudBirth(tick, cloud));
        }
    }

    /**
     * Steps one unit at a time, so each cloud update sees a context for every step. At step 110
     * the distance is 12.25 and the fade terms are 0.5 and 7.5; they reach 0 and the 0.01 floor at
     * step 220.
     */
    private void simulateTo(int target) {
        while (simulatedAge < Math.min(TIMELINE_MAX, target)) {
            simulatedAge++;
            double distance = 4.0 + simulatedAge * 0.075;
            RVP_ShockwaveCloudField.UpdateContext context = new RVP_ShockwaveCloudField.UpdateContext(
                    origin.f_82479_, origin.f_82480_, origin.f_82481_, distance, 5.0 + simulatedAge * 0.025, 2.0,
                    distance + 2.0, Math.max(0.0, 1.0 - simulatedAge / (double)TIMELINE_MAX),
                    Math.max(0.01, 15.0 * (1.0 - simulatedAge / (double)TIMELINE_MAX)), simulatedAge);
            for (CloudBirth birth : clouds) {
                // Strict comparison: a cloud born at tick 30 first updates at step 31.
                if (birth.tick() < simulatedAge) {
                    birth.cloud().update(context);
                }
            }
        }
    }

    @Override
    public void tick() {
        age++;
        simulateTo((int) timeline(0.0F));
        sound.tick(age);
        // Clouds vanish at duration, while the shockwave may run on until totalDuration.
        if (age >= duration) {
            clouds.clear();
        }
        if (age >= totalDuration) {
            RVP_ShockwaveRenderer.remove(wave);
        }
    }

    /**
     * Maps game age to timeline steps, clamped at 220: with duration 110, age 55 gives 110.
     */
    float timeline(float partialTick) {
        return (float) Math.min(TIMELINE_MAX, ((double)age + partialTick) * TIMELINE_MAX / duration);
    }

    /**
     * Unclamped, so the ground front keeps expanding after the cloud timeline ends: with duration
     * 110, age 165 gives 330.
     */
    float frontTimeline(float partialTick) {
        return (float) (((double)age + partialTick) * TIMELINE_MAX / duration);
    }

    @Override
    public void render(RenderLevelStageEvent event) {
        RVP_WilsonMachRenderer.render(this, event, false);
    }

    @Override
    public void renderThermal(RenderLevelStageEvent event) {
        RVP_WilsonMachRenderer.render(this, event, true);
    }

    @Override
    public void applyCameraShake(ViewportEvent.ComputeCameraAngles event) {
        // The shake arrives with the blast sound, travelling 17.15 blocks per tick.
        double elapsed = age + event.getPartialTick() - listenerDistance / 17.15;
        // The shake lasts 12 ticks after it arrives; a listener 171.5 blocks away feels it from
        // tick 10.
        if (!this.event.shake() || closed || elapsed < 0.0 || elapsed >= 12.0) {
            return;
        }
        // Strength falls off linearly with distance out to 48 blocks or four radii, whichever is
        // larger, and fades over the 12 ticks; with radius 24, a listener 48 blocks away gets half
        // strength at arrival.
        float strength = (float)(Math.max(0.0, 1.0 - listenerDistance / Math.max(48.0F, radius * 4.0F))
                * (1.0 - elapsed / 12.0) * RVP_ClientConfig.getExplosionShakeIntensity());
        event.setPitch(event.getPitch() + (float)Math.sin(elapsed * 2.6) * strength * 0.5F);
    }

    @Override
    public boolean isFinished() {
        // Also finishes when the client's current level changes; otherwise it waits for both the
        // total duration and the sound.
        return closed || level != Minecraft.m_91087_().f_91073_
                || age >= totalDuration && sound.isFinished();
    }

    @Override
    public void close() {
        closed = true;
        clouds.clear();
        sound.close();
        RVP_ShockwaveRenderer.remove(wave);
    }

    @Override public Vec3 center() { return origin; }
    /**
     * Radius 24 gives scale 1.
     */
    @Override public float cloudScale() { return radius / 24.0F; }
    /**
     * Reports simulation steps rather than game ticks, so cloud appearance follows the scaled
     * timeline.
     */
    @Override public int age() { return simulatedAge; }
    @Override public int maxAge() { return TIMELINE_MAX; }
    @Override public double greying() { return 2.0; }

    /**
     * tick is the timeline step after which the cloud updates and from which it is drawn.
     */
    record CloudBirth(int tick, RVP_ShockwaveCloudField.Cloud cloud) {}
}
