// Stand-in for Minecraft's DefaultAttributes (host): each living entity type's attribute supplier, as the
// mods gave them on Forge's EntityAttributeCreationEvent.
package net.minecraft.world.entity.ai.attributes;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.EntityType;

public class DefaultAttributes {
    private static final Map<EntityType<?>, AttributeSupplier> SUPPLIERS = new ConcurrentHashMap<>();

    /** getSupplier: null for a type that has none. */
    public static AttributeSupplier m_22297_(EntityType<?> type) {
        return type == null ? null : SUPPLIERS.get(type);
    }

    /** hasSupplier */
    public static boolean m_22301_(EntityType<?> type) {
        return type != null && SUPPLIERS.containsKey(type);
    }

    /** Host side: what EntityAttributeCreationEvent collected. */
    public static void putAll(Map<EntityType<?>, AttributeSupplier> suppliers) {
        SUPPLIERS.putAll(suppliers);
    }
}
