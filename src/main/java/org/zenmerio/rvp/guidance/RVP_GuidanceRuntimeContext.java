/*
 * Immutable bundle of projectile, weapon data and active guidance config passed to guidance
 * sources.
 */
package org.zenmerio.rvp.guidance;

import org.zenmerio.rvp.entity.projectile.RVP_BaseBullet;
import org.zenmerio.rvp.weapon.data.RVP_WeaponData;

public record RVP_GuidanceRuntimeContext(
    RVP_BaseBullet projectile,
    RVP_WeaponData data,
    RVP_GuidanceActiveConfig active
) {
}
