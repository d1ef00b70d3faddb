// Stand-in for Forge's ItemTooltipEvent (host): the tooltip lines of an item stack, which mods may edit.
package net.minecraftforge.event.entity.player;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class ItemTooltipEvent extends PlayerEvent {
    private final ItemStack itemStack;
    private final List<Component> toolTip;

    /**
     * Takes no tooltip flag, while Forge's ItemTooltipEvent also carries one.
     */
    public ItemTooltipEvent(ItemStack itemStack, Player player, List<Component> toolTip) {
        super(player);
        this.itemStack = itemStack;
        this.toolTip = toolTip;
    }

    public ItemStack getItemStack() {
        return itemStack;
    }

    /** The editable tooltip lines. */
    public List<Component> getToolTip() {
        return toolTip;
    }
}
