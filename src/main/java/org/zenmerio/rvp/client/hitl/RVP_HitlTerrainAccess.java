/*
 * Renderer hooks prepareTerrain uses to read view area and view distance and to reposition
 * terrain.
 */
package org.zenmerio.rvp.client.hitl;

import net.minecraft.client.renderer.ViewArea;
import net.minecraft.world.phys.Vec3;

public interface RVP_HitlTerrainAccess {
    ViewArea rvp$viewArea();

    int rvp$viewDistance();

    void rvp$positionTerrain(Vec3 lens, Vec3 player, boolean moved);
}
