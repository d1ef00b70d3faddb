// Stand-in for MAE's LoopingState: runner state "looping", holding its nanosecond clock.
package com.maydaymemory.mae.control.runner;

import java.util.function.LongSupplier;

public class LoopingState implements IAnimationState {
    private final LongSupplier nanoTime;

    public LoopingState(LongSupplier nanoTime) {
        this.nanoTime = nanoTime;
    }
}
