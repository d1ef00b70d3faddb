package org.zenmerio.rvp.weapon.visual.api;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.zenmerio.rvp.weapon.data.RVP_EnumWeaponKind;

/**
 * Where and how a round detonated, for a resolver that turns its visual effect data into an
 * event: the level, the point, the blast radius, the weapon kind and the round (null when none).
 */
public record RVP_DetonationVisualContext(ServerLevel level, Vec3 position, float explosionRadius,
                                          RVP_EnumWeaponKind weaponKind, @Nullable Entity projectile) {
}
