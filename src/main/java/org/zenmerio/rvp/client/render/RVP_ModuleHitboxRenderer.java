/*
 * Draws coloured wireframe boxes for a vehicle's collision cubes and part cubes into one buffer.
 * In full mode it draws the main box, the vehicle cubes, any aerodynamic box and every attached
 * part. With the inspect key held and a part looked at, it draws only that part. Cubes are grouped
 * by damage stage through RVP_DamagedPartWireframeHelper, and damaged stages replace the normal
 * colour. render returns whether it drew anything.
 */
package org.zenmerio.rvp.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;

import org.zenmerio.rvp.client.util.RVP_DamagedPartWireframeHelper;
import org.zenmerio.vehicle.all.AllKeys;
import org.zenmerio.vehicle.client.render.util.OBBRenderer;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;
import org.zenmerio.vehicle.entity.vehicle.FixedWingVehicle;
import org.zenmerio.vehicle.vehicle.LocalVehiclePlayer;
import org.zenmerio.vehicle.vehicle.part.DecorationUnit;
import org.zenmerio.vehicle.vehicle.part.PartUnit;
import org.zenmerio.vehicle.vehicle.part.WeaponUnit;
import org.zenmerio.vehicle.vehicle.structure.OBB;
import org.zenmerio.vehicle.vehicle.structure.VehicleCubeOBB;

public final class RVP_ModuleHitboxRenderer {
    private RVP_ModuleHitboxRenderer() {}

    public static boolean render(AbstractVehicle vehicle,
                                 PoseStack pose,
                                 MultiBufferSource source) {
        EntityRenderDispatcher dispatcher = Minecraft.m_91087_().m_91290_();
        boolean inspect = AllKeys.INSPECT_VEHICLE.m_90857_();
        // Full mode when the dispatcher's m_114377_ flag is set, or when inspect is held while the
        // local player is on this vehicle.
        boolean all = dispatcher.m_114377_()
                || (inspect && vehicle == LocalVehiclePlayer.instance.vehicle);
        PartUnit<?> selected = LocalVehiclePlayer.instance.lookAtPartUnit;
        // Parsed as (neither mode applies) OR (no damaged bone), so even full mode draws nothing
        // and returns false without a damaged bone.
        if (!all && !(inspect && selected != null)
                || !RVP_DamagedPartWireframeHelper.hasDamagedBone(vehicle)) {
            return false;
        }

        VertexConsumer buffer = source.m_6299_(RenderType.m_110504_());
        List<PartUnit<?>> parts = new ArrayList<>();
        if (all) {
            if (vehicle.getMainCubeOBB() != null) {
                OBBRenderer.INSTANCE.render(vehicle.m_20182_(),
                        List.of(vehicle.getMainCubeOBB().obb()), pose, buffer,
                        0.0F, 0.0F, 1.0F, 1.0F);
            }
            drawCubes(vehicle, vehicle.getVehicleCubeOBBs(), pose, buffer, 0x00ff00);

            if (vehicle instanceof FixedWingVehicle wing
                    && wing.aerodynamicCubeOBB != null) {
                OBBRenderer.INSTANCE.render(vehicle.m_20182_(),
                        List.of(wing.aerodynamicCubeOBB.obb()), pose, buffer,
                        0.0F, 1.0F, 1.0F, 1.0F);
            }

            parts.addAll(vehicle.getPartUnits());
            parts.addAll(vehicle.getDecorationUnits().values());
        } else {
            // Reaching here means not full mode, so the guard above has already ensured inspect is
            // held and selected is not null.
            parts.add(selected);
        }

        for (PartUnit<?> part : parts) {
            // Detached parts are skipped entirely, in both modes.
            if (part.isDetached()) continue;
            // Normal colours: weapons red, decorations magenta, any other part yellow.
            int normal = part instanceof WeaponUnit ? 0xff0000
                    : part instanceof DecorationUnit ? 0xff00ff
                    : 0xffff00;
            drawCubes(vehicle, part.getPartCubeOBBs(), pose, buffer, normal);
        }
        return true;
    }

    private static void drawCubes(AbstractVehicle vehicle,
                                  List<VehicleCubeOBB> cubes,
                                  PoseStack pose,
                                  VertexConsumer buffer,
                                  int normal) {
        // Three buckets, so cubeStage must return 0, 1 or 2; any other value throws
        // IndexOutOfBoundsException.
        List<List<OBB>> byStage = List.of(new ArrayList<>(), new ArrayList<>(),
                new ArrayList<>());
        for (VehicleCubeOBB cube : cubes) {
            byStage.get(RVP_DamagedPartWireframeHelper.cubeStage(vehicle, cube))
                    .add(cube.obb());
        }
        for (int stage = 0; stage < byStage.size(); stage++) {
            if (byStage.get(stage).isEmpty()) continue;
            // Stage 0 keeps the caller's colour, while stages 1 and 2 take the helper's fill
            // colour.
            int color = stage == 0
                    ? normal
                    : RVP_DamagedPartWireframeHelper.chooseFill(true, stage, 0);
            // One render call per non-empty stage. The colour splits into RGB floats, for example
            // 0xffff00 gives r 255/255 = 1, g 1 and b 0, with alpha fixed at 1.
            OBBRenderer.INSTANCE.render(vehicle.m_20182_(), byStage.get(stage), pose, buffer,
                    ((color >>> 16) & 255) / 255.0F, ((color >>> 8) & 255) / 255.0F,
                    (color & 255) / 255.0F, 1.0F);
        }
    }
}
