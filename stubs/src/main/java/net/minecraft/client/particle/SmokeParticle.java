// Stand-in for Minecraft's SmokeParticle (host): the vanilla smoke particle, known here by its type.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;

public class SmokeParticle extends BaseAshSmokeParticle {
    /**
     * Takes no sprite set, while Minecraft's smoke steps through its sprites as it ages.
     */
    protected SmokeParticle(ClientLevel level, double x, double y, double z) {
        super(level, x, y, z);
    }
}
