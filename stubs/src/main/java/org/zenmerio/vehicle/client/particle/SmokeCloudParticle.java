// Stand-in for the vehicle mod's SmokeCloudParticle (ywzj_vehicle): a smoke cloud particle (sprite sheet, translucent).
package org.zenmerio.vehicle.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.TextureSheetParticle;

public class SmokeCloudParticle extends TextureSheetParticle {
    public SmokeCloudParticle(ClientLevel level, double x, double y, double z) {
        super(level, x, y, z);
    }

    @Override
    public ParticleRenderType m_7556_() {
        return ParticleRenderType.f_107431_;
    }
}
