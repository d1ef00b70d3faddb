// Stand-in for MAE's AnimationRunner: holds its animation, context and state; evaluates to no pose.
package com.maydaymemory.mae.control.runner;

import com.github.mcmodderanchor.simplebedrockmodel.v1.common.animation.BedrockAnimation;
import com.maydaymemory.mae.basic.DummyPose;
import com.maydaymemory.mae.basic.Pose;

public class AnimationRunner {
    private final BedrockAnimation animation;
    private final IAnimationContext context;
    private IAnimationState state = new StopState();

    public AnimationRunner(BedrockAnimation animation, IAnimationContext context) {
        this.animation = animation;
        this.context = context;
    }

    public void tick() {
    }

    public void setState(IAnimationState state) {
        this.state = state;
    }

    public IAnimationState getState() {
        return state;
    }

    public IAnimationContext getAnimationContext() {
        return context;
    }

    public Pose evaluate() {
        return DummyPose.INSTANCE;
    }
}
