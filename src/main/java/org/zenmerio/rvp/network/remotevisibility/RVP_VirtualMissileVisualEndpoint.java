/*
 * Passes virtual missile visual snapshots to a single consumer that can be set once; until then
 * the default consumer ignores every message.
 */
package org.zenmerio.rvp.network.remotevisibility;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

/** Hand-off point for virtual missile visual snapshots; the sink can be installed once. */
public final class RVP_VirtualMissileVisualEndpoint {
    private static volatile Consumer<S2CVirtualMissileVisualSnapshot> sink = message -> { };
    private static final AtomicBoolean INSTALLED = new AtomicBoolean();

    private RVP_VirtualMissileVisualEndpoint() { }

    public static void install(Consumer<S2CVirtualMissileVisualSnapshot> consumer) {
        Objects.requireNonNull(consumer, "consumer");
        // compareAndSet lets exactly one caller win when several install at the same time, and
        // every later call throws instead of replacing the consumer.
        if (!INSTALLED.compareAndSet(false, true)) {
            throw new IllegalStateException("Visual sink already installed");
        }
        sink = consumer;
    }

    public static void accept(S2CVirtualMissileVisualSnapshot message) {
        sink.accept(message);
    }
}
