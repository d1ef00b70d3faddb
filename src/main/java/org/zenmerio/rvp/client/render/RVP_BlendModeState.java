/*
 * Saves and puts back the one writable static BlendMode reference that BlendMode keeps as its
 * last-applied cache, found once by reflection. Call capture() before code that may change
 * blending, then call restore() on the returned instance afterwards. Both calls must run on the
 * render thread, and reflective access failures are rethrown as IllegalStateException.
 */
package org.zenmerio.rvp.client.render;

import com.mojang.blaze3d.shaders.BlendMode;
import com.mojang.blaze3d.systems.RenderSystem;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Captures and restores Minecraft's private BlendMode call history, i.e. the
 * single writable static field in {@link BlendMode} that caches the last
 * applied blend mode.
 */
public final class RVP_BlendModeState {
    /**
     * This is resolved during class initialization, so a missing or ambiguous field makes the
     * first use of this class fail.
     */
    private static final Field LAST_APPLIED = findLastApplied();

    private final BlendMode previous;

    private RVP_BlendModeState(BlendMode previous) {
        this.previous = previous;
    }

    public static RVP_BlendModeState capture() {
        RenderSystem.assertOnRenderThread();
        try {
            return new RVP_BlendModeState((BlendMode) LAST_APPLIED.get(null));
        } catch (IllegalAccessException exception) {
            throw new IllegalStateException("无法读取 Minecraft 混合调用历史", exception);
        }
    }

    public void restore() {
        RenderSystem.assertOnRenderThread();
        try {
            LAST_APPLIED.set(null, this.previous);
        } catch (IllegalAccessException exception) {
            throw new IllegalStateException("无法恢复 Minecraft 混合调用历史", exception);
        }
    }

    private static Field findLastApplied() {
        Field result = null;
        for (Field field : BlendMode.class.getDeclaredFields()) {
            int modifiers = field.getModifiers();
            // Only static fields of type BlendMode are candidates, and final ones are skipped, so
            // exactly one writable static field must remain or the lookup throws.
            if (field.getType() != BlendMode.class || !Modifier.isStatic(modifiers)) continue;
            if (!Modifier.isFinal(modifiers)) {
                if (result != null) {
                    throw new IllegalStateException("Minecraft BlendMode 存在多个可写静态缓存，不能猜测恢复目标");
                }
                result = field;
            }
        }
        if (result == null) {
            throw new IllegalStateException("Minecraft BlendMode 调用历史字段不存在");
        }
        result.setAccessible(true);
        return result;
    }
}
