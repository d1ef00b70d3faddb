/*
 * Heat settings for one weapon; enabled() is true only for a positive maxHeatCount, so DISABLED,
 * whose maxHeatCount is 0, is off.
 */
package org.zenmerio.rvp.config;

/**
 * 武器热量配置；maxHeatCount 大于 0 时启用
 */
public record RVP_VehicleWeaponHeatConfig(
        int heatCount,
        int maxHeatCount,
        int overheatExtraHeat,
        String heatLabel,
        String heatLabelCn,
        double heatDecayAccel
) {

    public static final RVP_VehicleWeaponHeatConfig DISABLED = new RVP_VehicleWeaponHeatConfig(
            0, 0, 30, "", "", 0.0);

    public boolean enabled() {
        return this.maxHeatCount > 0;
    }
}
