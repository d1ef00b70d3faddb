// Stand-in for MAE's PauseState: runner state "paused".
package com.maydaymemory.mae.control.runner;

public class PauseState implements IAnimationState {
}
