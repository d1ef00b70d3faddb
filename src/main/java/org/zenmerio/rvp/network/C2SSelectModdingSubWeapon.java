/*
 * Applies a modding-tool choice of sub-weapon inside a multi-weapon on one vehicle part. The
 * queued handler returns silently at the first failed check: sender, tool in either hand, vehicle
 * entity, distance, modification permission, weapon part, modding-only flag, index range and a
 * resolvable multi target. It then takes one of three paths: ammo-exclusion selection on an
 * RVP_VehicleMultiWeapons, a nested group plus variant, or a flat variant on the resolved multi.
 * No reply is sent to the client.
 */
package org.zenmerio.rvp.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;

import org.zenmerio.rvp.config.RVP_VehicleExtendedConfigManager;
import org.zenmerio.rvp.vehicle.RVP_VehicleMultiWeapons;
import org.zenmerio.vehicle.all.AllItems;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;
import org.zenmerio.vehicle.vehicle.part.PartUnit;
import org.zenmerio.vehicle.vehicle.part.WeaponUnit;
import org.zenmerio.vehicle.vehicle.weapon.AbstractVehicleWeapon;
import org.zenmerio.vehicle.vehicle.weapon.VehicleMultiWeapons;

public record C2SSelectModdingSubWeapon(int vehicleEntityId, String partId, int weaponIndex, int subWeaponIndex, int groupIndex) {

    /**
     * Compared directly with the player's m_20280_ result, so the limit is stored already squared:
     * 16 × 16 = 256.0.
     */
    private static final double MAX_INTERACTION_DISTANCE_SQ = 16.0 * 16.0;

    public static void encode(C2SSelectModdingSubWeapon msg, FriendlyByteBuf buf) {
        // Field order here must match the order decode reads them.
        buf.writeInt(msg.vehicleEntityId);
        buf.m_130070_(msg.partId);
        buf.writeInt(msg.weaponIndex);
        buf.writeInt(msg.subWeaponIndex);
        buf.writeInt(msg.groupIndex);
    }

    public static C2SSelectModdingSubWeapon decode(FriendlyByteBuf buf) {
        return new C2SSelectModdingSubWeapon(buf.readInt(), buf.m_130277_(), buf.readInt(), buf.readInt(), buf.readInt());
    }

    public static void handle(C2SSelectModdingSubWeapon msg, Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        ctx.setPacketHandled(true);
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            if (player == null) return;
            if (!hasModdingTool(player.m_21120_(InteractionHand.MAIN_HAND), player.m_21120_(InteractionHand.OFF_HAND))) {
                return;
            }
            Entity entity = player.m_9236_().m_6815_(msg.vehicleEntityId);
            if (!(entity instanceof AbstractVehicle vehicle)) return;
            if (player.m_20280_(vehicle) > MAX_INTERACTION_DISTANCE_SQ) return;
            if (!RVP_VehicleExtendedConfigManager.INSTANCE.canModVehicle(vehicle)) return;

            PartUnit<?> partUnit = vehicle.getPartUnit(msg.partId).orElse(null);
            if (!(partUnit instanceof WeaponUnit weaponUnit)) return;
            if (!RVP_VehicleExtendedConfigManager.INSTANCE.isModdingOnlyMulti(weaponUnit, msg.weaponIndex)) return;
            // A negative index or one at or past the weapon list size drops the request before the
            // list is read.
            if (msg.weaponIndex < 0 || msg.weaponIndex >= weaponUnit.weapons.size()) return;

            VehicleMultiWeapons multi = RVP_VehicleExtendedConfigManager.INSTANCE
                    .resolveModdingTargetMulti(weaponUnit, msg.weaponIndex);
            if (multi == null) return;

            // topLevel is the raw weapon at weaponIndex, while multi is whatever the config
            // manager resolved. The nested path navigates from topLevel and the flat path uses
            // multi.
            AbstractVehicleWeapon<?> topLevel = (AbstractVehicleWeapon<?>) weaponUnit.weapons.get(msg.weaponIndex);

            if (topLevel instanceof RVP_VehicleMultiWeapons rvpMulti && rvpMulti.hasAmmoExclusions()) {
                // A groupIndex of -1 maps to group 0 here. For example, groupIndex -1 with
                // subWeaponIndex 2 calls selectCompatibleAmmo(0, 2), and the return skips both
                // paths below.
                int groupIndex = msg.groupIndex == -1 ? 0 : msg.groupIndex;
                rvpMulti.selectCompatibleAmmo(groupIndex, msg.subWeaponIndex);
                return;
            }

            // Any groupIndex of 0 or more means a nested pick: the outer weapon's sub-weapon at
            // groupIndex must itself be a multi. Any negative value takes the flat branch instead.
            if (msg.groupIndex >= 0) {
                if (topLevel instanceof VehicleMultiWeapons outer) {
                    if (msg.groupIndex < outer.getSubWeapons().size()) {
                        Object groupObj = outer.getSubWeapons().get(msg.groupIndex);
                        if (groupObj instanceof VehicleMultiWeapons inner) {
                            if (msg.subWeaponIndex >= 0 && msg.subWeaponIndex < inner.getSubWeapons().size()) {
                                // The inner variant is chosen first, then the outer weapon
                                // switches to that group. For example, groupIndex 1 and
                                // subWeaponIndex 0 select variant 0 inside group 1, then group 1
                                // on the outer weapon. Out-of-range indexes change nothing.
                                RVP_VehicleMultiWeapons.selectVariant(inner, msg.subWeaponIndex);
                                RVP_VehicleMultiWeapons.selectVariant(outer, msg.groupIndex);
                            }
                        }
                    }
                }
            } else {
                // The flat path selects only an in-range variant on the resolved multi and
                // otherwise leaves it unchanged.
                if (msg.subWeaponIndex >= 0 && msg.subWeaponIndex < multi.getSubWeapons().size()) {
                    RVP_VehicleMultiWeapons.selectVariant(multi, msg.subWeaponIndex);
                }
            }
        });
    }

    /**
     * The tool counts in either hand, and the main hand is checked first.
     */
    private static boolean hasModdingTool(ItemStack mainHand, ItemStack offHand) {
        return mainHand.m_150930_(AllItems.MODDING_TOOL.get()) || offHand.m_150930_(AllItems.MODDING_TOOL.get());
    }
}
