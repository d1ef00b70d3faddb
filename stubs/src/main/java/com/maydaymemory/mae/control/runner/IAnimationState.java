// Stand-in for MAE's runner state type (name guessed): what an AnimationRunner is doing.
package com.maydaymemory.mae.control.runner;

public interface IAnimationState {
}
