/*
 * Drives RVP_ShockwaveCloudField.Cloud objects through a made-up shockwave timeline and checks
 * where they render, how large and opaque they are and what colour they take. BLAST is the fixed
 * Appearance every render call reads, and step(age) builds the UpdateContext one tick passes to
 * update. Each cloud gets a seeded Random so its jitter repeats, is updated in rising age order,
 * and is then read through renderX, renderY, scale, alpha and writeColor.
 */
package org.zenmerio.rvp.client.visual.shockwave;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Random;

import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class RVP_ShockwaveCloudFieldTest {
    /** A 48-block blast seen at step 100 of 220: clouds are drawn twice their simulated size. */
    private static final RVP_ShockwaveCloudField.Appearance BLAST = new RVP_ShockwaveCloudField.Appearance() {
        @Override public Vec3 center() { return Vec3.f_82478_; }
        @Override public float cloudScale() { return 2.0F; }
        @Override public int age() { return 100; }
        @Override public int maxAge() { return 220; }
        @Override public double greying() { return 2.0D; }
    };

    /**
     * The fourth argument grows by 0.075 a tick from 4, and the seventh is always that plus 2. The
     * eighth falls linearly to 0 at age 220, and the ninth is 15 times the eighth, floored at 0.01
     * so it never reaches zero. At age 20 these come to 5.5, 7.5, about 0.909 and about 13.64, and
     * the fifth argument is 5.5.
     */
    private static RVP_ShockwaveCloudField.UpdateContext step(int age) {
        double distance = 4.0D + age * 0.075D;
        return new RVP_ShockwaveCloudField.UpdateContext(0.0D, 0.0D, 0.0D, distance, 5.0D + age * 0.025D, 2.0D,
                distance + 2.0D, 1.0D - age / 220.0D, Math.max(0.01D, 15.0D * (1.0D - age / 220.0D)), age);
    }

    @Test
    void columnCloudsRiseInsideTheRingSkirtCloudsSpreadOutAndBothDieAtTheirSpan() {
        RVP_ShockwaveCloudField.Cloud column = new RVP_ShockwaveCloudField.Cloud(1.0D, 2.0D, 0.0D, 0.0F, 30,
                RVP_ShockwaveCloudField.CloudType.STANDARD, 0.8F, 1.6F, new Random(1));
        RVP_ShockwaveCloudField.Cloud skirt = new RVP_ShockwaveCloudField.Cloud(3.0D, 8.0D, 0.0D, 0.0F, 30,
                RVP_ShockwaveCloudField.CloudType.RING, 0.8F, 1.6F, new Random(2));
        // Both clouds were built with a span of 30, so after twenty steps they are still alive and
        // can be measured.
        for (int age = 1; age <= 20; age++) {
            column.update(step(age));
            skirt.update(step(age));
        }
        assertTrue(column.renderY(BLAST, 1.0F) > 4.0D, "the inner side of the vortex carries the cloud up");
        assertTrue(skirt.renderX(BLAST, 1.0F) > 10.0D, "the skirt heads out to the ring's outer edge");
        assertTrue(column.scale(BLAST) > 0.8F * 2.0F && column.alpha(BLAST) > 0.0F);
        // Ten more steps bring the column cloud to age 30, its span, which must set dead and drop
        // its alpha to exactly zero.
        for (int age = 21; age <= 30; age++) {
            column.update(step(age));
        }
        assertTrue(column.dead);
        assertEquals(0.0F, column.alpha(BLAST));
    }

    @Test
    void groundDustStaysInWorldBlocksAndIsBrownWhileTheVeilStaysWhite() {
        RVP_ShockwaveCloudField.Cloud dust = new RVP_ShockwaveCloudField.Cloud(30.0D, 0.5D, 0.0D, 0.0F, 100,
                RVP_ShockwaveCloudField.CloudType.SHOCK, 3.0F, 6.0F, new Random(3));
        RVP_ShockwaveCloudField.Cloud veil = new RVP_ShockwaveCloudField.Cloud(10.0D, 12.0D, 0.0D, 0.0F, 100,
                RVP_ShockwaveCloudField.CloudType.CONDENSATION, 0.8F, 1.6F, new Random(4));
        // At partial tick 0, before any update, the dust renders at its own x of 30, but the veil
        // renders at 20, twice its 10. BLAST centres at the origin with cloudScale 2, so only the
        // veil is scaled about the centre, and the dust keeps its unscaled size of 3.
        assertEquals(30.0D, dust.renderX(BLAST, 0.0F), 1.0E-9D);
        assertEquals(20.0D, veil.renderX(BLAST, 0.0F), 1.0E-9D);
        assertEquals(3.0F, dust.scale(BLAST));
        float[] brown = new float[3];
        float[] white = new float[3];
        dust.writeColor(BLAST, 0.0F, brown);
        veil.writeColor(BLAST, 0.0F, white);
        // Brown shows as red above blue. The veil must have equal red and blue channels, so it
        // reads as white, and they must be above 0.89.
        assertTrue(brown[0] > brown[2] && white[0] == white[2] && white[0] > 0.89F);
        dust.update(step(1));
        assertTrue(dust.renderX(BLAST, 1.0F) > 30.0D, "the shock throws dust outward");
    }
}
