/*
 * Registers one part unit type, optical_weapon, in the vehicle part-unit-type registry under the
 * ywzj_rvp namespace; register must be called with the mod event bus for it to be created. Units
 * are built by the RVP_OpticalWeaponUnit constructor, while their JSON data is parsed by
 * delegating to the existing PartUnitTypes.WEAPON type and keeping only the resulting
 * WeaponUnitData.
 */
package org.zenmerio.rvp.all;

import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

import org.zenmerio.rvp.RVP_MOD;
import org.zenmerio.rvp.vehicle.RVP_OpticalWeaponUnit;
import org.zenmerio.vehicle.all.ModRegistries;
import org.zenmerio.vehicle.custom.part.PartUnitType;
import org.zenmerio.vehicle.custom.part.PartUnitTypes;
import org.zenmerio.vehicle.custom.part.data.WeaponUnitData;

/**
 * RVP 的部件类型注册表。
 */
public final class RVP_PartUnitTypes {
    /**
     * Keyed by ModRegistries.PART_UNIT_TYPE, so entries added here join that registry rather than
     * a vanilla one.
     */
    private static final DeferredRegister<PartUnitType<?, ?>> TYPES =
            DeferredRegister.create(ModRegistries.PART_UNIT_TYPE, "ywzj_rvp");

    /**
     * 光电武器部件类型。
     */
    public static final RegistryObject<PartUnitType<RVP_OpticalWeaponUnit, WeaponUnitData>> OPTICAL_WEAPON =
            TYPES.register("optical_weapon", () ->
                    PartUnitType.Builder.<RVP_OpticalWeaponUnit, WeaponUnitData>of(RVP_MOD.modLocation("optical_weapon"))
                            .setFactory(RVP_OpticalWeaponUnit::new)
                            .setDataSerializer(json -> (WeaponUnitData) PartUnitTypes.WEAPON.parseAndCreate(json).data())
                            .build()
            );

    /**
     * Private so the class is used only through its static members.
     */
    private RVP_PartUnitTypes() {
    }

    /**
     * 在模组事件总线上注册部件类型。
     */
    public static void register(IEventBus eventBus) {
        TYPES.register(eventBus);
    }
}
