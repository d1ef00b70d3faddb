/*
 * Immutable value pairing a visual muzzle point and an actual spawn point with two tick counts.
 */
package org.zenmerio.rvp.sight;

import net.minecraft.world.phys.Vec3;

public record RVP_SightFireDisguise(Vec3 visualMuzzle, Vec3 actualSpawn, int disguiseTicks, int blendTicks) {
}
