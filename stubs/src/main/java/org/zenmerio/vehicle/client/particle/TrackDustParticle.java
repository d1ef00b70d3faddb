// Stand-in for the vehicle mod's TrackDustParticle (ywzj_vehicle): a track dust particle (sprite sheet, translucent).
package org.zenmerio.vehicle.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.TextureSheetParticle;

public class TrackDustParticle extends TextureSheetParticle {
    public TrackDustParticle(ClientLevel level, double x, double y, double z) {
        super(level, x, y, z);
    }

    @Override
    public ParticleRenderType m_7556_() {
        return ParticleRenderType.f_107431_;
    }
}
