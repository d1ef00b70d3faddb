/*
 * Keeps a static stack of the vehicles being drawn, each with its partial tick. open pushes a
 * Context, the Context's close takes it off again, and current peeks at the innermost. Open it
 * with try-with-resources so that close runs even when a render throws; a context left behind
 * would stay as current for later draws.
 */
package org.zenmerio.rvp.client.render;

import java.util.ArrayDeque;
import java.util.Deque;

import org.jetbrains.annotations.Nullable;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;

/**
 * The vehicle whose model is being drawn right now, so code deep in the model's bone pass (which
 * sees only the model) knows which vehicle it draws. Opened around a vehicle's render; nested
 * renders (a vehicle drawn inside another's) stack.
 */
public final class RVP_CockpitPassengerRenderContext {
    private static final Deque<Context> STACK = new ArrayDeque<>();

    private RVP_CockpitPassengerRenderContext() {
    }

    public record Context(AbstractVehicle vehicle, float partialTick) implements AutoCloseable {
        /** Ends this vehicle's render. */
        @Override
        public void close() {
            // Removes the first equal context rather than popping. Records compare by value, so
            // two contexts for the same vehicle and tick are interchangeable here.
            STACK.remove(this);
        }
    }

    public static Context open(AbstractVehicle vehicle, float partialTick) {
        Context context = new Context(vehicle, partialTick);
        // push adds to the head, which is where current's peek reads.
        STACK.push(context);
        return context;
    }

    /** The innermost vehicle being drawn, or null outside any vehicle render. */
    @Nullable
    public static Context current() {
        return STACK.peek();
    }
}
