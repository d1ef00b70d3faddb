/*
 * Has three steps that must run in order within each frame. At the start of the render tick,
 * DRAWN_EARLY is cleared. Inside a vehicle's bone pass, the local rider is drawn and their entity
 * id is recorded. In the normal entity pass, RenderLivingEvent.Pre is cancelled for any recorded
 * id. The early draw needs an open RVP_CockpitPassengerRenderContext, because that context is how
 * it learns the vehicle and partial tick.
 */
package org.zenmerio.rvp.client.render;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.zenmerio.vehicle.client.resource.vehicle.VehicleBedrockModel;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;

/**
 * Cockpit glass that writes depth would hide the pilot drawn after it. For such cockpits the local
 * player riding the vehicle is drawn first, inside the vehicle's bone pass, and the regular draw
 * of the player is skipped for the rest of the frame.
 */
@Mod.EventBusSubscriber(modid = "ywzj_rvp", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class RVP_CockpitPassengerRenderer {
    /** Entity ids drawn early in this frame. */
    private static final Set<Integer> DRAWN_EARLY = ConcurrentHashMap.newKeySet();

    private RVP_CockpitPassengerRenderer() {
    }

    /**
     * Draws the local player if they ride the vehicle being rendered and can see themselves (not
     * in first person). The pose is the model's, so the player's offset from the vehicle is turned
     * into the vehicle's frame.
     */
    public static void renderLocalPassengerBeforeCockpit(VehicleBedrockModel model, PoseStack poseStack,
                                                         MultiBufferSource bufferSource, int packedLight) {
        RVP_CockpitPassengerRenderContext.Context context = RVP_CockpitPassengerRenderContext.current();
        Minecraft minecraft = Minecraft.m_91087_();
        LocalPlayer player = minecraft.f_91074_;
        // The DRAWN_EARLY check stops a second draw when the bone pass runs more than once in a
        // frame.
        if (context == null || player == null || player.m_20202_() != context.vehicle()
                || minecraft.f_91066_.m_92176_().m_90612_() || DRAWN_EARLY.contains(player.m_19879_())) {
            return;
        }
        AbstractVehicle vehicle = context.vehicle();
        float partialTick = context.partialTick();
        // Both positions are taken at the same partial tick, so the offset matches where each is
        // drawn this frame.
        Vec3 offset = player.m_20318_(partialTick).m_82546_(vehicle.m_20318_(partialTick));
        poseStack.m_85836_();
        // The conjugate reverses the vehicle rotation the model pose carries. The world-space
        // offset applied next then stays in world axes.
        poseStack.m_252781_(vehicle.rotYXZ(partialTick).conjugate());
        poseStack.m_85837_(offset.f_82479_, offset.f_82480_, offset.f_82481_);
        minecraft.m_91290_().m_114382_(player).m_7392_(player, player.m_146908_(), partialTick, poseStack, bufferSource, packedLight);
        // Recorded only after a successful draw; the id then makes onRenderLiving cancel the
        // normal draw.
        DRAWN_EARLY.add(player.m_19879_());
        // Pops the pose pushed at the start of the draw.
        poseStack.m_85849_();
    }

    /** Whether the entity was already drawn this frame by the cockpit pass. */
    static boolean drawnEarly(int entityId) {
        return DRAWN_EARLY.contains(entityId);
    }

    /**
     * HIGHEST priority cancels the event before lower-priority listeners see it.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRenderLiving(RenderLivingEvent.Pre<?, ?> event) {
        if (drawnEarly(event.getEntity().m_19879_())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onRenderTick(TickEvent.RenderTickEvent event) {
        // Clearing only at START means an id from the last frame never hides this frame's normal
        // draw.
        if (event.phase == TickEvent.Phase.START) {
            DRAWN_EARLY.clear();
        }
    }
}
