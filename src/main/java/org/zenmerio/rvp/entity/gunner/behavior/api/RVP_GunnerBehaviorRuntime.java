/*
 * A per-gunner store of behaviour state, keyed by string and holding any object type. Behaviours
 * read it with a type check that gives null on a mismatch, so a key reused with another type reads
 * as absent. anyState() lets one behaviour test state that others left under unknown keys. Nothing
 * is copied on the way in or out.
 */
package org.zenmerio.rvp.entity.gunner.behavior.api;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Per-gunner state of its behaviours, keyed by behaviour id (or a shared key such as
 * rvp:shared_fixed_wing). It lasts across ticks until removed or the gunner leaves its vehicle.
 */
public final class RVP_GunnerBehaviorRuntime {
    /**
     * LinkedHashMap keeps insertion order, so anyState() always tests states in the order they
     * were first put.
     */
    private final Map<String, Object> states = new LinkedHashMap<>();

    /** The state under the key when it is of the type, else null. */
    public <T> T getState(String key, Class<T> type) {
        Object state = this.states.get(key);
        // A missing key and a state of another type both give null.
        return type.isInstance(state) ? type.cast(state) : null;
    }

    public void putState(String key, Object state) {
        // An existing key is replaced; its original place in the order is kept.
        this.states.put(key, state);
    }

    public void removeState(String key) {
        this.states.remove(key);
    }

    /** Whether any state of the type, under whatever key, passes the test. */
    public boolean anyState(Class<?> type, Predicate<Object> test) {
        for (Object state : this.states.values()) {
            // Stops at the first match; the test only ever sees objects of the given type.
            if (type.isInstance(state) && test.test(state)) {
                return true;
            }
        }
        return false;
    }

    public void clear() {
        this.states.clear();
    }
}
