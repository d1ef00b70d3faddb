// Stand-in for MAE's PlayingState: runner state "playing once", holding its clock, speed and next state.
package com.maydaymemory.mae.control.runner;

import java.util.function.LongSupplier;
import java.util.function.Supplier;

public class PlayingState implements IAnimationState {
    private final LongSupplier nanoTime;
    private final Supplier<? extends IAnimationState> next;
    private float speed = 1.0F;

    public PlayingState(LongSupplier nanoTime, Supplier<? extends IAnimationState> next) {
        this.nanoTime = nanoTime;
        this.next = next;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }
}
