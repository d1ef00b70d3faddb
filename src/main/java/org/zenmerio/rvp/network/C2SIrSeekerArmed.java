/*
 * Validates a client's infrared seeker report on the server thread and then records or clears a
 * launch-time IR search entry in RVP_ServerIrSeekerArmedTable, keyed by the root weapon station
 * and the weapon id. The handler walks a fixed chain of checks. The sender must ride the named
 * vehicle and operate a WeaponUnit whose root sits at the sent index. The named RVP weapon must be
 * selected and support infrared launch search. Only after that is the target checked and the entry
 * armed with the current game tick.
 */
package org.zenmerio.rvp.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.network.NetworkEvent;

import org.zenmerio.rvp.guidance.RVP_IrLockHelper;
import org.zenmerio.rvp.guidance.RVP_SeekerTargetFilter;
import org.zenmerio.rvp.util.RVP_WeaponResolveHelper;
import org.zenmerio.rvp.weapon.core.RVP_ServerIrSeekerArmedTable;
import org.zenmerio.rvp.weapon.core.RVP_WeaponBase;
import org.zenmerio.rvp.weapon.data.RVP_WeaponData;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;
import org.zenmerio.vehicle.vehicle.part.PartUnit;
import org.zenmerio.vehicle.vehicle.part.WeaponUnit;
import org.zenmerio.vehicle.vehicle.weapon.AbstractVehicleWeapon;

/**
 * Client tells the server which target the IR seeker has acquired, so the server can arm or
 * disarm the launch‑time IR search accordingly.
 *
 * <p>The search is armed only when this weapon is the operator's current weapon and supports
 * infrared launch search. {@code entityId == -1} / {@code armed == false} disarms it.
 */
public class C2SIrSeekerArmed {
    /**
     * Compared against the ridden vehicle's entity id, so a packet that names any other vehicle is
     * dropped.
     */
    public int vehicleId;
    public int stationIndex; // root PartUnit index of the operator's station
    public ResourceLocation weaponId;
    public int entityId; // -1 = no acquired target (disarm)
    public boolean armed;

    public C2SIrSeekerArmed() {}

    public C2SIrSeekerArmed(
            int vehicleId, int stationIndex, ResourceLocation weaponId, int entityId, boolean armed) {
        this.vehicleId = vehicleId;
        this.stationIndex = stationIndex;
        this.weaponId = weaponId;
        this.entityId = entityId;
        this.armed = armed;
    }

    /**
     * Field order here is the wire format, and decode reads the same five values in the same
     * order, so any change must be made in both methods.
     */
    public static void encode(C2SIrSeekerArmed msg, FriendlyByteBuf buf) {
        buf.writeInt(msg.vehicleId);
        buf.writeInt(msg.stationIndex);
        buf.m_130085_(msg.weaponId);
        buf.writeInt(msg.entityId);
        buf.writeBoolean(msg.armed);
    }

    public static C2SIrSeekerArmed decode(FriendlyByteBuf buf) {
        return new C2SIrSeekerArmed(
                buf.readInt(), buf.readInt(), buf.m_130281_(), buf.readInt(), buf.readBoolean());
    }

    /**
     * The packet is marked handled at once and every check runs inside enqueueWork, so entity and
     * table access happen on the server thread; each failed check returns without any reply to the
     * client.
     */
    public static void handle(C2SIrSeekerArmed msg, Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        ctx.setPacketHandled(true);
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            if (player == null || player.m_20202_() == null) {
                return;
            }
            Entity riding = player.m_20202_();
            if (!(riding instanceof AbstractVehicle vehicle)) {
                return;
            }
            if (vehicle.m_19879_() != msg.vehicleId) {
                return;
            }

            // Validate the operator seat really is the root station at msg.stationIndex.
            PartUnit<?> operator = vehicle.getOwnOperatorUnit(player);
            if (!(operator instanceof WeaponUnit)) {
                return;
            }
            WeaponUnit operatorUnit = (WeaponUnit) operator;
            WeaponUnit root = operatorUnit.getRootParentWeaponUnit();
            // This fails when root is null or is not found among the vehicle's part units, so the
            // client must name the station by its position in getPartUnits.
            if (root == null || stationIndexOf(vehicle, root) != msg.stationIndex) {
                return;
            }

            // Only the operator's current weapon, if it supports infrared launch search.
            AbstractVehicleWeapon<?> currentW = operatorUnit.getCurrentWeapon().orElse(null);
            // Whatever unwrap returns must be an RVP_WeaponBase, so having no current weapon or a
            // foreign one ends the handler here.
            AbstractVehicleWeapon<?> resolved = RVP_WeaponResolveHelper.unwrap(currentW);
            if (!(resolved instanceof RVP_WeaponBase)) {
                return;
            }
            RVP_WeaponBase current = (RVP_WeaponBase) resolved;
            if (!msg.weaponId.equals(current.getData().getWeaponId())
                    || !RVP_IrLockHelper.supportsInfraredLaunchSearch(current.getData())) {
                return;
            }

            // Disarm runs before any target lookup, so it still works after the old target has
            // gone. For example, armed=true with entityId=-1 also disarms.
            if (!msg.armed || msg.entityId == -1) {
                RVP_ServerIrSeekerArmedTable.disarm(root, msg.weaponId);
                return;
            }

            // Resolve & validate the acquired target, then arm the launch‑time search for it.
            Entity target = player.m_284548_().m_6815_(msg.entityId);
            // The target must exist in the sender's level, be alive, and share the sender's
            // dimension.
            if (target == null
                    || !target.m_6084_()
                    || target.m_9236_().m_46472_() != player.m_284548_().m_46472_()) {
                return;
            }
            if (!RVP_SeekerTargetFilter.allows(player, vehicle, target)) {
                return;
            }
            // Re‑check the target against the seeker's hold limits on the server side.
            RVP_WeaponData wdata = current.getData();
            // Hold limits are measured from the weapon's own unit when it has one, and otherwise
            // from the root station.
            WeaponUnit seekerGeo = current.getWeaponUnit() != null ? current.getWeaponUnit() : root;
            if (!RVP_IrLockHelper.isTargetWithinHoldLimits(seekerGeo, target, wdata)) {
                return;
            }
            // The game time of the vehicle's level is stored with the target id as the arm tick.
            long tickNow = root.getVehicle().m_9236_().m_46467_();
            RVP_ServerIrSeekerArmedTable.arm(root, msg.weaponId, target.m_19879_(), tickNow);
        });
    }

    /**
     * A linear identity scan (==, not equals) over the vehicle's part units that returns the first
     * matching index, or -1 when root is not a direct entry.
     */
    private static int stationIndexOf(AbstractVehicle vehicle, WeaponUnit root) {
        for (int i = 0; i < vehicle.getPartUnits().size(); i++) {
            if (vehicle.getPartUnits().get(i) == root) {
                return i;
            }
        }
        return -1;
    }
}
