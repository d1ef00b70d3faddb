/*
 * Builds one fixed-wing flight request from the current tactical facts and the previous State, and
 * returns it together with the next State and an attack-geometry flag. decide remembers the
 * tracked target for up to 60 ticks and chooses a phase in a fixed order: takeoff, return, SEAD,
 * patrol, then the approach, attack and disengage cycle. It then maps the phase to a goal,
 * altitude, limits and speed. The revision increases whenever the phase or the mission changes,
 * which lets callers match feedback to a request.
 */
package org.zenmerio.rvp.entity.gunner.flight;

import org.zenmerio.rvp.flight.RVP_FlightMath;
import org.zenmerio.rvp.flight.RVP_FlightRequest;
import org.zenmerio.rvp.flight.RVP_FlightTypes;

/**
 * Deterministic translation from gunner tactical facts to one fixed-wing flight request.
 */
public final class RVP_GunnerFlightPolicy {
    private RVP_GunnerFlightPolicy() {}

    public enum Phase { TAKEOFF, PATROL, APPROACH, ATTACK, DISENGAGE, RETURN, SEAD_AWAY, SEAD_TOWARD }
    public record Input(String goalId, long tick, RVP_FlightTypes.Vector position, double yaw,
                        double speed, double agl, boolean grounded,
                        RVP_FlightTypes.Vector home, int targetId, RVP_FlightTypes.Vector target,
                        RVP_FlightTypes.Vector velocity, boolean guided, boolean airTarget,
                        boolean interception, boolean missionDestroyed, double minimumRange, double maximumRange,
                        double altitudeMin, double altitudeMax, double combatRadius,
                        int attackTimeout, int disengageTimeout, int seadMode) {}
    public record State(Phase phase, long phaseSince, long lastTargetTick, int missionId,
                        RVP_FlightTypes.Vector lastTarget, RVP_FlightTypes.Vector lastVelocity,
                        long revision, boolean guided, boolean airTarget, double minimumRange,
                        double maximumRange, double takeoffHeading) {
        /**
         * Long.MIN_VALUE marks that no target has ever been tracked, and missionId -1 means no
         * mission; the initial phase is PATROL with a maximum range of 600.
         */
        public static State initial() { return new State(Phase.PATROL, 0, Long.MIN_VALUE, -1, null, null, 0, false, false, 0, 600, 0); }
    }
    public record Decision(RVP_FlightRequest request, State state, boolean attackGeometry) {}

    public static Decision decide(Input in, State old) {
        int mission = old.missionId();
        RVP_FlightTypes.Vector target = old.lastTarget();
        RVP_FlightTypes.Vector velocity = old.lastVelocity();
        long lastTick = old.lastTargetTick();
        // Interception targets never update the remembered mission, target position, guidance or
        // ranges; those values keep coming from the old state.
        boolean currentTracking = in.target() != null && !in.interception();
        boolean guided = currentTracking ? in.guided() : old.guided();
        boolean airTarget = currentTracking ? in.airTarget() : old.airTarget();
        double minRange = currentTracking ? in.minimumRange() : old.minimumRange();
        double maxRange = currentTracking ? in.maximumRange() : old.maximumRange();
        if (currentTracking) { mission = in.targetId(); target = in.target(); velocity = in.velocity(); lastTick = in.tick(); }
        // Checking for the sentinel first avoids an overflowing subtraction from Long.MIN_VALUE.
        // Memory expires after more than 60 ticks: a target last seen at tick 100 is still held at
        // 160 and cleared at 161.
        if (in.missionDestroyed() || (!currentTracking && (lastTick == Long.MIN_VALUE || in.tick() - lastTick > 60))) {
            mission = -1; target = null; velocity = null;
        }

        double homeDistance = in.position().subtract(in.home()).horizontalLength();
        double targetDistance = target == null ? Double.POSITIVE_INFINITY : target.subtract(in.position()).horizontalLength();
        // Turn radius v²/(g·tan 40°): at speed 50 it is 2500/8.22 ≈ 304, so breakDistance =
        // max(80, 91.2, 1.2·minRange), which is 91.2 when minRange is 0.
        double turnGeometry = in.speed() * in.speed() / (9.8 * Math.tan(Math.toRadians(40.0)));
        double breakDistance = Math.max(Math.max(80.0, turnGeometry * 0.30), minRange * 1.20);
        Phase phase = old.phase();
        // The branch order sets priority, so takeoff overrides return, return overrides SEAD, and
        // so on.
        if (in.grounded() || in.agl() < Math.min(40.0, in.altitudeMin())) {
            phase = Phase.TAKEOFF;
        } else if (in.combatRadius() > 0.0 && (homeDistance > in.combatRadius()
                || old.phase() == Phase.RETURN && homeDistance > in.combatRadius() * 0.75)) {
            phase = Phase.RETURN;
        } else if (in.seadMode() == 1) {
            phase = Phase.SEAD_AWAY;
        } else if (in.seadMode() == 2) {
            phase = Phase.SEAD_TOWARD;
        } else if (target == null) {
            phase = Phase.PATROL;
        } else {
            boolean newTarget = mission != old.missionId();
            // A new mission, or entry from any non-engagement phase, restarts at APPROACH.
            // phaseAge is still measured from the old phaseSince.
            if (newTarget || phase != Phase.APPROACH && phase != Phase.ATTACK && phase != Phase.DISENGAGE) phase = Phase.APPROACH;
            long phaseAge = in.tick() - old.phaseSince();
            // Closer than breakDistance, or an ATTACK older than attackTimeout, forces DISENGAGE.
            // DISENGAGE ends beyond 2.5× breakDistance or after disengageTimeout. ATTACK starts
            // within max(1.5× break, 0.9× maxRange), which is 540 for a 600 range, and is not left
            // just because the target moves further away.
            if (targetDistance < breakDistance || phase == Phase.ATTACK && phaseAge >= in.attackTimeout()) {
                phase = Phase.DISENGAGE;
            } else if (phase == Phase.DISENGAGE) {
                if (targetDistance > breakDistance * 2.5 || phaseAge >= in.disengageTimeout()) phase = Phase.APPROACH;
            } else if (targetDistance <= Math.max(breakDistance * 1.5, maxRange * 0.9)) {
                phase = Phase.ATTACK;
            }
        }

        // phaseSince and revision change together, only when the phase or mission differs from the
        // old state.
        long revision = old.revision() + (phase == old.phase() && mission == old.missionId() ? 0 : 1);
        long phaseSince = phase == old.phase() && mission == old.missionId() ? old.phaseSince() : in.tick();
        // The heading is latched on the tick TAKEOFF begins and kept while the old phase stays
        // TAKEOFF.
        double takeoffHeading = old.phase() == Phase.TAKEOFF ? old.takeoffHeading() : in.yaw();
        // ATTACK flies at altitudeMin; every other phase uses the midpoint, for example 200 for a
        // band of 100 to 300.
        double wantedAgl = phase == Phase.ATTACK ? in.altitudeMin() : (in.altitudeMin() + in.altitudeMax()) * 0.5;
        RVP_FlightRequest.Altitude altitude = RVP_FlightRequest.Altitude.agl(wantedAgl);
        RVP_FlightRequest.Goal goal;
        if (phase == Phase.TAKEOFF) {
            goal = new RVP_FlightRequest.Takeoff(takeoffHeading);
        } else if (phase == Phase.PATROL) {
            // The orbit radius is 45% of the combat radius with a floor of 80, such as 450 for
            // 1000; it is 250 when no radius is set.
            double radius = in.combatRadius() > 0.0 ? Math.max(80.0, in.combatRadius() * 0.45) : 250.0;
            goal = new RVP_FlightRequest.Orbit(in.home(), radius, 1);
        } else if (phase == Phase.RETURN) {
            double heading = RVP_FlightMath.yawTo(in.home().x() - in.position().x(), in.home().z() - in.position().z());
            // The second argument is max(40, a quarter of the combat radius), for example 250 for
            // a radius of 1000.
            goal = new RVP_FlightRequest.FlyTo(in.home(), Math.max(40.0, in.combatRadius() * 0.25), heading);
        } else if (phase == Phase.DISENGAGE || phase == Phase.SEAD_AWAY || target == null) {
            RVP_FlightTypes.Vector away = target == null ? new RVP_FlightTypes.Vector(-Math.sin(Math.toRadians(in.yaw())), 0,
                    Math.cos(Math.toRadians(in.yaw()))) : in.position().subtract(target);
            double heading = away.horizontalLength() > 1.0 ? RVP_FlightMath.yawTo(away.x(), away.z()) : in.yaw();
            goal = new RVP_FlightRequest.HoldCourse(heading);
        } else {
            // A missing velocity becomes a zero vector; the fourth argument is 0.25 for guided
            // weapons and 0.50 otherwise.
            goal = new RVP_FlightRequest.TrackPoint(target, velocity == null ? zero() : velocity,
                    lastTick, guided ? 0.25 : 0.50, 0.0);
            // Air targets are matched in world height. For an unguided ATTACK with altitudeMin 100
            // at distance 400, the height above the target is max(30, min(100, 80)) = 80.
            if (airTarget) altitude = RVP_FlightRequest.Altitude.worldY(target.y());
            else if (!guided && phase == Phase.ATTACK) {
                // Unguided attacks hold a bounded height above the target.
                altitude = RVP_FlightRequest.Altitude.worldY(target.y() + Math.max(30.0, Math.min(in.altitudeMin(), targetDistance * 0.20)));
            }
        }
        // The ceiling is the ground height (y minus agl) plus altitudeMax, and the floor is 20.
        // Bank is limited to 30° on patrol and 45° otherwise.
        RVP_FlightRequest.Limits limits = RVP_FlightRequest.Limits.cruiseDefaults()
                .withMaxBankDeg(phase == Phase.PATROL ? 30.0 : 45.0)
                .withAltitudeLimits(20.0, in.position().y() - in.agl() + in.altitudeMax());
        RVP_FlightRequest request = new RVP_FlightRequest(in.goalId(), revision, goal, altitude,
                RVP_FlightRequest.Speed.safeCruise(phase == Phase.PATROL ? 1.25 : 1.35), limits);
        // Requires live tracking and a distance between breakDistance and maxRange, so the flag
        // can be false during ATTACK whenever 1.5× breakDistance exceeds maxRange.
        boolean attack = currentTracking && (phase == Phase.ATTACK || phase == Phase.SEAD_TOWARD)
                && targetDistance >= breakDistance && targetDistance <= maxRange;
        // lastTick is stored even when the memory was cleared, so later expiry checks keep
        // measuring from the last real sighting.
        return new Decision(request, new State(phase, phaseSince, lastTick, mission, target, velocity,
                revision, guided, airTarget, minRange, maxRange, takeoffHeading), attack);
    }

    private static RVP_FlightTypes.Vector zero() { return new RVP_FlightTypes.Vector(0, 0, 0); }
}
