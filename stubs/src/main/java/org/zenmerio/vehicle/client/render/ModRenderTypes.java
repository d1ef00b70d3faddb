// Stand-in for the vehicle mod's ModRenderTypes (ywzj_vehicle): render types for special bones, mapped onto host types.
package org.zenmerio.vehicle.client.render;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

public class ModRenderTypes {
    public static RenderType muzzleFlash(ResourceLocation texture) { return RenderType.m_234338_(texture); }
    public static RenderType cubeTransparent(ResourceLocation texture) { return RenderType.m_110473_(texture); }
    public static RenderType polyMeshTransparent(ResourceLocation texture) { return RenderType.m_110473_(texture); }
}
