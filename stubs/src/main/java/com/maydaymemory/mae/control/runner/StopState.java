// Stand-in for MAE's StopState: runner state "stopped".
package com.maydaymemory.mae.control.runner;

public class StopState implements IAnimationState {
}
