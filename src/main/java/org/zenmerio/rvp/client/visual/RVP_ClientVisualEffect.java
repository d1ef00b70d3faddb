/*
 * Contract between the dispatcher and one running effect: tick advances it, render or
 * renderThermal draws it, applyCameraShake adds shake, and after isFinished turns true it is
 * closed and dropped.
 */
package org.zenmerio.rvp.client.visual;

import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ViewportEvent;

/**
 * One running client effect built from a visual event. The dispatcher ticks it once per client
 * tick, draws it each frame and closes it once it reports finished.
 */
public interface RVP_ClientVisualEffect {
    /**
     * Called at the end of each client tick, and not while the game is paused.
     */
    void tick();

    void render(RenderLevelStageEvent event);

    /** Drawn instead of render while the thermal view is on; effects without a heat look draw nothing. */
    default void renderThermal(RenderLevelStageEvent event) {
    }

    /** Adds this effect's camera shake; most effects have none. */
    default void applyCameraShake(ViewportEvent.ComputeCameraAngles event) {
    }

    /**
     * Checked right after each tick; once it is true, the effect is removed and closed in that
     * same tick.
     */
    boolean isFinished();

    /** Frees what the effect holds (sounds, lights, waves); called once when it is dropped. */
    void close();
}
