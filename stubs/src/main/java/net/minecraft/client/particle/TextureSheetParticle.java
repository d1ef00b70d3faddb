// Stand-in for Minecraft's TextureSheetParticle (host): a quad particle on the particle sheet (whole-sprite UVs).
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;

public abstract class TextureSheetParticle extends SingleQuadParticle {
    protected TextureSheetParticle(ClientLevel level, double x, double y, double z) {
        super(level, x, y, z);
    }

    /**
     * These UVs are fixed to 0 and 1, while Minecraft's particle reads them from its atlas sprite.
     */
    @Override
    protected float m_5970_() {
        return 0.0F;
    }

    @Override
    protected float m_5952_() {
        return 1.0F;
    }

    @Override
    protected float m_5951_() {
        return 0.0F;
    }

    @Override
    protected float m_5950_() {
        return 1.0F;
    }
}
