// Stand-in for Minecraft's RenderType (host): a named render type, one per name and texture.
package net.minecraft.client.renderer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;

public class RenderType {
    private static final Map<String, RenderType> TYPES = new ConcurrentHashMap<>();
    private final String name;

    protected RenderType(String name) {
        this.name = name;
    }

    private static RenderType of(String name) {
        return TYPES.computeIfAbsent(name, RenderType::new);
    }

    /** text */
    public static RenderType m_110452_(ResourceLocation texture) {
        return of("text:" + texture);
    }

    /** beaconBeam */
    public static RenderType m_110460_(ResourceLocation texture, boolean translucent) {
        return of("beacon_beam:" + texture + ":" + translucent);
    }

    /** entityTranslucent */
    public static RenderType m_110473_(ResourceLocation texture) {
        return of("entity_translucent:" + texture);
    }

    /** entityTranslucentEmissive */
    public static RenderType m_234338_(ResourceLocation texture) {
        return of("entity_translucent_emissive:" + texture);
    }

    /** gui */
    public static RenderType m_285907_() {
        return of("gui");
    }

    /** lines */
    public static RenderType m_110504_() {
        return of("lines");
    }

    @Override
    public String toString() {
        // The game's toString also lists the type's vertex format and render state; here it is
        // only the key built above, such as "text:" followed by the texture.
        return name;
    }
}
