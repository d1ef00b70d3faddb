// Stand-in for Minecraft's BaseAshSmokeParticle (host): a vanilla smoke-like particle, known here by its type.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;

public class BaseAshSmokeParticle extends TextureSheetParticle {
    protected BaseAshSmokeParticle(ClientLevel level, double x, double y, double z) {
        super(level, x, y, z);
    }

    @Override
    public ParticleRenderType m_7556_() {
        // Translucent here, while Minecraft's ash and smoke particles use the opaque sheet.
        return ParticleRenderType.f_107431_;
    }
}
