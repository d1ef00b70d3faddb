/*
 * Routes decoded ammo entity snapshots to one consumer installed at runtime; until install
 * succeeds, accept passes each message to the no-op and it is dropped.
 */
package org.zenmerio.rvp.network.remotevisibility;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

/** Client-side endpoint for remote ammunition entity snapshots; the sink can be installed once. */
public final class RVP_RemoteAmmoEntityEndpoint {
    private static final Consumer<S2CRemoteAmmoEntitySnapshot> NO_OP = message -> { };
    /**
     * Volatile so that a sink installed on one thread is seen by accept running on another.
     */
    private static volatile Consumer<S2CRemoteAmmoEntitySnapshot> sink = NO_OP;
    private static final AtomicBoolean INSTALLED = new AtomicBoolean();

    private RVP_RemoteAmmoEntityEndpoint() { }

    public static void install(Consumer<S2CRemoteAmmoEntitySnapshot> newSink) {
        Objects.requireNonNull(newSink, "newSink");
        // The flag flips only once, so a second install throws even when given the same consumer.
        if (!INSTALLED.compareAndSet(false, true)) {
            throw new IllegalStateException("RVP remote ammo entity sink is already installed");
        }
        sink = newSink;
    }

    public static void accept(S2CRemoteAmmoEntitySnapshot message) {
        sink.accept(Objects.requireNonNull(message, "message"));
    }
}
