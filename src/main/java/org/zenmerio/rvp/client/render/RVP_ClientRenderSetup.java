/*
 * Registers the client's drawing setup on the mod event bus: shader programs, two particle
 * providers, entity renderers and client reload listeners. The entity step also searches the whole
 * entity type registry and gives every type that matches the vehicle naming test the RVP vehicle
 * renderer. Each handler only hands objects to the event and keeps no state.
 */
package org.zenmerio.rvp.client.render;

import java.io.IOException;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RegisterParticleProvidersEvent;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import org.zenmerio.rvp.all.RVP_Entities;
import org.zenmerio.rvp.all.RVP_Particles;
import org.zenmerio.rvp.client.light.RVP_ScreenLightPass;
import org.zenmerio.rvp.client.particle.RVP_ImpactSparkParticle;
import org.zenmerio.rvp.client.particle.RVP_TracerGhostParticle;
import org.zenmerio.rvp.client.render.remotevisibility.RVP_RemoteWorldRenderPass;
import org.zenmerio.rvp.client.resource.RVP_CustomMountReloadListener;
import org.zenmerio.rvp.client.resource.RVP_DisplayTransparentModeManager;
import org.zenmerio.rvp.client.resource.RVP_EoJammerGlowManager;
import org.zenmerio.rvp.client.resource.RVP_OpticalVehicleNames;
import org.zenmerio.rvp.client.resource.pylon.RVP_PylonDisplayReloadListener;
import org.zenmerio.rvp.client.resource.remotevisibility.RVP_RemoteVehicleVisualReloadListener;
import org.zenmerio.rvp.client.shader.RVP_NvgGlowPass;
import org.zenmerio.rvp.client.visual.cookoff.RVP_WreckCookoffRenderer;
import org.zenmerio.rvp.client.visual.shockwave.RVP_ShockwaveRenderer;
import org.zenmerio.rvp.countermeasure.client.RVP_DecoyRenderer;
import org.zenmerio.rvp.entity.ecm.RVP_EcmDecoyRenderer;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;

/**
 * What the client registers at setup for drawing: the shader programs, the particle providers,
 * the entity renderers and the client resource reload listeners.
 */
@Mod.EventBusSubscriber(modid = "ywzj_rvp", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class RVP_ClientRenderSetup {
    /** The vehicle mod names its vehicle entity types *_vehicle; each gets the RVP vehicle renderer. */
    static final String VEHICLE_NAMESPACE = "ywzj_vehicle";

    private RVP_ClientRenderSetup() {
    }

    @SubscribeEvent
    public static void onRegisterShaders(RegisterShadersEvent event) throws IOException {
        RVP_ShockwaveRenderer.registerShaders(event);
        RVP_RemoteWorldRenderPass.registerShaders(event);
        RVP_ScreenLightPass.registerShaders(event);
        RVP_NvgGlowPass.registerShaders(event);
    }

    @SubscribeEvent
    public static void onRegisterParticleProviders(RegisterParticleProvidersEvent event) {
        // registerSpecial takes providers that build particles without a sprite set.
        event.registerSpecial(RVP_Particles.IMPACT_SPARK.get(), new RVP_ImpactSparkParticle.Provider());
        event.registerSpecial(RVP_Particles.TRACER_GHOST.get(), new RVP_TracerGhostParticle.Provider());
    }

    @SubscribeEvent
    @SuppressWarnings("unchecked")
    public static void onRegisterRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(RVP_Entities.RVP_BULLET.get(), RVP_BulletEntityRenderer::new);
        event.registerEntityRenderer(RVP_Entities.GUNNER.get(), GunnerRenderer::new);
        event.registerEntityRenderer(RVP_Entities.RVP_DECOY.get(), RVP_DecoyRenderer::new);
        event.registerEntityRenderer(RVP_Entities.RVP_ECM_DECOY.get(), RVP_EcmDecoyRenderer::new);
        // Searches every entity type registered when the event fires. The test is a plain suffix
        // "vehicle" under VEHICLE_NAMESPACE, so an id such as ywzj_vehicle:light_tank_vehicle
        // passes, and so would a path ending "hovervehicle" without an underscore.
        for (ResourceLocation id : ForgeRegistries.ENTITY_TYPES.getKeys()) {
            if (VEHICLE_NAMESPACE.equals(id.m_135827_()) && id.m_135815_().endsWith("vehicle")) {
                // The registry gives EntityType<?>, and the cast lets it take
                // RVP_VehicleRender::new; this cast is why the method has the unchecked
                // suppression.
                event.registerEntityRenderer((EntityType<AbstractVehicle>) ForgeRegistries.ENTITY_TYPES.getValue(id),
                        RVP_VehicleRender::new);
            }
        }
    }

    @SubscribeEvent
    public static void onRegisterReloadListeners(RegisterClientReloadListenersEvent event) {
        // Each listener is a single shared INSTANCE, registered once.
        event.registerReloadListener(RVP_CustomMountReloadListener.INSTANCE);
        event.registerReloadListener(RVP_EoJammerGlowManager.INSTANCE);
        event.registerReloadListener(RVP_DisplayTransparentModeManager.INSTANCE);
        event.registerReloadListener(RVP_OpticalVehicleNames.INSTANCE);
        event.registerReloadListener(RVP_PylonDisplayReloadListener.INSTANCE);
        event.registerReloadListener(RVP_RemoteVehicleVisualReloadListener.INSTANCE);
        event.registerReloadListener(RVP_WreckCookoffRenderer.INSTANCE);
        event.registerReloadListener(RVP_VirtualMissileModelRuntime.INSTANCE);
    }
}
