/*
 * Describes one fire-support profile as records nested in a top-level record; only
 * RoundRule.resolve and ParameterSpec.accept hold logic. A request names a munition, a fire mode
 * and a pattern by their ids, which look them up in the three maps. A phase's round count is
 * resolved from the request parameters, and each parameter value is checked and snapped against
 * its spec.
 */
package org.zenmerio.rvp.firesupport.data;

import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;
import org.zenmerio.rvp.firesupport.pattern.RVP_FireSupportPatternTypes;

/**
 * One fire-support profile: how a call is made (holder, call stage), how it strikes (munitions,
 * fire modes with their phases, aim patterns) and the limits every request is checked against.
 * Munitions, fire modes and patterns are keyed by their ids, which requests name.
 */
public record RVP_FireSupportProfile(
        int formatVersion,
        String nameKey,
        Item item,
        HolderPolicy holderPolicy,
        CallStage call,
        StrikeStage strike,
        Limits limits,
        Map<String, Munition> munitions,
        Map<String, FireMode> fireModes,
        Map<String, PatternPreset> patterns) {

    /** How the call shows to the player (translation key). */
    public record Item(String nameKey) {
    }

    /** The hands a request may come from: "main" and/or "off". */
    public record HolderPolicy(Set<String> hands) {
    }

    /**
     * The call before the first round: its length, and what during it ends the mission (caller
     * died, caller left the target's dimension, caller disconnected, caller moved out of range).
     */
    public record CallStage(
            int durationTicks,
            boolean cancelOnDeath,
            boolean cancelOnDimensionChange,
            boolean cancelOnDisconnect,
            boolean cancelOnRangeLoss) {
    }

    /** A round waits at most chunkTimeoutTicks for its chunks to load. */
    public record StrikeStage(int chunkTimeoutTicks) {
    }

    /**
     * Target distance in metres from the caller, rounds per mission, active missions per player and
     * on the server, ticks between requests of one player, mission length, chunks a mission may
     * hold loaded and rounds fired in one tick.
     */
    public record Limits(
            double minTargetDistanceM,
            double maxTargetDistanceM,
            int maxRounds,
            int maxMissionsPerPlayer,
            int maxMissionsGlobal,
            int requestCooldownTicks,
            int maxMissionTicks,
            int maxForcedChunks,
            int maxRoundsPerTick) {
    }

    /**
     * A munition: at most maxRoundsPerCall rounds per call, each from one of its weapons (picked by
     * weight). ignoreFluids aims at the floor under water instead of the water surface.
     */
    public record Munition(
            String id,
            String nameKey,
            int maxRoundsPerCall,
            boolean ignoreFluids,
            List<MunitionWeapon> weapons) {
    }

    /** A weapon of a munition and how its rounds are delivered (data parsed by the delivery type). */
    public record MunitionWeapon(
            ResourceLocation weaponId,
            int weight,
            ResourceLocation deliveryType,
            @Nullable Object delivery) {
    }

    /**
     * A fire mode: phases fired one after the other; its scales stretch every pattern offset and
     * every interval.
     */
    public record FireMode(
            String id,
            String nameKey,
            double dispersionScale,
            double intervalScale,
            List<Phase> phases) {
    }

    /**
     * A phase: it starts delayTicks after the one before, fires its rounds intervalTicks apart,
     * aims with patternId when given (else the request's pattern), and with needsCaller only while
     * the caller is online and alive.
     */
    public record Phase(
            String id,
            String nameKey,
            boolean needsCaller,
            int delayTicks,
            RoundRule rounds,
            int intervalTicks,
            @Nullable String patternId) {
    }

    /**
     * A phase's round count: the request parameter of that name clamped to min..max when both are
     * given, else the fixed count.
     */
    public record RoundRule(
            @Nullable Integer min,
            @Nullable Integer max,
            @Nullable String parameter,
            int rounds) {
        /**
         * A missing parameter name, or a parameter the request does not carry, gives the fixed
         * count. Otherwise the value is rounded, raised to min and lowered to max, each bound
         * applied on its own: 7.6 with min 2 and max 6 rounds to 8 and ends at 6, while with only
         * min 2 it stays 8.
         */
        public int resolve(Map<String, Double> parameters) {
            Double value = parameter == null ? null : parameters.get(parameter);
            if (value == null) {
                return rounds;
            }
            // Math.round sends halves upward, so 2.5 becomes 3 and -2.5 becomes -2.
            int count = (int) Math.round(value);
            if (min != null) {
                count = Math.max(min, count);
            }
            return max != null ? Math.min(max, count) : count;
        }
    }

    /** An aim pattern with the parameters a request may set. */
    public record PatternPreset(
            String id,
            String nameKey,
            ResourceLocation type,
            Map<String, ParameterSpec> parameters,
            RVP_FireSupportPatternTypes.Pattern pattern) {
    }

    /** A request parameter: its default, range, step and unit. */
    public record ParameterSpec(double defaultValue, double min, double max, double step, String unit) {
        /** The value snapped to the step from min, or null when it is not finite or out of range. */
        @Nullable
        public Double accept(double value) {
            // NaN, infinities and values outside min..max are refused rather than clamped.
            if (!Double.isFinite(value) || value < min || value > max) {
                return null;
            }
            // The value is rounded to a whole number of steps from min and then capped at max,
            // because the nearest step can overshoot. With min 0, max 10 and step 4, the value 10
            // becomes round(2.5) = 3 steps = 12, capped to 10, while 8 stays 8. A step of 0 or
            // less keeps the value as given.
            return step > 0.0D ? Math.min(max, min + Math.round((value - min) / step) * step) : value;
        }
    }
}
