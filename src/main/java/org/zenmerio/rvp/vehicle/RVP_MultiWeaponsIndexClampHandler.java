/*
 * Clamps the selected index of multi-weapons into their sub-weapon range when a vehicle enters a
 * level, skipping the pass when m_5776_ of the level is true. onEntityJoinLevel passes each
 * vehicle to clampMultiWeaponsIndex. That walks the indexed weapons of every weapon unit and calls
 * clampSlot, which recurses into nested multi-weapons.
 */
package org.zenmerio.rvp.vehicle;

import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;
import org.zenmerio.vehicle.vehicle.part.PartUnit;
import org.zenmerio.vehicle.vehicle.part.WeaponUnit;
import org.zenmerio.vehicle.vehicle.weapon.AbstractVehicleWeapon;
import org.zenmerio.vehicle.vehicle.weapon.VehicleMultiWeapons;

/**
 * 载具加入世界时，将 MultiWeapon 的 selectedIndex 限制在实际可用武器范围内
 */
@Mod.EventBusSubscriber(modid = "ywzj_rvp", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class RVP_MultiWeaponsIndexClampHandler {

    private RVP_MultiWeaponsIndexClampHandler() {

    }

    @SubscribeEvent
    public static void onEntityJoinLevel(EntityJoinLevelEvent event) {
        if (event.getLevel().m_5776_()) {
            return;
        }

        if (event.getEntity() instanceof AbstractVehicle vehicle) {
            clampMultiWeaponsIndex(vehicle);
        }
    }

    private static void clampMultiWeaponsIndex(AbstractVehicle vehicle) {
        for (PartUnit<?> part : vehicle.getPartUnits()) {
            if (part instanceof WeaponUnit weaponUnit) {
                for (AbstractVehicleWeapon<?> weapon : weaponUnit.getIndexedWeapons()) {
                    clampSlot(weapon);
                }
            }
        }
    }

    private static void clampSlot(AbstractVehicleWeapon<?> weapon) {
        // An empty sub-weapon list returns before clamping, because size - 1 would be -1 and force
        // the index to 0 with nothing to select.
        if (!(weapon instanceof VehicleMultiWeapons multiWeapons) || multiWeapons.getSubWeapons().isEmpty()) {
            return;
        }

        int index = multiWeapons.getSelectedIndex();
        // With three sub-weapons, index 5 becomes 2 and -1 becomes 0; only a changed value is
        // written back.
        int clamped = Math.max(0, Math.min(multiWeapons.getSubWeapons().size() - 1, index));
        if (clamped != index) {
            multiWeapons.setSelectedIndex(clamped);
        }

        for (AbstractVehicleWeapon<?> sub : multiWeapons.getSubWeapons()) {
            clampSlot(sub);
        }

        // Runs after the children are clamped, so the saved ammo selection is repaired against
        // indices already in range.
        if (multiWeapons instanceof RVP_VehicleMultiWeapons rvpMultiWeapons) {
            rvpMultiWeapons.repairSavedAmmoSelection();
        }
    }
}
