/*
 * Puts one creative ammo item into the vehicle's item handler while a gunner keeps it supplied,
 * and removes it again through clear. A flag under SUPPLIED_KEY in the vehicle's persistent data
 * records that the item came from maintain. clear removes ammo only when that flag is set.
 */
package org.zenmerio.rvp.entity.gunner.behavior.action;

import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.items.IItemHandler;

import org.zenmerio.rvp.entity.gunner.GunnerEntity;
import org.zenmerio.vehicle.all.AllItems;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;

/**
 * Keeps an AI-driven vehicle supplied: one creative ammo item in its inventory, from which the
 * vehicle reloads, and taken out again when no AI drives it.
 */
public final class RVP_GunnerSupplyActions {
    /** Marks, in the vehicle's persistent data, that the creative ammo came from a gunner. */
    public static final String SUPPLIED_KEY = "rvpGunnerSupply";

    RVP_GunnerSupplyActions() {
    }

    /**
     * Can be called every tick: once any creative ammo is present, it returns EXECUTED without
     * inserting more.
     */
    public RVP_GunnerActionResult maintain(GunnerEntity gunner, AbstractVehicle vehicle) {
        if (gunner == null || vehicle == null || vehicle.m_9236_().m_5776_()) {
            return RVP_GunnerActionResult.INVALID;
        }
        IItemHandler items = itemHandler(vehicle);
        if (items == null) {
            return RVP_GunnerActionResult.UNSUPPORTED;
        }
        // Creative ammo that was already present is not flagged here, so clear leaves alone ammo
        // that maintain did not insert.
        if (creativeSlot(items) >= 0) {
            return RVP_GunnerActionResult.EXECUTED;
        }
        for (int slot = 0; slot < items.getSlots(); slot++) {
            // insertItem, called with simulate false, returns what did not fit; the first slot
            // that takes the whole stack ends the loop and sets the flag.
            if (items.insertItem(slot, new ItemStack(AllItems.AMMO_CREATIVE.get()), false).m_41619_()) {
                vehicle.getPersistentData().m_128379_(SUPPLIED_KEY, true);
                return RVP_GunnerActionResult.DISPATCHED;
            }
        }
        // No slot took the item, so nothing is flagged and the next call tries again.
        return RVP_GunnerActionResult.GATED;
    }

    /** Takes out only the creative ammo a gunner put in. */
    public RVP_GunnerActionResult clear(GunnerEntity gunner, AbstractVehicle vehicle) {
        if (gunner == null || vehicle == null || vehicle.m_9236_().m_5776_()) {
            return RVP_GunnerActionResult.INVALID;
        }
        if (!vehicle.getPersistentData().m_128471_(SUPPLIED_KEY)) {
            return RVP_GunnerActionResult.EXECUTED;
        }
        IItemHandler items = itemHandler(vehicle);
        if (items != null) {
            int slot = creativeSlot(items);
            if (slot >= 0) {
                // Takes up to 64 items from the first creative slot only.
                items.extractItem(slot, 64, false);
            }
        }
        // The flag is cleared even when there was no item handler or no creative ammo, so the next
        // maintain starts fresh.
        vehicle.getPersistentData().m_128473_(SUPPLIED_KEY);
        return RVP_GunnerActionResult.DISPATCHED;
    }

    private static IItemHandler itemHandler(AbstractVehicle vehicle) {
        // The AtomicReference is only a holder the lambda can write to; the result is null when
        // the capability is absent.
        AtomicReference<IItemHandler> handler = new AtomicReference<>();
        vehicle.getCapability(ForgeCapabilities.ITEM_HANDLER).ifPresent(handler::set);
        return handler.get();
    }

    private static int creativeSlot(IItemHandler items) {
        // Returns the first slot holding creative ammo, or -1 when none does.
        for (int slot = 0; slot < items.getSlots(); slot++) {
            if (items.getStackInSlot(slot).m_41720_() == AllItems.AMMO_CREATIVE.get()) {
                return slot;
            }
        }
        return -1;
    }
}
