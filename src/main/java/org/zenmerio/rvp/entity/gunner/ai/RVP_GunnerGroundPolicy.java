/*
 * Decides each tick how a ground gunner vehicle should drive, returning a Command of forward,
 * backward, left and right flags plus a phase label. engage and launcher route into tactical(),
 * which keeps the vehicle at a randomly rolled standoff distance with reload retreats,
 * repositioning maneuvers and breaks from long reversing; launcher parks when it holds combat ammo
 * and patrols when it has no target. recover is separate stuck detection that returns null unless
 * a recovery is running. All memory lives in the caller-owned state objects, which these calls
 * mutate. Randomness comes through RandomInput.
 */
package org.zenmerio.rvp.entity.gunner.ai;

public final class RVP_GunnerGroundPolicy {
    private static final double STANDOFF_DEADBAND = 8.0;
    /**
     * Closing speed, in distance units per tick, above which a reloading vehicle starts reversing
     * even when it is only slightly inside its retreat distance.
     */
    private static final double CLOSING_SPEED_TRIGGER = 0.12;
    /**
     * The reload reverse runs for 80 to 140 ticks inclusive, rolled once per reverse.
     */
    private static final int RELOAD_REVERSE_TICK_MIN = 80;
    private static final int RELOAD_REVERSE_TICK_MAX = 140;
    /**
     * Back-off limits are base plus nextInt(jitter), giving 45 to 70 ticks for vehicles and 28 to
     * 45 for creatures.
     */
    private static final int VEHICLE_BACKOFF_LIMIT_BASE = 45;
    private static final int VEHICLE_BACKOFF_LIMIT_JITTER = 26;
    private static final int CREATURE_BACKOFF_LIMIT_BASE = 28;
    private static final int CREATURE_BACKOFF_LIMIT_JITTER = 18;
    /**
     * A reverse break lasts 25 to 45 ticks inclusive.
     */
    private static final int REVERSE_BREAK_TICK_MIN = 25;
    private static final int REVERSE_BREAK_TICK_MAX = 45;

    private RVP_GunnerGroundPolicy() {
    }

    /**
     * The source of every random choice; bounds follow the nextInt(bound) convention of returning
     * 0 to bound-1.
     */
    public interface RandomInput {
        int nextInt(int bound);

        float nextFloat();

        boolean nextBoolean();
    }

    public record Point(double x, double z) {
    }

    /**
     * A null target means no target; lookX and lookZ only serve evade() as a fallback direction
     * when the vehicle sits on top of its target.
     */
    public record Input(long tick, Point position, float yaw, double lookX, double lookZ, Point target,
                        boolean creatureTarget, boolean reloading, boolean launcher, boolean combatAmmo) {
    }

    /**
     * A stopDistance, or creatureStopDistance for creature targets, of zero or less turns off the
     * standoff behaviour and leaves only turning toward the target.
     */
    public record Settings(double stopDistance, int holdTick, int evadeMin, int evadeMax, float evadeYaw,
                           int stuckCheckTick, double stuckDistance, int recoveryTick, int turnIntervalMin,
                           int turnIntervalMax, float turnAngleMin, float turnAngleMax, int turnDuration,
                           double standoffJitter, double reloadReverseRatio, double repositionChance,
                           int repositionCooldownTick, double creatureStopDistance) {
    }

    /**
     * In the reversing phases, left and right are set mirrored compared with the forward phases
     * for the same yaw error.
     */
    public record Command(boolean forward, boolean backward, boolean left, boolean right, String phase) {
    }

    /**
     * hold and evade timers only count down through tick(), so a started hold stays in force until
     * the caller ticks the state.
     */
    public static class TacticalMoveState {
        private int holdTicks;
        private int evadeTicks;
        private float evadeYawBias;
        /**
         * Package-private so tactical() and the maneuver helpers can flip it; true while the
         * vehicle is backing away.
         */
        boolean reversing;

        public final void tick() {
            if (this.holdTicks > 0) {
                this.holdTicks--;
            }
            if (this.evadeTicks > 0) {
                this.evadeTicks--;
            }
        }

        /**
         * Negative durations are clamped to zero, which leaves that phase inactive.
         */
        public final void start(int hold, int evade, float bias) {
            this.holdTicks = Math.max(0, hold);
            this.evadeTicks = Math.max(0, evade);
            this.evadeYawBias = bias;
        }

        public final void clearTacticalEvade() {
            this.holdTicks = 0;
            this.evadeTicks = 0;
            this.evadeYawBias = 0.0f;
            this.reversing = false;
        }
    }

    /**
     * A standoffDistance or reloadRetreatDistance of -1 means not yet rolled, and Long.MIN_VALUE
     * in lastTick or lastBackOffTick means no earlier sample.
     */
    public static final class GroundEngagementState extends TacticalMoveState {
        private double standoffDistance = -1.0;
        private double reloadRetreatDistance = -1.0;
        private int maneuverTicks;
        private int maneuverKind;
        private float maneuverYawBias;
        private int maneuverCooldownTicks;
        private int reloadReverseTicks;
        private boolean reloadReverseSpent;
        private int settleHoldTicks;
        private int backOffStreak;
        private int backOffLimit = 45;
        private long lastBackOffTick = Long.MIN_VALUE;
        private int reverseBreakTicks;
        private float reverseBreakYawBias;
        private double lastDistance = -1.0;
        private long lastTick = Long.MIN_VALUE;
        private boolean lastReloading;
        /**
         * -1 until the first tactical call, then 0 for a vehicle target and 1 for a creature
         * target.
         */
        private int lastTargetKind = -1;

        public final void clearGroundTactics() {
            this.standoffDistance = -1.0;
            this.reloadRetreatDistance = -1.0;
            this.maneuverTicks = 0;
            this.maneuverKind = 0;
            this.maneuverYawBias = 0.0f;
            this.maneuverCooldownTicks = 0;
            this.reloadReverseTicks = 0;
            this.reloadReverseSpent = false;
            this.settleHoldTicks = 0;
            this.backOffStreak = 0;
            this.backOffLimit = 45;
            this.lastBackOffTick = Long.MIN_VALUE;
            this.reverseBreakTicks = 0;
            this.reverseBreakYawBias = 0.0f;
            this.lastDistance = -1.0;
            this.lastTick = Long.MIN_VALUE;
            this.lastReloading = false;
            this.lastTargetKind = -1;
        }
    }

    public static final class LauncherPositioningState extends TacticalMoveState {
        private final GroundPatrolState patrol = new GroundPatrolState();
    }

    public static final class GroundPatrolState {
        private int turnCooldownTicks;
        private int turningTicks;
        private float targetYaw;
    }

    public static final class StuckRecoveryState {
        private double lastCheckX;
        private double lastCheckZ;
        private int recoveryTicks;
        private int cooldownTicks;

        public void tick() {
            if (this.recoveryTicks > 0) {
                this.recoveryTicks--;
            }
            if (this.cooldownTicks > 0) {
                this.cooldownTicks--;
            }
        }
    }

    /**
     * Losing the target wipes both the evade timers and every ground tactic, so the next target
     * starts with freshly rolled distances.
     */
    public static Command engage(Input in, Settings settings, GroundEngagementState state, RandomInput random) {
        if (in.target() == null) {
            state.clearTacticalEvade();
            state.clearGroundTactics();
            return new Command(false, false, false, false, "NO_TARGET");
        }
        return tactical(in, settings, state, random, false);
    }

    /**
     * Combat ammo is checked before the target, so a launcher holding it stays parked even when a
     * target is present.
     */
    public static Command launcher(Input in, Settings settings, LauncherPositioningState state, RandomInput random) {
        if (in.combatAmmo()) {
            state.clearTacticalEvade();
            return new Command(false, false, false, false, "LAUNCHER_PARK");
        }
        if (in.target() == null) {
            return patrol(in, settings, state.patrol, random);
        }
        return tactical(in, settings, state, random, true);
    }

    private static Command tactical(Input in, Settings s, TacticalMoveState state, RandomInput random, boolean launcher) {
        double distance = distance(in);
        float yawDelta = targetYawDelta(in);
        // The creature stop distance applies only to the non-launcher path.
        double stop = !launcher && in.creatureTarget() ? s.creatureStopDistance() : s.stopDistance();
        boolean tacticalTarget = stop > 0.0;
        if (launcher) {
            // Hysteresis: with stop 20 the hold and evade begin at 20 or closer and are cleared
            // only beyond 36, so they keep running between those. They start only when both timers
            // are idle, so a running sequence is not restarted.
            if (tacticalTarget && distance <= stop) {
                if (state.holdTicks <= 0 && state.evadeTicks <= 0) {
                    // Evade length is evadeMin to evadeMax inclusive; Math.max(1, …) keeps the
                    // nextInt bound positive when evadeMax is below evadeMin.
                    state.start(s.holdTick(), s.evadeMin() + random.nextInt(Math.max(1, s.evadeMax() - s.evadeMin() + 1)), s.evadeYaw());
                }
            } else if (!tacticalTarget || distance > stop * 1.8) {
                state.clearTacticalEvade();
            }
            if (state.holdTicks > 0) {
                return new Command(false, false, false, false, "HOLD");
            }
            if (state.evadeTicks > 0) {
                return evade(in, yawDelta, state.evadeYawBias);
            }
            // Drives forward only beyond 1.2 times stop with the target within 80 degrees of the
            // nose; otherwise it turns in place, with an 8-degree deadband.
            return new Command(distance > stop * 1.2 && Math.abs(yawDelta) < 80.0f,
                    false, yawDelta < -8.0f, yawDelta > 8.0f, "APPROACH");
        }
        if (!tacticalTarget) {
            state.reversing = false;
            if (state instanceof GroundEngagementState ground) {
                ground.reverseBreakTicks = 0;
                ground.backOffStreak = 0;
                ground.lastBackOffTick = Long.MIN_VALUE;
            }
            return new Command(false, false, yawDelta < -8.0f, yawDelta > 8.0f, "HOLD");
        }

        // Every launcher call has returned above, so only engage reaches here, and it always
        // passes a GroundEngagementState.
        GroundEngagementState ground = (GroundEngagementState) state;
        double deadband = standoffDeadband(stop);
        // dt is at least 1 even for repeated calls in one tick. Example: 30.0 two ticks ago and
        // 29.7 now give a closing speed of 0.15, above the 0.12 trigger.
        double dt = ground.lastTick == Long.MIN_VALUE ? 0.0 : Math.max(1L, in.tick() - ground.lastTick);
        double closingSpeed = ground.lastDistance < 0.0 || dt <= 0.0 ? 0.0 : (ground.lastDistance - distance) / dt;
        ground.lastDistance = distance;
        ground.lastTick = in.tick();

        int targetKind = in.creatureTarget() ? 1 : 0;
        // Switching between creature and vehicle targets discards the rolled distances and
        // streaks, because their stop distances differ.
        if (ground.lastTargetKind != targetKind) {
            ground.lastTargetKind = targetKind;
            ground.standoffDistance = -1.0;
            ground.reloadRetreatDistance = -1.0;
            ground.maneuverTicks = 0;
            ground.settleHoldTicks = 0;
            ground.backOffStreak = 0;
            ground.lastBackOffTick = Long.MIN_VALUE;
            ground.reverseBreakTicks = 0;
            state.reversing = false;
        }
        if (ground.standoffDistance <= 0.0) {
            ground.standoffDistance = rollStandoff(stop, s, random);
            ground.reloadRetreatDistance = rollReloadRetreat(s, ground.standoffDistance, stop, random);
            // The first reposition is delayed by at least 40 ticks.
            ground.maneuverCooldownTicks = Math.max(40, s.repositionCooldownTick());
        }
        // These countdowns drop once per call, so durations are counted in calls.
        if (ground.maneuverCooldownTicks > 0) {
            ground.maneuverCooldownTicks--;
        }
        if (ground.reloadReverseTicks > 0) {
            ground.reloadReverseTicks--;
        }
        if (ground.settleHoldTicks > 0) {
            ground.settleHoldTicks--;
        }

        // When a reload finishes, a new standoff and retreat are rolled. If the vehicle already
        // sits within 1.5 deadbands of the new standoff, it settles for 12 to 30 ticks.
        // Repositioning is then held off for at least 40 to 100 ticks.
        if (ground.lastReloading && !in.reloading()) {
            ground.standoffDistance = rollStandoff(stop, s, random);
            ground.reloadRetreatDistance = rollReloadRetreat(s, ground.standoffDistance, stop, random);
            ground.maneuverTicks = 0;
            ground.reloadReverseTicks = 0;
            ground.reloadReverseSpent = false;
            ground.settleHoldTicks = Math.abs(distance - ground.standoffDistance) <= deadband * 1.5 ? 12 + random.nextInt(19) : 0;
            ground.maneuverCooldownTicks = Math.max(ground.maneuverCooldownTicks, 40 + random.nextInt(61));
            state.reversing = false;
        } else if (!ground.lastReloading && in.reloading()) {
            ground.reloadReverseTicks = 0;
            ground.reloadReverseSpent = false;
        }
        ground.lastReloading = in.reloading();

        if (in.reloading()) {
            ground.reverseBreakTicks = 0;
            ground.backOffStreak = 0;
            ground.lastBackOffTick = Long.MIN_VALUE;
            if (in.creatureTarget()) {
                return new Command(false, false, yawDelta < -8.0f, yawDelta > 8.0f, "RELOAD_HOLD");
            }
            // Reverses when clearly inside the retreat distance, or when the target closes fast
            // while the vehicle is within one deadband beyond it.
            boolean needReverse = distance < ground.reloadRetreatDistance - deadband
                    || closingSpeed > CLOSING_SPEED_TRIGGER && distance < ground.reloadRetreatDistance + deadband;
            // Starts only while the target is in front, only once per reload, and only after any
            // earlier reverse timer has run out.
            if (!state.reversing && needReverse && frontFacing(yawDelta) && !ground.reloadReverseSpent && ground.reloadReverseTicks <= 0) {
                state.reversing = true;
                ground.reloadReverseTicks = RELOAD_REVERSE_TICK_MIN
                        + random.nextInt(RELOAD_REVERSE_TICK_MAX - RELOAD_REVERSE_TICK_MIN + 1);
            }
            // Only timer expiry marks the reverse as spent. Stopping early by reaching the retreat
            // distance, or by turning away, lets another reverse start once the leftover timer has
            // counted down.
            if (state.reversing && (distance >= ground.reloadRetreatDistance + deadband || !frontFacing(yawDelta) || ground.reloadReverseTicks <= 0)) {
                state.reversing = false;
                if (ground.reloadReverseTicks <= 0) {
                    ground.reloadReverseSpent = true;
                }
            }
            if (state.reversing) {
                return new Command(false, true, yawDelta > 8.0f, yawDelta < -8.0f, "RELOAD_REVERSE");
            }
            return new Command(false, false, yawDelta < -8.0f, yawDelta > 8.0f, "RELOAD_HOLD");
        }

        // A running reverse break or maneuver outranks the settle hold and the standoff logic.
        if (ground.reverseBreakTicks > 0) {
            ground.reverseBreakTicks--;
            return reverseBreakCommand(ground, yawDelta);
        }
        if (ground.maneuverTicks > 0) {
            ground.maneuverTicks--;
            return maneuverCommand(ground, yawDelta, distance, "REPOSITION");
        }

        if (ground.settleHoldTicks > 0) {
            return new Command(false, false, yawDelta < -8.0f, yawDelta > 8.0f, "SETTLE_HOLD");
        }
        // Repositioning is considered only between 0.35 and 1.8 times the standoff (10.5 to 54 for
        // a standoff of 30). A failed roll waits 20 to 60 ticks before the next try.
        if (distance < ground.standoffDistance * 1.8 && distance > ground.standoffDistance * 0.35
                && ground.maneuverCooldownTicks <= 0 && frontFacing(yawDelta)) {
            if (random.nextFloat() < (float) s.repositionChance()) {
                startManeuver(ground, distance, yawDelta, random);
                // With repositionCooldownTick 100, the next reposition waits 100 to 150 ticks.
                ground.maneuverCooldownTicks = Math.max(0, s.repositionCooldownTick()) + random.nextInt(Math.max(1, s.repositionCooldownTick() / 2 + 1));
                return maneuverCommand(ground, yawDelta, distance, "REPOSITION");
            }
            ground.maneuverCooldownTicks = 20 + random.nextInt(41);
        }

        // Hysteresis: reversing starts below standoff minus deadband and stops only once the
        // vehicle is back at the full standoff.
        if (state.reversing) {
            if (distance >= ground.standoffDistance) {
                state.reversing = false;
            }
        } else if (distance < ground.standoffDistance - deadband) {
            state.reversing = true;
        }
        if (state.reversing && frontFacing(yawDelta)) {
            // The streak grows only on consecutive ticks. Any gap restarts it and rolls a new
            // limit, so a vehicle target breaks off after 45 to 70 straight ticks of backing.
            if (ground.lastBackOffTick == in.tick() - 1L) {
                ++ground.backOffStreak;
            } else {
                ground.backOffStreak = 0;
                ground.backOffLimit = (in.creatureTarget() ? CREATURE_BACKOFF_LIMIT_BASE : VEHICLE_BACKOFF_LIMIT_BASE)
                        + random.nextInt(in.creatureTarget() ? CREATURE_BACKOFF_LIMIT_JITTER : VEHICLE_BACKOFF_LIMIT_JITTER);
            }
            ground.lastBackOffTick = in.tick();
            if (ground.backOffStreak >= ground.backOffLimit) {
                startReverseBreak(ground, random);
                return reverseBreakCommand(ground, yawDelta);
            }
            return new Command(false, true, yawDelta > 8.0f, yawDelta < -8.0f, "BACK_OFF");
        }
        // Still reversing with the target off to the side or behind, so the vehicle stops and
        // turns instead of backing blind.
        if (state.reversing) {
            return new Command(false, false, yawDelta < -8.0f, yawDelta > 8.0f, "HOLD");
        }
        boolean approach = distance > ground.standoffDistance + deadband && Math.abs(yawDelta) < 80.0f;
        return new Command(approach, false, yawDelta < -8.0f, yawDelta > 8.0f, approach ? "APPROACH" : "HOLD");
    }

    /**
     * Returns null when no recovery is active, leaving the caller's normal command in force.
     * stuckCheckTick must be nonzero, because the modulo would throw.
     */
    public static Command recover(Input in, Settings s, StuckRecoveryState state) {
        float yawDelta = 0.0f;
        boolean desireMove = false;
        // Movement is wanted only with a target, and not for a launcher holding combat ammo,
        // beyond 1.6 times stop and within 25 degrees.
        if (in.target() != null && (!in.launcher() || !in.combatAmmo())) {
            yawDelta = targetYawDelta(in);
            double stop = !in.launcher() && in.creatureTarget() ? s.creatureStopDistance() : s.stopDistance();
            desireMove = distance(in) > stop * 1.6 && Math.abs(yawDelta) < 25.0f;
        }
        // The position is sampled only on check ticks outside cooldown. Moving less than
        // stuckDistance since the last sample while wanting to move starts recovery, then blocks
        // checks for twice the recovery time plus one interval.
        if (in.target() != null && in.tick() % s.stuckCheckTick() == 0L && state.cooldownTicks <= 0) {
            double dx = in.position().x() - state.lastCheckX;
            double dz = in.position().z() - state.lastCheckZ;
            if (desireMove && dx * dx + dz * dz < s.stuckDistance() * s.stuckDistance()) {
                state.recoveryTicks = s.recoveryTick();
                state.cooldownTicks = s.recoveryTick() * 2 + s.stuckCheckTick();
            }
            state.lastCheckX = in.position().x();
            state.lastCheckZ = in.position().z();
        }
        if (state.recoveryTicks <= 0) {
            return null;
        }
        // Recovery backs up and steers by the sign of the yaw error; with no target, yawDelta
        // stays 0 and the left flag is set.
        return new Command(false, true, yawDelta >= 0.0f, yawDelta < 0.0f, "RECOVERY");
    }

    /**
     * Clamps 12% of stop to between 2 and 8: stop 10 gives 2, stop 40 gives 4.8, stop 100 gives 8.
     */
    private static double standoffDeadband(double stopDistance) {
        return Math.max(2.0, Math.min(8.0, stopDistance * 0.12));
    }

    /**
     * Example: stop 30, jitter 0.2 and nextFloat 0.75 give factor 1 + 0.5 × 0.2 = 1.1 and a
     * standoff of 33. The factor never leaves 0.65 to 1.35.
     */
    private static double rollStandoff(double stopDistance, Settings s, RandomInput random) {
        double jitter = Math.max(0.0, Math.min(0.6, s.standoffJitter()));
        double factor = 1.0 + (random.nextFloat() * 2.0f - 1.0f) * (float) jitter;
        return stopDistance * Math.max(0.65, Math.min(1.35, factor));
    }

    /**
     * The ratio is clamped to between 1 and 2 and then varied by ±0.08. Example: stop 30, ratio
     * 1.5 and nextFloat 0.5 give 45, which beats the floor of standoff 33 plus deadband 3.6. The
     * floor keeps the retreat beyond the standoff band.
     */
    private static double rollReloadRetreat(Settings s, double standoff, double stopDistance, RandomInput random) {
        double ratio = Math.max(1.0, Math.min(2.0, s.reloadReverseRatio()));
        double factor = ratio + (random.nextFloat() * 2.0f - 1.0f) * 0.08;
        return Math.max(standoff + standoffDeadband(stopDistance), stopDistance * factor);
    }

    /**
     * Drives forward for 25 to 45 ticks, aimed 12 to 24 degrees to a random side of the target. It
     * cancels the back-off and any maneuver, and defers repositioning for at least 30 to 60 ticks.
     */
    private static void startReverseBreak(GroundEngagementState state, RandomInput random) {
        state.reverseBreakTicks = REVERSE_BREAK_TICK_MIN
                + random.nextInt(REVERSE_BREAK_TICK_MAX - REVERSE_BREAK_TICK_MIN + 1);
        float magnitude = 12.0f + random.nextFloat() * 12.0f;
        state.reverseBreakYawBias = random.nextBoolean() ? magnitude : -magnitude;
        state.backOffStreak = 0;
        state.lastBackOffTick = Long.MIN_VALUE;
        state.reversing = false;
        state.maneuverTicks = 0;
        state.maneuverCooldownTicks = Math.max(state.maneuverCooldownTicks, 30 + random.nextInt(31));
    }

    private static Command reverseBreakCommand(GroundEngagementState state, float yawDelta) {
        float desiredDelta = wrap(yawDelta + state.reverseBreakYawBias);
        return new Command(true, false, desiredDelta < -8.0f, desiredDelta > 8.0f, "REVERSE_BREAK");
    }

    /**
     * A target outside 80 degrees forces a pivot, kind 2. Being more than 12 beyond the standoff
     * forces forward, kind 0, and more than 12 inside forces backward, kind 1. Otherwise the kind
     * is random. Pivots last 18 to 30 ticks, the others 20 to 40, with a yaw offset of 10 to 20
     * degrees to either side.
     */
    private static void startManeuver(GroundEngagementState state, double distance, float yawDelta, RandomInput random) {
        if (!frontFacing(yawDelta)) {
            state.maneuverKind = 2;
            state.maneuverTicks = 18 + random.nextInt(13);
        } else if (distance > state.standoffDistance + 12.0) {
            state.maneuverKind = 0;
            state.maneuverTicks = 20 + random.nextInt(21);
        } else if (distance < state.standoffDistance - 12.0) {
            state.maneuverKind = 1;
            state.maneuverTicks = 20 + random.nextInt(21);
        } else {
            state.maneuverKind = random.nextInt(3);
            state.maneuverTicks = state.maneuverKind == 2 ? 18 + random.nextInt(13) : 20 + random.nextInt(21);
        }
        float magnitude = 10.0f + random.nextFloat() * 10.0f;
        state.maneuverYawBias = random.nextBoolean() ? magnitude : -magnitude;
        state.reversing = false;
    }

    /**
     * Forward maneuvers abort once closer than 0.55 times the standoff, and backward ones abort
     * when the target leaves the front arc. Both fall back to HOLD with maneuverTicks zeroed.
     */
    private static Command maneuverCommand(GroundEngagementState state, float yawDelta, double distance, String phase) {
        float desiredDelta = wrap(yawDelta + state.maneuverYawBias);
        if (state.maneuverKind == 0) {
            if (distance < state.standoffDistance * 0.55) {
                state.maneuverTicks = 0;
                return new Command(false, false, yawDelta < -8.0f, yawDelta > 8.0f, "HOLD");
            }
            return new Command(true, false, desiredDelta < -8.0f, desiredDelta > 8.0f, phase);
        }
        if (state.maneuverKind == 1) {
            if (!frontFacing(yawDelta)) {
                state.maneuverTicks = 0;
                return new Command(false, false, yawDelta < -8.0f, yawDelta > 8.0f, "HOLD");
            }
            return new Command(false, true, desiredDelta > 8.0f, desiredDelta < -8.0f, phase + "_BACK");
        }
        return new Command(false, false, desiredDelta < -8.0f, desiredDelta > 8.0f, phase + "_PIVOT");
    }

    /**
     * Heads away from the target plus the bias, driving forward when that heading is within 100
     * degrees of the nose and backward otherwise. When the target is more than 60 degrees off,
     * steering is forced toward the target's side.
     */
    private static Command evade(Input in, float targetYawDelta, float bias) {
        double dx = in.position().x() - in.target().x();
        double dz = in.position().z() - in.target().z();
        // Within 0.01 of the target the away direction is undefined, so the look vector is used
        // instead.
        if (dx * dx + dz * dz < 1.0E-4) {
            dx = in.lookX();
            dz = in.lookZ();
        }
        float delta = wrap(yawTo(dx, dz) + bias - in.yaw());
        boolean right = delta > 8.0f;
        boolean left = delta < -8.0f;
        if (Math.abs(targetYawDelta) > 60.0f) {
            if (targetYawDelta > 0.0f) {
                right = true;
                left = false;
            } else {
                left = true;
                right = false;
            }
        }
        return new Command(Math.abs(delta) < 100.0f, Math.abs(delta) >= 100.0f, left, right, "EVADE");
    }

    /**
     * Cycles through a timed turn to a random yaw, which ends early within 6 degrees, then a
     * cruise of turnIntervalMin to turnIntervalMax ticks, then the roll of the next turn.
     */
    public static Command patrol(Input in, Settings s, GroundPatrolState state, RandomInput random) {
        int cooldown = state.turnCooldownTicks;
        int turning = state.turningTicks;
        if (turning > 0) {
            state.turningTicks = turning - 1;
            float delta = wrap(state.targetYaw - in.yaw());
            if (Math.abs(delta) <= 6.0f) {
                state.turningTicks = 0;
            }
            return new Command(false, false, delta < -6.0f, delta > 6.0f, "PATROL_TURN");
        }
        if (cooldown > 0) {
            state.turnCooldownTicks = cooldown - 1;
            // While cruising, left is held for 40 ticks and released for 40, giving a gentle
            // weave.
            return new Command(true, false, (in.tick() / 40L) % 2L == 0L, false, "PATROL");
        }
        state.turnCooldownTicks = s.turnIntervalMin() + random.nextInt(Math.max(1, s.turnIntervalMax() - s.turnIntervalMin() + 1));
        float angle = s.turnAngleMin() + random.nextFloat() * Math.max(0.0f, s.turnAngleMax() - s.turnAngleMin());
        if (random.nextBoolean()) {
            angle = -angle;
        }
        state.targetYaw = in.yaw() + angle;
        state.turningTicks = s.turnDuration();
        return new Command(false, false, false, false, "PATROL_TURN_START");
    }

    /**
     * Yaw in degrees with 0 along +z and 90 along -x; for example x = -1, z = 0 gives 90.
     */
    private static float yawTo(double x, double z) {
        return (float) Math.toDegrees(-Math.atan2(x, z));
    }

    /**
     * Maps angles into [-180, 180): -190 becomes 170 and 540 becomes -180, since Java's % keeps
     * the sign of the dividend.
     */
    private static float wrap(float angle) {
        float wrapped = angle % 360.0f;
        if (wrapped >= 180.0f) {
            wrapped -= 360.0f;
        }
        if (wrapped < -180.0f) {
            wrapped += 360.0f;
        }
        return wrapped;
    }

    private static float targetYawDelta(Input in) {
        return wrap(yawTo(in.target().x() - in.position().x(), in.target().z() - in.position().z()) - in.yaw());
    }

    private static boolean frontFacing(float yawDelta) {
        return Math.abs(yawDelta) < 80.0f;
    }

    /**
     * Horizontal distance only; height differences are ignored.
     */
    private static double distance(Input in) {
        double dx = in.target().x() - in.position().x();
        double dz = in.target().z() - in.position().z();
        return Math.sqrt(dx * dx + dz * dz);
    }
}
