/*
 * accept turns one received event into an effect and appends it to ACTIVE, after enforcing a
 * budget for shockwave effects and then one for all effects. The Forge handlers tick, draw and
 * shake every active effect, and drive the shockwave renderer and screen-shake executor alongside
 * them. Logout, a client level unload and a tick with no level close every effect. ACTIVE is a
 * plain list shared by accept and these handlers.
 */
package org.zenmerio.rvp.client.visual;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.zenmerio.rvp.client.light.RVP_SkyScatterTrace;
import org.zenmerio.rvp.client.render.remotevisibility.RVP_RemoteWorldRenderPass;
import org.zenmerio.rvp.client.visual.shake.RVP_ScreenShakeExecutor;
import org.zenmerio.rvp.client.visual.shockwave.RVP_ShockwaveRenderer;
import org.zenmerio.rvp.weapon.visual.api.RVP_VisualEffectEvent;
import org.zenmerio.vehicle.client.shader.ThermalHandler;

/**
 * The client end of the visual event packet: builds the effect the event's type names (the
 * default explosion when no factory knows the type), wraps it with an explosion light when the
 * event flashes, then ticks, draws and shakes with it until it finishes. Also drives the shared
 * shockwave and screen-shake state each tick and frame.
 */
@Mod.EventBusSubscriber(modid = "ywzj_rvp", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class RVP_ClientVisualEffectDispatcher {
    /** Effects alive at once; the oldest is dropped first. */
    static final int MAX_EFFECTS = 64;
    /** Shockwave effects alive at once, as many as the shockwave renderer keeps waves. */
    static final int MAX_COMPLEX_EFFECTS = 8;

    /**
     * Only one type has a factory; every other type falls to the default explosion.
     */
    private static final Map<ResourceLocation, RVP_ClientVisualEffectFactory> FACTORIES = Map.of(
            RVP_WilsonMachEffectFactory.EFFECT_TYPE, new RVP_WilsonMachEffectFactory());
    /** In the order the events arrived. */
    private static final List<RVP_ClientVisualEffect> ACTIVE = new ArrayList<>();

    private RVP_ClientVisualEffectDispatcher() {
    }

    /** Builds and starts the effect of one event; events of another dimension, or with no level, are dropped. */
    public static void accept(RVP_VisualEffectEvent event) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (event == null || level == null || !level.m_46472_().equals(event.dimension())) {
            return;
        }
        // An event stamped in the future starts from its beginning.
        int age = (int) Math.min(Integer.MAX_VALUE, Math.max(0L, level.m_46467_() - event.startGameTime()));
        // The age computed above is the number of ticks between the level's m_46467_() and the
        // event's start. At 1000 with a start of 990 it is 10, a start of 1005 gives 0, and a huge
        // gap is capped at Integer.MAX_VALUE.
        RVP_SkyScatterTrace.eventReceived(event.effectType(), event.flash(), event.position(),
                event.baseExplosionRadius(), age);
        RVP_ClientVisualEffectFactory factory = FACTORIES.get(event.effectType());
        RVP_ClientVisualEffect effect;
        if (factory == null) {
            // The default explosion receives the age and is never wrapped in RVP_LitVisualEffect
            // here, whatever flash says.
            effect = new RVP_DefaultExplosionEffectInstance(level, event, null, age);
        } else {
            Optional<RVP_ClientVisualEffect> created = factory.create(level, event);
            if (created.isEmpty()) {
                // Nothing to show, so neither budget is touched and nothing is added.
                return;
            }
            // Factory effects receive only the level and the event; the age is not passed to them.
            effect = event.flash() ? new RVP_LitVisualEffect(level, event, created.get()) : created.get();
        }
        if (complex(effect)) {
            // Evicts the oldest shockwave effects until there is room. With 8 alive, the oldest
            // one is closed, the count drops to 7, and after the add it is 8 again.
            int complexCount = (int) ACTIVE.stream().filter(RVP_ClientVisualEffectDispatcher::complex).count();
            for (Iterator<RVP_ClientVisualEffect> it = ACTIVE.iterator(); it.hasNext() && complexCount >= MAX_COMPLEX_EFFECTS; ) {
                RVP_ClientVisualEffect old = it.next();
                if (complex(old)) {
                    it.remove();
                    old.close();
                    complexCount--;
                }
            }
        }
        // The total budget applies after the shockwave one and drops the oldest effect of any
        // kind, closing each one it removes.
        while (ACTIVE.size() >= MAX_EFFECTS) {
            ACTIVE.remove(0).close();
        }
        ACTIVE.add(effect);
    }

    /** Shockwave effects, bare or lit, are the costly ones the budget limits. */
    private static boolean complex(RVP_ClientVisualEffect effect) {
        // A wrapped effect counts only if its isComplex says so; default explosions never count.
        return effect instanceof RVP_WilsonMachEffectInstance
                || effect instanceof RVP_LitVisualEffect lit && lit.isComplex();
    }

    /** The running effects, oldest first. */
    static List<RVP_ClientVisualEffect> active() {
        // A copy, so callers can't change ACTIVE.
        return List.copyOf(ACTIVE);
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Skipping the START phase and paused ticks means effects advance once per tick, and not
        // at all while paused.
        if (event.phase != TickEvent.Phase.END || Minecraft.m_91087_().m_91104_()) {
            return;
        }
        if (Minecraft.m_91087_().f_91073_ == null) {
            // Without a level there is nothing to draw in, so every effect is closed.
            closeAll();
            return;
        }
        RVP_ShockwaveRenderer.tick();
        // The iterator's remove lets finished effects leave during the walk, and each is closed
        // only after removal.
        for (Iterator<RVP_ClientVisualEffect> it = ACTIVE.iterator(); it.hasNext(); ) {
            RVP_ClientVisualEffect effect = it.next();
            effect.tick();
            if (effect.isFinished()) {
                it.remove();
                effect.close();
            }
        }
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // The frame is captured and the shockwave rendered at every stage; effects draw only at
        // AFTER_WEATHER.
        RVP_ShockwaveRenderer.captureFrame(event);
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_WEATHER) {
            // Read once per frame, so every effect draws in the same mode.
            boolean thermal = ThermalHandler.isActive();
            for (RVP_ClientVisualEffect effect : ACTIVE) {
                if (thermal) {
                    effect.renderThermal(event);
                } else {
                    effect.render(event);
                }
            }
        }
        RVP_ShockwaveRenderer.render(event);
    }

    @SubscribeEvent
    public static void onCameraAngles(ViewportEvent.ComputeCameraAngles event) {
        // Shake is layered in order: the shockwave renderer first, then the executor, then each
        // effect's own.
        RVP_ShockwaveRenderer.updateScreenShake(event);
        RVP_ScreenShakeExecutor.applyCameraShake(event);
        for (RVP_ClientVisualEffect effect : ACTIVE) {
            effect.applyCameraShake(event);
        }
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        closeAll();
        RVP_ShockwaveRenderer.clear();
        RVP_ScreenShakeExecutor.clearAll();
        // The offscreen pass frees GL objects, which only the render thread may do.
        if (RenderSystem.isOnRenderThread()) {
            RVP_RemoteWorldRenderPass.release();
        } else {
            // Off the render thread the release is queued to run on it later.
            RenderSystem.recordRenderCall(RVP_RemoteWorldRenderPass::release);
        }
    }

    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload event) {
        // Only unloads where the level's m_5776_() is true close the effects.
        if (event.getLevel().m_5776_()) {
            closeAll();
        }
    }

    private static void closeAll() {
        // Copying and clearing before closing means ACTIVE is already empty while the effects
        // close, and closing can't disturb the list being walked.
        List<RVP_ClientVisualEffect> effects = new ArrayList<>(ACTIVE);
        ACTIVE.clear();
        effects.forEach(RVP_ClientVisualEffect::close);
    }
}
