// Stand-in for Minecraft's ItemStack (host): an item, a count and its enchantments.
package net.minecraft.world.item;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.item.enchantment.Enchantment;

public final class ItemStack {
    /** EMPTY */
    public static final ItemStack f_41583_ = new ItemStack((Item) null);
    private final Item item;
    private int count;
    private final Map<Enchantment, Integer> enchantments = new LinkedHashMap<>();

    public ItemStack(Item item) {
        this(item, 1);
    }

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    /** isEmpty */
    public boolean m_41619_() {
        return this == f_41583_ || item == null || count <= 0;
    }

    /** getItem: null for an empty stack (the stand-in has no air item). */
    public Item m_41720_() {
        return m_41619_() ? null : item;
    }

    /** is(Item) */
    public boolean m_150930_(Item other) {
        return m_41720_() == other;
    }

    /** setCount */
    public void m_41764_(int value) {
        if (this != f_41583_) {
            count = value;
        }
    }

    /** copy */
    public ItemStack m_41777_() {
        if (m_41619_()) {
            return f_41583_;
        }
        ItemStack copy = new ItemStack(item, count);
        copy.enchantments.putAll(enchantments);
        return copy;
    }

    /** enchant */
    public void m_41663_(Enchantment enchantment, int level) {
        // A second enchant of the same kind replaces the level here; Minecraft's stack appends
        // another entry to its list.
        enchantments.put(enchantment, level);
    }

    /** setTag: the stack's enchantments are those of the tag's Enchantments list ({id, lvl}). */
    public void m_41751_(net.minecraft.nbt.CompoundTag tag) {
        // Keeps nothing of the tag but its enchantments; Minecraft's ItemStack stores the whole
        // tag, and a null tag clears it.
        enchantments.clear();
        net.minecraft.nbt.ListTag list = tag == null ? new net.minecraft.nbt.ListTag() : tag.m_128437_("Enchantments", net.minecraft.nbt.Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            net.minecraft.resources.ResourceLocation id = net.minecraft.resources.ResourceLocation.m_135820_(list.m_128728_(i).m_128461_("id"));
            Enchantment enchantment = id == null ? null : net.minecraftforge.registries.ForgeRegistries.ENCHANTMENTS.getValue(id);
            if (enchantment != null) {
                enchantments.put(enchantment, list.m_128728_(i).m_128451_("lvl"));
            }
        }
    }

    /** Host side: the enchantments with their levels. */
    public Map<Enchantment, Integer> enchantments() {
        return enchantments;
    }

    @Override
    public String toString() {
        return (m_41619_() ? 0 : count) + " " + item;
    }
}
