/*
 * Each client tick ends by scanning the level's entities for destroyed vehicles and feeding each
 * one to emitLong, for the rising column above it, and emitNear, for low puffs around its base,
 * then runs the single preview if one is set. Both emitters read their tuning from
 * RVP_WreckSmokeDebugSettings on every call, so changes show at once, and skip every tick that is
 * not a multiple of their period. Per-vehicle tick offsets keep wrecks from puffing and circling
 * in lockstep. The preview is shared static state, replaced by each previewAtCrosshair call and
 * cleared by stopPreview or by expiry.
 */
package org.zenmerio.rvp.client.visual;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.zenmerio.rvp.client.particle.RVP_NearSmokeParticle;
import org.zenmerio.rvp.client.particle.RVP_WreckSmokeParticle;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;

/**
 * Smoke of destroyed vehicles: a long column of dark core and lighter outer puffs from a source
 * circling the hull, and short puffs low around it. Sizes and counts follow the vehicle's width.
 * A local preview smokes at the crosshair for a minute, with no vehicle.
 */
@Mod.EventBusSubscriber(modid = "ywzj_rvp", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class RVP_WreckSmokeEmitter {
    /**
     * Preview length in ticks; at 20 ticks per second this is the 60 seconds the status message
     * announces.
     */
    static final int PREVIEW_TICKS = 1200;
    /** Half-width of the preview's imagined wreck, in blocks. */
    static final double PREVIEW_HALF_WIDTH = 1.5D;
    /** The preview sits this far along the look when the crosshair hits nothing. */
    static final double PREVIEW_REACH = 16.0D;
    /** Mean grey and alpha of the puffs before tuning shifts and stretches them. */
    private static final float ORIGINAL_GREY_MEAN = 0.15F;
    private static final float ORIGINAL_ALPHA_MEAN = 0.7F;
    /**
     * The one running preview, or null; a new preview replaces it rather than adding a second.
     */
    private static Preview preview;

    private RVP_WreckSmokeEmitter() {
    }

    /**
     * endTick is on the level's tick counter, the same one onClientTick compares against.
     */
    private record Preview(Vec3 position, boolean near, long endTick) {
    }

    /**
     * Throws IllegalStateException when no level or player is loaded; otherwise arms a preview and
     * returns a status message with the chosen position and kind.
     */
    public static String previewAtCrosshair(boolean near) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null) {
            throw new IllegalStateException("需要先进入世界才能预览。");
        }
        HitResult hit = minecraft.f_91077_;
        // A hit that is not a MISS places the preview where it landed; with no hit result, or a
        // miss, it falls back to the point PREVIEW_REACH ahead.
        Vec3 position = hit != null && hit.m_6662_() != HitResult.Type.MISS ? hit.m_82450_()
                : minecraft.f_91074_.m_146892_().m_82549_(minecraft.f_91074_.m_20154_().m_82490_(PREVIEW_REACH));
        // Each call restarts the full PREVIEW_TICKS span from the current level tick.
        preview = new Preview(position, near, minecraft.f_91073_.m_46467_() + PREVIEW_TICKS);
        return String.format("已在准星位置 (%.1f, %.1f, %.1f) 预览击毁%s烟60秒。", position.f_82479_, position.f_82480_,
                position.f_82481_, near ? "短" : "长");
    }

    /** Stops new puffs; those in the air fade on their own. */
    public static void stopPreview() {
        preview = null;
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        // Only the END phase counts, so each tick emits once; the other early exits leave the
        // preview untouched, so its expiry check simply waits.
        if (event.phase != TickEvent.Phase.END || minecraft.m_91104_() || level == null) {
            return;
        }
        // Read once so every vehicle and the preview share one clock value this tick.
        long tick = level.m_46467_();
        for (Entity entity : level.m_104735_()) {
            // Only destroyed vehicles whose remote flag is false smoke; any other entity is
            // ignored.
            if (entity instanceof AbstractVehicle vehicle && vehicle.isDestroyed() && !vehicle.remote) {
                Vec3 base = vehicle.m_20182_().m_82520_(0.0D, vehicle.m_20206_(), 0.0D);
                // Floored at 0.5 so very narrow vehicles still smoke visibly: a width of 0.6 gives
                // 0.3, raised to 0.5; a width of 4 gives 2.
                double halfWidth = Math.max(0.5D, vehicle.m_20205_() * 0.5D);
                // Adding the entity id times 7 (times 3 for the near puffs) shifts each wreck's
                // clock, so with period 2 id 1 emits on odd ticks and id 2 on even ones, and their
                // circling sources sit at different angles.
                emitLong(level, minecraft.f_91061_, base, halfWidth, tick + vehicle.m_19879_() * 7L);
                // The near puffs start from the vehicle's own position, not the raised base used
                // by the column.
                emitNear(level, minecraft.f_91061_, vehicle.m_20182_(), halfWidth, tick + vehicle.m_19879_() * 3L);
            }
        }
        // The preview uses the bare tick with no offset and stands in for a wreck of
        // PREVIEW_HALF_WIDTH.
        if (preview != null) {
            // Expiry is checked before emitting, so the last smoking tick is endTick - 1.
            if (tick >= preview.endTick()) {
                preview = null;
            } else if (preview.near()) {
                emitNear(level, minecraft.f_91061_, preview.position(), PREVIEW_HALF_WIDTH, tick);
            } else {
                emitLong(level, minecraft.f_91061_, preview.position(), PREVIEW_HALF_WIDTH, tick);
            }
        }
    }

    /** Every emit period: one dark core puff and one lighter outer puff from the circling source. */
    static void emitLong(ClientLevel level, ParticleEngine engine, Vec3 base, double halfWidth, long tick) {
        RVP_WreckSmokeDebugSettings.Values values = RVP_WreckSmokeDebugSettings.LIVE;
        // The period is clamped to at least 1 so a zero or negative setting emits every tick
        // instead of dividing by zero.
        if (tick % Math.max(1, values.integer(RVP_WreckSmokeDebugSettings.Parameter.EMIT_PERIOD)) != 0L) {
            return;
        }
        RandomSource random = level.f_46441_;
        // The source goes once round per PHASE_PERIOD ticks: with a period of 40, tick 10 gives a
        // quarter turn (pi/2).
        double phase = Math.PI * 2.0D * tick / values.value(RVP_WreckSmokeDebugSettings.Parameter.PHASE_PERIOD);
        double radius = values.value(RVP_WreckSmokeDebugSettings.Parameter.HORIZONTAL_OFFSET);
        // x follows cos(phase) and z follows sin shifted by Z_PHASE degrees, so Z_PHASE 0 traces a
        // circle of radius HORIZONTAL_OFFSET while 90 makes both follow cos and the path collapses
        // to a diagonal line; height is LONG_VERTICAL_OFFSET plus a random 0 to
        // LONG_VERTICAL_JITTER.
        Vec3 source = base.m_82520_(Math.cos(phase) * radius,
                values.value(RVP_WreckSmokeDebugSettings.Parameter.LONG_VERTICAL_OFFSET)
                        + random.m_188500_() * values.value(RVP_WreckSmokeDebugSettings.Parameter.LONG_VERTICAL_JITTER),
                Math.sin(phase + Math.toRadians(values.value(RVP_WreckSmokeDebugSettings.Parameter.Z_PHASE))) * radius);
        // Size grows with the wreck: halfWidth 1.5 and SIZE_SCALE 2 give a core puff of 3.
        float coreSize = (float) (halfWidth * values.value(RVP_WreckSmokeDebugSettings.Parameter.SIZE_SCALE));
        int lifetime = values.integer(RVP_WreckSmokeDebugSettings.Parameter.LIFETIME);
        // The core puff is made at the source itself and told the source height as its origin.
        engine.m_107344_(longPuff(level, source, source.f_82480_, coreSize, lifetime,
                RVP_WreckSmokeDebugSettings.Parameter.LONG_CORE_GREY, RVP_WreckSmokeDebugSettings.Parameter.CORE_ALPHA_SCALE));
        double shift = halfWidth * values.value(RVP_WreckSmokeDebugSettings.Parameter.LONG_OUTER_OFFSET_SCALE);
        // The outer puff lands in a box around the source, up to shift/2 to either side
        // horizontally and 0 to shift/2 above it, never below.
        Vec3 outer = source.m_82520_((random.m_188500_() - 0.5D) * shift, random.m_188500_() * shift * 0.5D, (random.m_188500_() - 0.5D) * shift);
        // It still passes the source's height as originY, not its own, so both puffs share one
        // reference height.
        engine.m_107344_(longPuff(level, outer, source.f_82480_,
                coreSize * (float) values.value(RVP_WreckSmokeDebugSettings.Parameter.OUTER_SIZE_SCALE), lifetime,
                RVP_WreckSmokeDebugSettings.Parameter.LONG_OUTER_GREY, RVP_WreckSmokeDebugSettings.Parameter.OUTER_ALPHA_SCALE));
    }

    /**
     * Builds one column puff: random drift and updraft from the live settings, then alpha and grey
     * drawn around the original means and handed to RVP_WreckSmokeLogic with the given tuning
     * parameters.
     */
    private static RVP_WreckSmokeParticle longPuff(ClientLevel level, Vec3 at, double originY, float size, int lifetime,
                                                   RVP_WreckSmokeDebugSettings.Parameter grey,
                                                   RVP_WreckSmokeDebugSettings.Parameter alphaScale) {
        RVP_WreckSmokeDebugSettings.Values values = RVP_WreckSmokeDebugSettings.LIVE;
        RandomSource random = level.f_46441_;
        double spread = values.value(RVP_WreckSmokeDebugSettings.Parameter.LONG_INITIAL_SPREAD);
        // Horizontal drift is uniform within plus or minus spread/2 on each axis; the updraft is a
        // random point between LONG_INITIAL_UPDRAFT_MIN and MAX.
        Vec3 velocity = new Vec3((random.m_188500_() - 0.5D) * spread,
                Mth.m_14139_(random.m_188500_(), values.value(RVP_WreckSmokeDebugSettings.Parameter.LONG_INITIAL_UPDRAFT_MIN),
                        values.value(RVP_WreckSmokeDebugSettings.Parameter.LONG_INITIAL_UPDRAFT_MAX)),
                (random.m_188500_() - 0.5D) * spread);
        // Raw alpha is drawn from 0.6 to 0.8 and raw grey from 0.1 to 0.2 before
        // RVP_WreckSmokeLogic applies the variation and scale settings.
        return new RVP_WreckSmokeParticle(level, at.f_82479_, at.f_82480_, at.f_82481_, velocity, originY, size,
                RVP_WreckSmokeLogic.alpha(ORIGINAL_ALPHA_MEAN + (random.m_188501_() - 0.5F) * 0.2F, ORIGINAL_ALPHA_MEAN,
                        values.value(RVP_WreckSmokeDebugSettings.Parameter.LONG_ALPHA_VARIATION), values.value(alphaScale)),
                RVP_WreckSmokeLogic.grey(ORIGINAL_GREY_MEAN + (random.m_188501_() - 0.5F) * 0.1F, ORIGINAL_GREY_MEAN,
                        values.value(grey), values.value(RVP_WreckSmokeDebugSettings.Parameter.LONG_GREY_VARIATION)),
                lifetime, rollSpeed(random, values.value(RVP_WreckSmokeDebugSettings.Parameter.LONG_ROLL_SPEED)));
    }

    /** Every near period: a few short puffs inside the hull's footprint, as many as its width gives. */
    static void emitNear(ClientLevel level, ParticleEngine engine, Vec3 base, double halfWidth, long tick) {
        // A snapshot is taken once so every puff of this burst uses the same settings, and the
        // same snapshot is handed to each particle.
        RVP_WreckSmokeDebugSettings.Snapshot values = RVP_WreckSmokeDebugSettings.snapshot();
        if (tick % Math.max(1, values.integer(RVP_WreckSmokeDebugSettings.Parameter.NEAR_EMIT_PERIOD)) != 0L) {
            return;
        }
        RandomSource random = level.f_46441_;
        // Width in whole blocks, at least 1, sets the base count before NEAR_COUNT_SCALE and the
        // random are applied: halfWidth 1.5 gives 3, halfWidth 0.2 rounds to 0 and is raised to 1.
        int count = RVP_WreckSmokeLogic.nearCount(Math.max(1, (int) Math.round(halfWidth * 2.0D)),
                values.value(RVP_WreckSmokeDebugSettings.Parameter.NEAR_COUNT_SCALE), random);
        double reach = halfWidth * values.value(RVP_WreckSmokeDebugSettings.Parameter.NEAR_SOURCE_SCALE);
        double spread = values.value(RVP_WreckSmokeDebugSettings.Parameter.NEAR_INITIAL_SPREAD);
        for (int i = 0; i < count; i++) {
            // Each puff starts in a square of plus or minus reach around the base, lifted
            // NEAR_VERTICAL_OFFSET plus 0 to reach/2.
            Vec3 at = base.m_82520_((random.m_188500_() * 2.0D - 1.0D) * reach,
                    values.value(RVP_WreckSmokeDebugSettings.Parameter.NEAR_VERTICAL_OFFSET) + random.m_188500_() * reach * 0.5D,
                    (random.m_188500_() * 2.0D - 1.0D) * reach);
            Vec3 velocity = new Vec3((random.m_188500_() - 0.5D) * spread,
                    Mth.m_14139_(random.m_188500_(), values.value(RVP_WreckSmokeDebugSettings.Parameter.NEAR_INITIAL_UPDRAFT_MIN),
                            values.value(RVP_WreckSmokeDebugSettings.Parameter.NEAR_INITIAL_UPDRAFT_MAX)),
                    (random.m_188500_() - 0.5D) * spread);
            // Lifetime is a whole number from MIN to MAX inclusive: MIN 20 and MAX 40 draw from 21
            // values, 20 to 40. MAX must not be below MIN, or the bound passed to the random is
            // not positive.
            int lifetime = values.integer(RVP_WreckSmokeDebugSettings.Parameter.NEAR_LIFETIME_MIN) + random.m_188503_(
                    values.integer(RVP_WreckSmokeDebugSettings.Parameter.NEAR_LIFETIME_MAX)
                            - values.integer(RVP_WreckSmokeDebugSettings.Parameter.NEAR_LIFETIME_MIN) + 1);
            // Puff size is 0.6 of the half-width times NEAR_SIZE_SCALE, so halfWidth 1.5 and scale
            // 1 give 0.9.
            engine.m_107344_(new RVP_NearSmokeParticle(level, at.f_82479_, at.f_82480_, at.f_82481_, velocity,
                    (float) (halfWidth * 0.6D * values.value(RVP_WreckSmokeDebugSettings.Parameter.NEAR_SIZE_SCALE)),
                    RVP_WreckSmokeLogic.alpha(ORIGINAL_ALPHA_MEAN + (random.m_188501_() - 0.5F) * 0.2F, ORIGINAL_ALPHA_MEAN,
                            values.value(RVP_WreckSmokeDebugSettings.Parameter.NEAR_ALPHA_VARIATION),
                            values.value(RVP_WreckSmokeDebugSettings.Parameter.NEAR_ALPHA_SCALE)),
                    RVP_WreckSmokeLogic.grey(ORIGINAL_GREY_MEAN + (random.m_188501_() - 0.5F) * 0.1F, ORIGINAL_GREY_MEAN,
                            values.value(RVP_WreckSmokeDebugSettings.Parameter.NEAR_GREY),
                            values.value(RVP_WreckSmokeDebugSettings.Parameter.NEAR_GREY_VARIATION)),
                    lifetime, rollSpeed(random, values.value(RVP_WreckSmokeDebugSettings.Parameter.NEAR_ROLL_SPEED)), values));
        }
    }

    /** Degrees per second, either way round, as radians per tick. */
    private static float rollSpeed(RandomSource random, double maxDegreesPerSecond) {
        // Picks a rate uniformly between -max and +max, divides by 20 ticks per second and
        // converts to radians: max 40 gives at most 2 degrees, about 0.035 radians, per tick.
        return (float) Math.toRadians((random.m_188500_() * 2.0D - 1.0D) * maxDegreesPerSecond / 20.0D);
    }
}
