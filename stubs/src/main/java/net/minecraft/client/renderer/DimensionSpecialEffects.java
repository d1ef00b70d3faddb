// Stand-in for Minecraft's DimensionSpecialEffects (host): a dimension's sky kind.
package net.minecraft.client.renderer;

public class DimensionSpecialEffects {
    private final SkyType skyType;

    public DimensionSpecialEffects(SkyType skyType) {
        this.skyType = skyType;
    }

    /** skyType */
    public SkyType m_108883_() {
        return skyType;
    }

    public enum SkyType {
        NONE, NORMAL, END
    }
}
