package org.zenmerio.rvp.client.state;

/** Tracks whether a key press is released quickly enough, in the same context, to count as a tap. */
final class RVP_ViewKeyTap {
	static final int NONE = -1;
	static final int OPEN = -2;
	/**
	 * 300 ms in nanoseconds. A slower release is not a tap.
	 */
	private static final long MAX_TAP_NANOS = 300_000_000L;
	private int context = NONE;
	private long started;

	void press(int context, long time) {
		// Repeat presses while held keep the first context and start time.
		if (!isPressed()) {
			this.context = context;
			this.started = time;
		}
	}

	boolean isPressed() {
		return context != NONE;
	}

	boolean release(int current, long time) {
		// The pressed state is cleared whether or not the tap is accepted.
		boolean accepted = isPressed() && context == current && time - started <= MAX_TAP_NANOS;
		cancel();
		return accepted;
	}

	void cancel() {
		context = NONE;
	}
}
