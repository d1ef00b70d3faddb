// Stand-in for MAE's IAnimationContext: progress and length of a playing animation, in seconds.
package com.maydaymemory.mae.control.runner;

public interface IAnimationContext {
    float getProgressInSecond();

    float getMaxProgressInSecond();
}
