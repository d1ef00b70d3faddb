// Stand-in for the vehicle mod's OBBRenderer (ywzj_vehicle): debug drawing of oriented boxes; draws nothing here.
package org.zenmerio.vehicle.client.render.util;

import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.world.phys.Vec3;

import org.zenmerio.vehicle.vehicle.structure.OBB;

public class OBBRenderer {
    public static final OBBRenderer INSTANCE = new OBBRenderer();

    public void render(Vec3 origin, List<OBB> boxes, PoseStack poseStack, VertexConsumer buffer, float r, float g, float b, float a) { }
}
