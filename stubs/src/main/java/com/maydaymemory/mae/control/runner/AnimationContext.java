// Stand-in for MAE's AnimationContext: holds the progress and maximum progress it is given.
package com.maydaymemory.mae.control.runner;

public class AnimationContext implements IAnimationContext {
    private final float maxProgress;
    private float progress;

    public AnimationContext(float maxProgress) {
        this.maxProgress = maxProgress;
    }

    public void setProgress(float progress) {
        this.progress = progress;
    }

    @Override
    public float getProgressInSecond() {
        return progress;
    }

    @Override
    public float getMaxProgressInSecond() {
        return maxProgress;
    }
}
