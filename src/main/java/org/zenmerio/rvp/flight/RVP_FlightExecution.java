/*
 * Runs the controller for one vehicle across ticks, keeping the state, the last applied
 * observation and the last good airframe between calls. execute reads an observation, falling back
 * to an estimated read. It resolves the airframe from the source, the cache or a conservative
 * default, then solves. If solving fails it re-solves with a reduced request, then sends the
 * command through the executor. The stored state and observation, and the feedback built from the
 * solution, are replaced only when the command is applied, and the feedback gets extra status and
 * reason tags. Errors after input validation end in continuing, which clears the port if it still
 * owns the generation.
 */
package org.zenmerio.rvp.flight;

import java.util.function.Supplier;

final class RVP_FlightExecution {
    /**
     * A single controller is shared by every execution; its only field is a static constant, so
     * per-vehicle memory lives in state here.
     */
    private static final RVP_FixedWingFlightController CONTROLLER = new RVP_FixedWingFlightController();

    private RVP_FlightTypes.State state = RVP_FlightTypes.State.empty();
    private RVP_FlightTypes.Observation observation;
    private RVP_FlightTypes.Airframe airframe;
    private RVP_FlightTypes.Feedback feedback;
    private RVP_FlightExecutor.Result result;
    private String failure = "";

    void waiting(RVP_FlightRequest request, long tick) {
        result = RVP_FlightExecutor.Result.WAITING_FOR_CONTROL;
        feedback = new RVP_FlightTypes.Feedback(RVP_FlightTypes.Status.WAITING,
                "WAITING_FOR_CONTROL", request == null ? "stabilize" : request.goalId(),
                request == null ? 0L : request.revision(), tick, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D);
    }

    void execute(
            RVP_FlightExecutor executor,
            RVP_FlightExecutor.Port port,
            long generation,
            ObservationSource observationSource,
            Supplier<RVP_FlightTypes.Airframe> airframeSource,
            RVP_FlightRequest request,
            RVP_FlightTuning tuning,
            boolean stale
    ) {
        failure = "";
        String adjusted = "";
        RVP_FlightTypes.Observation fresh;
        try {
            // A failed fresh read is retried with fresh=false and tagged OBSERVATION_ESTIMATED. An
            // IllegalArgumentException from that retry is reported as invalid input, while other
            // failures and a null result go to continuing.
            try {
                fresh = observationSource.read(observation, true);
            } catch (RuntimeException exception) {
                failure = describe(exception);
                fresh = observationSource.read(observation, false);
                adjusted = "OBSERVATION_ESTIMATED";
            }
            if (fresh == null) throw new IllegalStateException("观察暂不可用");
        } catch (IllegalArgumentException exception) {
            failure = describe(exception);
            result = RVP_FlightExecutor.Result.INVALID_INPUT;
            feedback = null;
            return;
        } catch (RuntimeException exception) {
            continuing(port, generation, request, exception);
            return;
        }

        // The last successfully read airframe is reused when the source returns null or throws,
        // and the conservative default is used only when none was ever read.
        RVP_FlightTypes.Airframe resolvedAirframe = airframe;
        try {
            RVP_FlightTypes.Airframe value = airframeSource.get();
            if (value != null) {
                resolvedAirframe = value;
                airframe = value;
            } else {
                adjusted = "AIRFRAME_ESTIMATED";
            }
        } catch (RuntimeException exception) {
            failure = describe(exception);
            adjusted = "AIRFRAME_ESTIMATED";
        }
        if (resolvedAirframe == null) {
            resolvedAirframe = RVP_FlightTypes.Airframe.conservative();
            adjusted = "AIRFRAME_ESTIMATED";
        }

        try {
            boolean recovered = false;
            RVP_FlightTypes.Solution solution;
            try {
                solution = CONTROLLER.solve(fresh, resolvedAirframe, request, tuning, state);
            } catch (RuntimeException exception) {
                failure = describe(exception);
                recovered = true;
                adjusted = "CONTROL_FALLBACK_CONTINUING";
                // The fallback request keeps the goal id, revision, speed, limits, gear and
                // airbrake but passes null for the other two fields. It is solved with
                // smoothCruise and an empty state, so no prior memory is carried in.
                RVP_FlightRequest safe = new RVP_FlightRequest(request == null ? "stabilize" : request.goalId(),
                        request == null ? 0L : request.revision(), null, null,
                        request == null ? null : request.speed(),
                        request == null ? null : request.limits(),
                        request == null ? null : request.landingGear(),
                        request == null ? null : request.airbrake());
                solution = CONTROLLER.solve(fresh, resolvedAirframe, safe,
                        RVP_FlightTuning.smoothCruise(), RVP_FlightTypes.State.empty());
            }

            RVP_FlightExecutor.Result execution = executor.execute(port, solution.command());
            result = execution;
            // Only an applied command advances the state. ALREADY_APPLIED leaves the previous
            // feedback in place, while any other unapplied result clears it.
            if (execution.applied()) {
                state = solution.nextState();
                observation = fresh;
                feedback = solution.feedback();
                // Any adjustment or stale request downgrades the controller's status to LIMITED,
                // unless it is already RECOVERING.
                RVP_FlightTypes.Status status = recovered ? RVP_FlightTypes.Status.RECOVERING
                        : adjusted.isEmpty() && !stale ? feedback.status()
                        : feedback.status() == RVP_FlightTypes.Status.RECOVERING
                                ? feedback.status() : RVP_FlightTypes.Status.LIMITED;
                String reason = feedback.reason();
                // Tags are joined with semicolons after the controller's reason, for example
                // LOW_SPEED;AIRFRAME_ESTIMATED;REQUEST_STALE_CONTINUING.
                if (!adjusted.isEmpty()) reason += reason.isEmpty() ? "" : ";";
                if (!adjusted.isEmpty()) reason += adjusted;
                if (stale) reason += (reason.isEmpty() ? "" : ";") + "REQUEST_STALE_CONTINUING";
                if (execution == RVP_FlightExecutor.Result.APPLIED_ADJUSTED) {
                    reason += (reason.isEmpty() ? "" : ";") + "EXECUTION_ADJUSTED";
                }
                feedback = new RVP_FlightTypes.Feedback(status, reason, feedback.goalId(), feedback.revision(),
                        feedback.tick(), feedback.altitudeError(), feedback.speedError(),
                        feedback.headingError(), feedback.requestedRadius(), feedback.effectiveRadius());
            } else if (execution != RVP_FlightExecutor.Result.ALREADY_APPLIED) {
                feedback = null;
            }
        } catch (RuntimeException exception) {
            continuing(port, generation, request, exception);
        }
    }

    private void continuing(RVP_FlightExecutor.Port port, long generation,
                            RVP_FlightRequest request, RuntimeException exception) {
        failure = describe(exception);
        result = RVP_FlightExecutor.Result.CONTINUING;
        try {
            // A failure while clearing is swallowed so that the CONTINUING result and feedback are
            // still recorded.
            if (port.owns(generation)) port.clear();
        } catch (RuntimeException ignored) {
        }
        feedback = new RVP_FlightTypes.Feedback(RVP_FlightTypes.Status.RECOVERING,
                "CONTROL_CONTINUING", request == null ? "stabilize" : request.goalId(),
                request == null ? 0L : request.revision(), port.tick(), 0.0D, 0.0D, 0.0D, 0.0D, 0.0D);
    }

    private static String describe(RuntimeException exception) {
        // Produces the simple class name and the message joined by a colon, for example
        // IllegalStateException: followed by the message text.
        return exception.getClass().getSimpleName() + ":" + exception.getMessage();
    }

    RVP_FlightTypes.Feedback feedback() {
        return feedback;
    }

    RVP_FlightExecutor.Result result() {
        return result;
    }

    String failure() {
        return failure;
    }

    @FunctionalInterface
    interface ObservationSource {
        /**
         * Receives the last applied observation and whether a fresh read is wanted; it may return
         * null when no observation is available.
         */
        RVP_FlightTypes.Observation read(RVP_FlightTypes.Observation previous, boolean fresh);
    }
}
