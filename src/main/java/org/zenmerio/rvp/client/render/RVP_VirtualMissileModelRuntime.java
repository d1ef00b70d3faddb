/*
 * Caches one baked model instance and optional animation runner per virtual missile, and clears
 * the whole cache on every resource reload. resolve builds or reuses a missile's Runtime. It
 * returns null when the missile is not owned by the virtual missile visual state or its display
 * has no baked model. Runtime.updatePose then advances the animation from the shared animation
 * tick and writes the blended pose into the instance.
 */
package org.zenmerio.rvp.client.render;

import com.github.mcmodderanchor.simplebedrockmodel.v1.common.animation.BedrockAnimation;
import com.github.mcmodderanchor.simplebedrockmodel.v2.common.model.runtime.BakedModelInstance;
import com.maydaymemory.mae.control.runner.AnimationContext;
import com.maydaymemory.mae.control.runner.AnimationRunner;
import com.maydaymemory.mae.control.runner.PlayingState;
import com.maydaymemory.mae.control.runner.StopState;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;

import org.jetbrains.annotations.NotNull;
import org.zenmerio.rvp.client.state.remotevisibility.RVP_ClientVirtualMissileVisualState;
import org.zenmerio.vehicle.client.render.animation.util.PoseBlenders;
import org.zenmerio.vehicle.client.resource.vehicle.BaseDisplay;
import org.zenmerio.vehicle.entity.weapon.AmmoEntity;

public final class RVP_VirtualMissileModelRuntime extends SimplePreparableReloadListener<Void> {
    public static final RVP_VirtualMissileModelRuntime INSTANCE = new RVP_VirtualMissileModelRuntime();
    /**
     * Weak keys let entries vanish once a missile entity is no longer referenced; release removes
     * them sooner.
     */
    private static final Map<AmmoEntity, Runtime> RUNTIMES = new WeakHashMap<>();

    private RVP_VirtualMissileModelRuntime() {}

    @NotNull
    @Override
    protected Void m_5944_(@NotNull ResourceManager resourceManager, @NotNull ProfilerFiller profiler) {
        // Nothing to prepare off-thread.
        return null;
    }

    @Override
    protected void m_5787_(@NotNull Void object, @NotNull ResourceManager resourceManager, @NotNull ProfilerFiller profiler) {
        // Instances made from the previous resource set are dropped, and the next resolve rebuilds
        // them from current models.
        RUNTIMES.clear();
    }

    static Runtime resolve(AmmoEntity missile, BaseDisplay display) {
        if (RVP_ClientVirtualMissileVisualState.owned(missile) == null
                || display == null
                || display.getModel() == null
                || !display.getModel().hasBakedModel()) {
            return null;
        }
        Runtime runtime = RUNTIMES.get(missile);
        // Identity checks: a replaced display or baked model, as after a reload, forces a fresh
        // instance and runner.
        if (runtime == null || runtime.display != display || runtime.bakedResource != display.getModel().getBakedModel()) {
            BakedModelInstance instance = display.getModel().getBakedModel().createInstance();
            AnimationRunner runner = null;
            if (!display.getAnimations().isEmpty()) {
                // Only the first animation in the map's iteration order is used, and it is cast to
                // BedrockAnimation.
                BedrockAnimation animation = (BedrockAnimation) display.getAnimations().values().iterator().next();
                // The clock converts the shared tick to nanoseconds. For example, tick 20 gives 20
                // × 50,000,000 = 1,000,000,000 ns, which is one second.
                runner = new AnimationRunner(animation, new AnimationContext(animation.getSpecifiedEndTimeS()));
                // animation ticks converted to nanoseconds (50 ms per tick)
                runner.setState(new PlayingState(
                        () -> RVP_ClientVirtualMissileVisualState.animationTick() * 50000000L,
                        StopState::new
                ));
            }
            runtime = new Runtime(display, display.getModel().getBakedModel(), instance, runner);
            RUNTIMES.put(missile, runtime);
        }
        return runtime;
    }

    public static void release(AmmoEntity missile) {
        // The next resolve for this missile builds a fresh Runtime.
        RUNTIMES.remove(missile);
    }

    static final class Runtime {
        private final BaseDisplay display;
        /**
         * Kept only for the identity comparison in resolve.
         */
        private final Object bakedResource;
        final BakedModelInstance instance;
        private final AnimationRunner runner;
        /**
         * A sentinel that no ordinary tick matches, so the first call with a runner normally ticks
         * it.
         */
        private long animationTick = Long.MIN_VALUE;

        private Runtime(BaseDisplay display, Object bakedResource, BakedModelInstance instance, AnimationRunner runner) {
            this.display = display;
            this.bakedResource = bakedResource;
            this.instance = instance;
            this.runner = runner;
        }

        void updatePose() {
            long currentTick = RVP_ClientVirtualMissileVisualState.animationTick();
            // Advances the runner at most once per animation tick, however many frames draw it,
            // and skips advancing while m_91104_ reports true.
            if (runner != null && animationTick != currentTick && !Minecraft.m_91087_().m_91104_()) {
                runner.tick();
                animationTick = currentTick;
            }
            // Resetting first keeps the last frame's pose from carrying over. Without a runner the
            // model stays in bind pose.
            instance.applyPose(instance.getBindPose());
            if (runner != null) {
                // The evaluated animation pose is blended onto the bind pose before it is applied.
                instance.applyPose(PoseBlenders.BLENDER.blend(instance.getBindPose(), runner.evaluate()));
            }
        }
    }
}
