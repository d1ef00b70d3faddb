/*
 * Drives a radar part's animation from its switchable unit's on state combined with a scan-ready
 * check, using its own AnimationRunner instead of the superclass one. The constructor leaves the
 * animation paused at the start or the end to match the initial state. Each tick compares the
 * combined state with lastState and, on a change, plays toward the matching end. Non-inverted
 * radar adapter units then loop while active and, if sweepReturnSeconds is above zero, sweep back
 * quickly to the nearer end when switched off.
 */
package org.zenmerio.rvp.client.render.animation.runner;

import com.github.mcmodderanchor.simplebedrockmodel.v1.common.animation.BedrockAnimation;
import com.maydaymemory.mae.basic.DummyPose;
import com.maydaymemory.mae.basic.Pose;
import com.maydaymemory.mae.control.runner.AnimationContext;
import com.maydaymemory.mae.control.runner.AnimationRunner;
import com.maydaymemory.mae.control.runner.IAnimationContext;
import com.maydaymemory.mae.control.runner.LoopingState;
import com.maydaymemory.mae.control.runner.PauseState;
import com.maydaymemory.mae.control.runner.PlayingState;

import java.util.function.BooleanSupplier;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

import org.zenmerio.rvp.util.RadarUnitSwitchableAdapter;
import org.zenmerio.vehicle.client.render.animation.runner.SwitchableRunner;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;
import org.zenmerio.vehicle.vehicle.LocalVehiclePlayer;
import org.zenmerio.vehicle.vehicle.part.SwitchableUnit;

/**
 * 雷达开关动画运行器：内部持有独立的 {@link AnimationRunner}，
 * 雷达单元开启且扫描就绪时循环播放动画，关闭时按需回扫到起点或终点。
 */
public class RVP_RadarLoopSwitchableRunner extends SwitchableRunner {
    private final SwitchableUnit<?> unit;
    private final boolean invert;
    private final boolean loopWhenOn;
    private final AnimationRunner runner;
    private final BooleanSupplier scanReady;
    private final float sweepReturnSeconds;
    private boolean lastState;

    public RVP_RadarLoopSwitchableRunner(SwitchableUnit<?> unit, BedrockAnimation animation, boolean invert) {
        this(unit, animation, invert, () -> true, 0.0F);
    }

    public RVP_RadarLoopSwitchableRunner(SwitchableUnit<?> unit, BedrockAnimation animation, boolean invert, BooleanSupplier scanReady, float sweepReturnSeconds) {
        super(unit, animation, invert);
        this.unit = unit;
        this.invert = invert;
        this.scanReady = scanReady;
        // NaN and infinite values become 0 and negative values clamp to 0; a value of 0 turns off
        // the fast return sweep in tick.
        this.sweepReturnSeconds = Float.isFinite(sweepReturnSeconds) ? Math.max(0.0F, sweepReturnSeconds) : 0.0F;
        // Only non-inverted radar adapter units loop while on; any other unit just plays once to
        // one end on each change.
        this.loopWhenOn = !invert && unit instanceof RadarUnitSwitchableAdapter;
        // Both the on state and scan readiness feed lastState, so tick reacts to a change in
        // either one.
        this.lastState = unit.isOn() && scanReady.getAsBoolean();
        AnimationContext animContext = new AnimationContext(animation.getSpecifiedEndTimeS());
        this.runner = new AnimationRunner(animation, animContext);
        boolean effectiveState = invert ? !this.lastState : this.lastState;
        // With invert set, an active unit starts at progress 0 and an inactive one starts at the
        // end time.
        animContext.setProgress(effectiveState ? animation.getSpecifiedEndTimeS() : 0.0F);
        this.runner.setState(new PauseState());
    }

    public void tick() {
        // The runner advances before the change check, so a state set during this tick first moves
        // the animation on the next tick.
        this.runner.tick();
        if (this.unit == null) {
            return;
        }
        boolean active = this.unit.isOn() && this.scanReady.getAsBoolean();
        if (active != this.lastState) {
            AbstractVehicle vehicle = this.unit.getVehicle();
            vehicle.m_9236_().m_5594_(LocalVehiclePlayer.instance.getPlayer(), vehicle.m_20183_(), active ? SoundEvents.f_12012_ : SoundEvents.f_12011_, SoundSource.PLAYERS, 1.0f, 1.0f);
            // Speed 1 plays forward to the end and -1 plays back to the start. For example,
            // turning active with invert false gives 1, and with invert true gives -1.
            float speed = active == this.invert ? -1.0f : 1.0f;
            // 关闭时从当前位置以较快速度回扫到最近的一端
            if (!active && this.loopWhenOn && this.sweepReturnSeconds > 0.0F) {
                IAnimationContext context = this.runner.getAnimationContext();
                float halfCycle = context.getMaxProgressInSecond() * 0.5F;
                // Example: for a 4 s animation and sweepReturnSeconds 0.5, halfCycle is 2 and
                // returnSpeed is 4. Progress 3 is at least 2, so speed 4 runs on to the end;
                // progress 1 gives -4 back to 0. The 0.05 floor bounds the divisor and the result
                // is never below 1.
                float returnSpeed = Math.max(1.0F, halfCycle / Math.max(0.05F, this.sweepReturnSeconds));
                speed = context.getProgressInSecond() >= halfCycle ? returnSpeed : -returnSpeed;
            }
            PlayingState playingState = new PlayingState(System::nanoTime, PauseState::new);
            playingState.setSpeed(speed);
            this.runner.setState(playingState);
            this.lastState = active;
            return;
        }
        // This runs only on ticks with no state change. Once the runner has fallen back to a
        // PauseState while active, looping restarts from 0.
        if (this.loopWhenOn && active && this.runner.getState() instanceof PauseState) {
            ((AnimationContext) this.runner.getAnimationContext()).setProgress(0.0F);
            this.runner.setState(new LoopingState(System::nanoTime));
        }
    }

    public double getProgressInSecond() {
        return this.runner.getAnimationContext().getProgressInSecond();
    }

    public Pose evaluate() {
        // Returns DummyPose when there is no runner.
        return this.runner != null ? this.runner.evaluate() : DummyPose.INSTANCE;
    }

    public boolean isInvert() {
        return this.invert;
    }
}
