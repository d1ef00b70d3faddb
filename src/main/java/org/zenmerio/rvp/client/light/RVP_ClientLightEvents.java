/*
 * Connects client-side Forge events to the light and rocket-effect managers. Each client tick
 * advances the screen-light, plume and trail managers and rebuilds LOCAL_ENGINES, the list of
 * rocket-engine bullets. Each level render stage re-updates those engines at partial-tick
 * positions and then hands the event to the screen light pass to capture and render. Vehicle fire
 * events add short-lived muzzle lights, and entities leaving drop their persistent lights and
 * plumes. A missing level or a client level unload clears all shared state.
 */
package org.zenmerio.rvp.client.light;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.zenmerio.rvp.client.state.remotevisibility.RVP_ClientVirtualMissileVisualState;
import org.zenmerio.rvp.entity.projectile.RVP_BaseBullet;
import org.zenmerio.rvp.light.RVP_LightParameters;
import org.zenmerio.rvp.util.RVP_WeaponResolveHelper;
import org.zenmerio.rvp.weapon.data.RVP_WeaponData;
import org.zenmerio.rvp.weapon.visual.RVP_FiringMuzzleResolver;
import org.zenmerio.vehicle.api.event.VehicleFireEvent;
import org.zenmerio.vehicle.vehicle.weapon.AbstractVehicleWeapon;

@Mod.EventBusSubscriber(modid = "ywzj_rvp", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class RVP_ClientLightEvents {
    /**
     * Rebuilt each client tick from the level's entities and trimmed when entities leave; holds
     * only bullets whose resolved config has a rocket engine.
     */
    private static final List<RVP_BaseBullet> LOCAL_ENGINES = new ArrayList<>();

    private RVP_ClientLightEvents() {
    }

    /**
     * Highest priority so the screen light pass begins its frame ahead of lower-priority listeners
     * of this event.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRenderTick(TickEvent.RenderTickEvent event) {
        if (event.phase == TickEvent.Phase.START) {
            RVP_ScreenLightPass.beginFrame();
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // 使用插值后的位置刷新火箭发动机光源。
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES) {
            for (RVP_BaseBullet engine : LOCAL_ENGINES) {
                // The list is only rebuilt on tick, so engines whose level no longer matches the
                // client's current level are skipped here.
                if (engine.m_9236_() == Minecraft.m_91087_().f_91073_) {
                    RVP_RocketEngineLightQuery.update(engine,
                            engine.m_20318_(event.getPartialTick()),
                            event.getPartialTick());
                }
            }
        }
        // Runs for every stage, not only the one that refreshes engine lights, and always after
        // that refresh within a stage.
        RVP_ScreenLightPass.capture(event);
        RVP_ScreenLightPass.render(event);
    }

    @SubscribeEvent
    public static void onFire(VehicleFireEvent.Post event) {
        if (!event.isClientSide()
                || !(event.getVehicle().m_9236_() instanceof ClientLevel level)) {
            return;
        }
        RVP_ScreenLightManager manager = RVP_ScreenLightManager.INSTANCE;
        // Brings the manager onto this level before adding lights, using the level's m_46467_
        // value as the time, the same value later stored with each light.
        manager.beginWorld(level, level.m_46467_());
        AbstractVehicleWeapon<?> weapon = RVP_WeaponResolveHelper.unwrap(event.getWeapon());
        RVP_LightParameters parameters = RVP_FiringMuzzleResolver.lightParameters(weapon);
        // Unresolvable weapons, or weapons without light parameters, add no lights.
        if (weapon == null || parameters == null) {
            return;
        }
        for (RVP_FiringMuzzleResolver.MuzzleContext muzzle
                : RVP_FiringMuzzleResolver.resolveFiringMuzzleContexts(
                weapon.getWeaponUnit())) {
            // Key is vehicle id, weapon unit index and muzzle index joined by colons, e.g. the
            // second muzzle of unit 0 gives vehicleId:0:1, so each muzzle keeps its own entry.
            manager.addTransient(
                    muzzle.position(),
                    RVP_LightSourceType.MUZZLE,
                    event.getVehicle().m_20148_()
                            + ":" + weapon.getWeaponUnit().getIndex()
                            + ":" + muzzle.muzzleIndex(),
                    parameters,
                    level.m_46467_());
        }
    }

    @SubscribeEvent
    public static void onTick(TickEvent.ClientTickEvent event) {
        // Only the end phase runs, and a true m_91104_ result skips the tick altogether.
        if (event.phase != TickEvent.Phase.END
                || Minecraft.m_91087_().m_91104_()) {
            return;
        }
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // With no level, every shared store is emptied so nothing carries over to the next world.
        if (level == null) {
            LOCAL_ENGINES.clear();
            RVP_ScreenLightManager.INSTANCE.clear();
            RVP_RocketPlumeManager.INSTANCE.clear();
            RVP_RocketTrailManager.INSTANCE.clear();
            RVP_ScreenLightPass.clear();
            return;
        }
        RVP_ScreenLightManager.INSTANCE.tick(level, level.m_46467_());
        RVP_RocketPlumeManager.INSTANCE.beginWorld(level, level.m_46467_());
        RVP_RocketTrailManager.INSTANCE.beginWorld(level, level.m_46467_());
        // Cleared and refilled rather than patched, so removed entities drop out within one tick.
        LOCAL_ENGINES.clear();
        for (Entity entity : level.m_104735_()) {
            if (entity instanceof RVP_BaseBullet bullet) {
                RVP_WeaponData config = bullet.getResolvedWeaponConfig();
                if (config != null && config.getProjectileData().hasRocketEngine()) {
                    LOCAL_ENGINES.add(bullet);
                }
            }
            // Every entity, not just rocket bullets, goes to the engine light query at its current
            // position with partial tick 1.
            RVP_RocketEngineLightQuery.update(entity, entity.m_20182_(), 1.0f);
        }
    }

    @SubscribeEvent
    public static void onEntityLeave(
            EntityLeaveLevelEvent event) {
        // Only levels passing the m_5776_ check touch these stores.
        if (event.getLevel().m_5776_()) {
            LOCAL_ENGINES.remove(event.getEntity());
            // Entities still tied to a virtual missile identity keep their persistent light and
            // plume; only their local engine entry is removed.
            if (RVP_ClientVirtualMissileVisualState.hasIdentity(
                    event.getEntity().m_19879_(),
                    event.getEntity().m_20148_())) {
                return;
            }
            RVP_ScreenLightManager.INSTANCE.removePersistent(
                    event.getEntity().m_20148_());
            RVP_RocketPlumeManager.INSTANCE.remove(
                    event.getEntity().m_20148_());
        }
    }

    @SubscribeEvent
    public static void onUnload(LevelEvent.Unload event) {
        // Same full reset as the no-level tick path.
        if (event.getLevel().m_5776_()) {
            LOCAL_ENGINES.clear();
            RVP_ScreenLightManager.INSTANCE.clear();
            RVP_RocketPlumeManager.INSTANCE.clear();
            RVP_RocketTrailManager.INSTANCE.clear();
            RVP_ScreenLightPass.clear();
        }
    }
}
