// Stand-in for Forge's ForgeCapabilities (host): the built-in capability keys.
package net.minecraftforge.common.capabilities;

import net.minecraftforge.items.IItemHandler;

public class ForgeCapabilities {
    public static final Capability<IItemHandler> ITEM_HANDLER = new Capability<>("net.minecraftforge.items.IItemHandler");
}
