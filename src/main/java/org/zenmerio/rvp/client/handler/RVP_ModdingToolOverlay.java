/*
 * When a VehicleModdingToolScreen is about to open on the client, this handler swaps it for an
 * RVP_AuiVariantScreen for the same vehicle. The vehicle is read through the tool screen's mixin
 * accessor. If the tool screen has no vehicle, the original screen opens unchanged.
 */
package org.zenmerio.rvp.client.handler;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.zenmerio.rvp.client.screen.RVP_AuiVariantScreen;
import org.zenmerio.rvp.mixin.accessor.VehicleModdingToolScreenAccessor;
import org.zenmerio.vehicle.client.screen.VehicleModdingToolScreen;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;

@Mod.EventBusSubscriber(value = Dist.CLIENT, modid = "ywzj_rvp", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class RVP_ModdingToolOverlay {
    private RVP_ModdingToolOverlay() {}

    @SubscribeEvent
    public static void onOpening(ScreenEvent.Opening event) {
        if (!(event.getNewScreen() instanceof VehicleModdingToolScreen tool)) return;

        AbstractVehicle vehicle = ((VehicleModdingToolScreenAccessor) tool).rvp$getVehicle();
        if (vehicle == null) return;

        event.setNewScreen(new RVP_AuiVariantScreen(vehicle, null));
    }
}
