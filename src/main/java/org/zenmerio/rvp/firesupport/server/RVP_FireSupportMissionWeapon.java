/*
 * Bundles one weapon configuration, its delivery and its weapon data into a record, and
 * construction fails when any component is null.
 */
package org.zenmerio.rvp.firesupport.server;

import org.zenmerio.rvp.firesupport.api.RVP_FireSupportDelivery;
import org.zenmerio.rvp.firesupport.data.RVP_FireSupportProfile;
import org.zenmerio.rvp.weapon.data.RVP_WeaponData;

/**
 * 绑定到任务的单个武器：配置、投送器和武器数据均不能为空。
 */
public record RVP_FireSupportMissionWeapon(
        RVP_FireSupportProfile.MunitionWeapon configuration,
        RVP_FireSupportDelivery delivery,
        RVP_WeaponData weaponData) {
    public RVP_FireSupportMissionWeapon {
        // One combined check means the exception does not say which component was null.
        if (configuration == null || delivery == null || weaponData == null) {
            throw new IllegalArgumentException("任务武器配置、投送器和武器数据不能为空");
        }
    }
}
