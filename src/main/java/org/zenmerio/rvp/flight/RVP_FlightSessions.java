/*
 * Decides which owner controls each vehicle in each dimension. There is one active session per key
 * and a first-in queue of waiting sessions per key. `acquire` returns the caller's existing
 * session or creates one with a new, increasing generation, which becomes active if the key is
 * free and is queued otherwise. A session is valid only while it is not closed, is still
 * registered, and its authorization supplier returns true. Closing the active session promotes the
 * first waiting session that is still authorized.
 */
package org.zenmerio.rvp.flight;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.BooleanSupplier;

public final class RVP_FlightSessions {
	private record Key(String dimension, UUID vehicleId) {}
	private final Map<Key, Session> sessions = new LinkedHashMap<>();
	private final Map<Key, LinkedHashMap<UUID, Session>> waiting = new LinkedHashMap<>();
	/**
	 * Pre-incremented, so the first generation is 1 and no generation repeats within one instance.
	 */
	private long nextGeneration;

	public Session acquire(UUID vehicleId, String dimension, UUID owner, BooleanSupplier authorization) {
		Objects.requireNonNull(vehicleId);
		Objects.requireNonNull(dimension);
		Objects.requireNonNull(owner);
		Objects.requireNonNull(authorization);
		// An unauthorized caller gets null and nothing is registered.
		if (!authorized(authorization)) return null;
		var key = new Key(dimension, vehicleId);
		var current = sessions.get(key);
		// Closing a stale active session may promote a waiter, so the map is read again.
		if (current != null && !current.valid()) {
			current.close();
			current = sessions.get(key);
		}
		if (current != null && current.owner.equals(owner)) return current;
		var queue = waiting.get(key);
		var existing = queue == null ? null : queue.get(owner);
		// A lapsed waiting entry for this owner is closed, which removes it from the queue, and a
		// fresh session goes to the back.
		if (existing != null && existing.valid()) return existing;
		if (existing != null) existing.close();
		var created = new Session(key, owner, ++nextGeneration, authorization);
		if (current == null) sessions.put(key, created);
		else waiting.computeIfAbsent(key, ignored -> new LinkedHashMap<>()).put(owner, created);
		return created;
	}

	/**
	 * Lists active sessions first, then waiting ones; the list may include sessions whose
	 * authorization has since lapsed.
	 */
	public List<Session> snapshot() {
		var result = new ArrayList<>(sessions.values());
		waiting.values().forEach(queue -> result.addAll(queue.values()));
		return List.copyOf(result);
	}

	public boolean controlled(UUID vehicleId, String dimension) {
		var s = sessions.get(new Key(dimension, vehicleId));
		return s != null && s.valid();
	}

	/**
	 * Entries are taken from the front of the queue; each rejected or already closed one is marked
	 * closed, and the first authorized one becomes active. If none qualifies, the key is left
	 * without an active session.
	 */
	private void promote(Key key) {
		var queue = waiting.get(key);
		if (queue == null) return;
		var iterator = queue.values().iterator();
		while (iterator.hasNext()) {
			var next = iterator.next();
			iterator.remove();
			if (!next.closed && authorized(next.authorization)) {
				sessions.put(key, next);
				break;
			}
			next.closed = true;
		}
		if (queue.isEmpty()) waiting.remove(key);
	}

	/**
	 * A supplier that throws a RuntimeException counts as a denial; other throwables propagate.
	 */
	private static boolean authorized(BooleanSupplier authorization) {
		try {
			return authorization.getAsBoolean();
		} catch (RuntimeException ignored) {
			return false;
		}
	}

	public final class Session {
		private final Key key;
		private final UUID owner;
		private final long generation;
		private final BooleanSupplier authorization;
		private RVP_FlightRequest request;
		private RVP_FlightTuning tuning;
		/**
		 * Starting at Long.MIN_VALUE lets the first submit pass at any tick; `fresh` stays false
		 * until then because `request` is null.
		 */
		private long expires = Long.MIN_VALUE;
		private long lastSubmitted = Long.MIN_VALUE;
		private boolean closed;

		private Session(Key key, UUID owner, long generation, BooleanSupplier authorization) {
			this.key = key;
			this.owner = owner;
			this.generation = generation;
			this.authorization = authorization;
		}

		public boolean submit(RVP_FlightRequest value, RVP_FlightTuning parameters, int validTicks, long tick) {
			if (!valid()) return false;
			// An older tick, or a lower revision of the same goal id, is accepted but ignored
			// (returns true); false means only that the session is not valid.
			if (tick < lastSubmitted || request != null && value != null
					&& request.goalId().equals(value.goalId()) && value.revision() < request.revision()) return true;
			// A null value keeps the previous request; on the first submit it builds a default
			// that normalises to Stabilize at the current altitude.
			request = value != null ? value : request != null ? request : new RVP_FlightRequest("stabilize", 0, null, null, null, null);
			tuning = parameters != null ? parameters : tuning != null ? tuning : RVP_FlightTuning.smoothCruise();
			lastSubmitted = tick;
			// Example: tick 100 and validTicks 50 give a window of 20, so the request is fresh
			// from tick 100 through 120, and the addition saturates instead of overflowing.
			var window = Math.max(1, Math.min(20, validTicks));
			expires = tick > Long.MAX_VALUE - window ? Long.MAX_VALUE : tick + window;
			return true;
		}

		/**
		 * Unlike `valid`, this does not consult the authorization supplier.
		 */
		public boolean current() { return !closed && sessions.get(key) == this; }
		public boolean valid() {
			var queue = waiting.get(key);
			return !closed && (current() || queue != null && queue.get(owner) == this) && authorized(authorization);
		}
		public RVP_FlightRequest request(long tick) {
			return valid() && tick >= lastSubmitted ? request : null;
		}
		public boolean fresh(long tick) {
			// Checks only timing and not validity, so callers pair it with `valid` or `request`.
			return request != null && tick >= lastSubmitted && tick <= expires;
		}
		public RVP_FlightTuning tuning() { return tuning; }
		public UUID vehicleId() { return key.vehicleId; }
		public String dimension() { return key.dimension; }
		public long generation() { return generation; }
		public UUID owner() { return owner; }

		public void close() {
			// Must be read before `closed` is set, because `current()` returns false once closed.
			var active = current();
			closed = true;
			var queue = waiting.get(key);
			if (queue != null) {
				// Removes the entry only if it maps to this instance, so a newer session of the
				// same owner stays.
				queue.remove(owner, this);
				if (queue.isEmpty()) waiting.remove(key);
			}
			if (active) {
				sessions.remove(key);
				promote(key);
			}
		}
	}
}
