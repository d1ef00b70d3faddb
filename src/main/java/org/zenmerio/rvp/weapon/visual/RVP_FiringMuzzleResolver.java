/*
 * Works out which muzzles a weapon unit fires from and with what aim, plus a weapon's caliber and
 * muzzle-light parameters. resolveFiringMuzzleContexts applies the turret traverse constraint to
 * the unit first. In ripple mode it returns the current bolt's single context, and in salvo modes
 * every non-null aim context, each tagged with a muzzle index. resolveCaliber unwraps the weapon
 * and reads the caliber from RVP weapon data or cannon data, and lightParameters builds on it.
 * Input that cannot be resolved gives an empty list, NaN or null instead of an exception.
 */
package org.zenmerio.rvp.weapon.visual;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.Vec3;

import org.zenmerio.rvp.event.RVP_TurretTraverseHandler;
import org.zenmerio.rvp.light.RVP_LightParameters;
import org.zenmerio.rvp.util.RVP_WeaponResolveHelper;
import org.zenmerio.rvp.weapon.core.RVP_AimContexts;
import org.zenmerio.rvp.weapon.data.RVP_EnumWeaponKind;
import org.zenmerio.rvp.weapon.data.RVP_WeaponData;
import org.zenmerio.vehicle.custom.weapon.data.VehicleCannonWeaponData;
import org.zenmerio.vehicle.vehicle.part.WeaponUnit;
import org.zenmerio.vehicle.vehicle.pojo.AimContext;
import org.zenmerio.vehicle.vehicle.weapon.AbstractVehicleWeapon;

public final class RVP_FiringMuzzleResolver {

    private RVP_FiringMuzzleResolver() {
    }

    /**
     * 带枪口索引的瞄准上下文。
     */
    public record MuzzleContext(int muzzleIndex, AimContext aimContext) {

        public Vec3 position() {
            return RVP_AimContexts.muzzle(aimContext);
        }
    }

    /**
     * 解析当前开火使用的枪口上下文：逐发模式只返回当前枪栓，齐射模式返回全部有效枪口。
     */
    public static List<MuzzleContext> resolveFiringMuzzleContexts(WeaponUnit weaponUnit) {
        // A missing unit or firing mode returns an empty list before the turret constraint is
        // applied.
        if (weaponUnit == null || weaponUnit.getFiringMode() == null) {
            return List.of();
        }
        // Runs before any aim context is fetched, so the contexts read below are obtained after
        // the constraint.
        RVP_TurretTraverseHandler.constrain(weaponUnit);
        return switch (weaponUnit.getFiringMode()) {
            case RIPPLE -> {
                List<?> bolts = weaponUnit.getBolts();
                if (bolts == null || bolts.isEmpty()) {
                    yield List.of();
                }
                // indexOf gives -1 when the current bolt is not in the list, and this is clamped
                // to 0. For bolts [a, b, c], a current bolt b gives 1 and an unlisted bolt gives
                // 0.
                int index = Math.max(0, bolts.indexOf(weaponUnit.getCurrentBolt()));
                AimContext context = weaponUnit.aimContext();
                // The single context comes from the unit itself; it is not looked up by the bolt
                // index.
                yield context == null ? List.of() : List.of(new MuzzleContext(index, context));
            }
            case SALVO, FULL_SALVO -> {
                List<AimContext> contexts = weaponUnit.aimContexts();
                // A null list gives an empty result, and an empty list also ends empty because the
                // loop adds nothing.
                if (contexts == null) {
                    yield List.of();
                }

                List<MuzzleContext> resolved = new ArrayList<>();
                for (int i = 0; i < contexts.size(); i++) {
                    AimContext context = contexts.get(i);
                    // Null entries are skipped, but indices keep their list position, so [c0,
                    // null, c2] yields muzzles 0 and 2.
                    if (context != null) {
                        resolved.add(new MuzzleContext(i, context));
                    }
                }
                yield resolved;
            }
        };
    }

    /**
     * 解析口径（mm）。RVP 武器取弹药效果数据，炮类武器取武器配置；口径缺失或无效时默认 7.62。
     * 无法解析武器，或 tracer 为 true 而 RVP 武器不是机枪时返回 NaN。
     */
    public static float resolveCaliber(AbstractVehicleWeapon<?> rawWeapon, boolean tracer) {
        AbstractVehicleWeapon<?> weapon = RVP_WeaponResolveHelper.unwrap(rawWeapon);
        if (weapon == null) {
            return Float.NaN;
        }
        Object weaponData = weapon.getData();
        if (weaponData instanceof RVP_WeaponData rvpWeaponData) {
            // The tracer check applies only to RVP weapons; the cannon branch below ignores the
            // tracer flag.
            if (tracer && rvpWeaponData.getWeaponKind() != RVP_EnumWeaponKind.MACHINEGUN) {
                return Float.NaN;
            }
            // A null, NaN, infinite, zero or negative caliber falls back to 7.62.
            Float caliber = rvpWeaponData.getEffectsData().getCaliber();
            return caliber != null && Float.isFinite(caliber) && caliber > 0.0F
                    ? caliber
                    : 7.62F;
        }
        if (weaponData instanceof VehicleCannonWeaponData cannonWeaponData) {
            Float caliber = cannonWeaponData.getCaliber();
            return caliber != null && Float.isFinite(caliber) && caliber > 0.0F
                    ? caliber
                    : 7.62F;
        }
        // Weapon data of any other type gives NaN.
        return Float.NaN;
    }

    /**
     * 武器的枪口光照参数（按 kind 分支）；不支持的武器返回 null。
     */
    public static RVP_LightParameters lightParameters(AbstractVehicleWeapon<?> rawWeapon) {
        AbstractVehicleWeapon<?> weapon = RVP_WeaponResolveHelper.unwrap(rawWeapon);
        if (weapon == null) {
            return null;
        }
        Object weaponData = weapon.getData();
        if (weaponData instanceof RVP_WeaponData rvpWeaponData) {
            RVP_EnumWeaponKind kind = rvpWeaponData.getWeaponKind();
            // Only machine guns, missiles and rockets get muzzle light; any other RVP kind returns
            // null.
            if (kind != RVP_EnumWeaponKind.MACHINEGUN && kind != RVP_EnumWeaponKind.MISSILE && kind != RVP_EnumWeaponKind.ROCKET) {
                return null;
            }
            // Caliber is resolved with tracer false, so the kind check there cannot give NaN. The
            // flag is true for missiles and rockets and false for machine guns.
            return RVP_LightParameters.muzzle(
                    resolveCaliber(weapon, false),
                    kind != RVP_EnumWeaponKind.MACHINEGUN
            );
        }
        if (weaponData instanceof VehicleCannonWeaponData) {
            // Cannon weapons always pass false for that flag.
            return RVP_LightParameters.muzzle(resolveCaliber(weapon, false), false);
        }
        return null;
    }
}
