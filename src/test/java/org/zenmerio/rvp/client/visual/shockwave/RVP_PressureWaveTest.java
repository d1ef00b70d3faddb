/*
 * Checks the pressure-wave helpers without GL. RVP_PressureWaveGeometry.screenBounds projects a
 * sphere into a screen rectangle, giving null when the sphere is behind the camera and the full
 * screen when the camera is inside it. RVP_PressureWavePass.appendLayers adds a refracting shell
 * after the wave body once the tuning gives the wave some pressure at that age.
 */
package org.zenmerio.rvp.client.visual.shockwave;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;
import org.zenmerio.rvp.weapon.visual.RVP_PressureWaveGeometry;
import org.zenmerio.rvp.weapon.visual.RVP_ShockwaveRuntimeTuning;

/** What the pressure-wave pass is given before GL draws it: the wave's screen rectangle and its layers. */
class RVP_PressureWaveTest {
    @Test
    void aWaveAheadGetsItsScreenRectangleAndARefractingShellOnceItIsUnderWay() {
        // A 70-degree field of view at 16:9, with near and far planes at 0.05 and 1000.
        Matrix4f projection = new Matrix4f().perspective((float) Math.toRadians(70.0D), 16.0F / 9.0F, 0.05F, 1000.0F);
        // A sphere of radius 5 centred 20 blocks straight ahead on -z; being centred, its
        // rectangle is symmetric, so left equals minus right.
        RVP_PressureWaveGeometry.Bounds ahead = RVP_PressureWaveGeometry.screenBounds(projection, 0.0F, 0.0F, -20.0F, 5.0F);
        assertEquals(-ahead.right(), ahead.left(), 1.0E-6F);
        assertTrue(ahead.right() > 0.0F && ahead.right() < 1.0F && ahead.top() < 1.0F);
        // Centred at +10 on z, behind a camera facing -z, so there is nothing to draw.
        assertNull(RVP_PressureWaveGeometry.screenBounds(projection, 0.0F, 0.0F, 10.0F, 5.0F), "behind the camera");
        // Centred 1 block ahead with radius 5, the sphere holds the camera, so the rectangle is
        // the full screen from -1 to 1.
        assertEquals(new RVP_PressureWaveGeometry.Bounds(-1.0F, -1.0F, 1.0F, 1.0F),
                RVP_PressureWaveGeometry.screenBounds(projection, 0.0F, 0.0F, -1.0F, 5.0F), "around the camera");

        // Tuning scaled for a 16-block blast with 1.0 as the second value.
        RVP_ShockwaveRuntimeTuning.Snapshot tuning = RVP_ShockwaveRuntimeTuning.snapshot().forExplosion(16.0F, 1.0F);
        RVP_PressureWavePass.Wave body = new RVP_PressureWavePass.Wave(new Vector3f(0.0F, 0.0F, -20.0F), 8.0F, 10.0F,
                1.0F, 1.0F, 0.5F, 0.2F, 20.0F, ahead, new Vector3f());
        List<RVP_PressureWavePass.Wave> start = new ArrayList<>();
        RVP_PressureWavePass.appendLayers(start, body, tuning, 0.0F);
        // At age 0 only the body itself is appended.
        assertEquals(List.of(body), start, "no pressure yet at age 0");
        // A 16-block blast: its 12-unit sphere life runs about 1.1 units a tick, so at tick 5 the wave is under way.
        List<RVP_PressureWavePass.Wave> layers = new ArrayList<>();
        RVP_PressureWavePass.appendLayers(layers, body, tuning, 5.0F);
        // Index 0 is the body; the shell follows it at index 1.
        RVP_PressureWavePass.Wave shell = layers.get(1);
        // The shell's inner radius is the outer 10 less the pressure thickness at age 5; it adds
        // no brightness and only refracts.
        assertEquals(10.0F * (1.0F - tuning.pressureThickness(5.0F)), shell.innerRadius(), 1.0E-5F);
        assertEquals(0.0F, shell.brightness());
        assertEquals(tuning.pressureRefraction(5.0F), shell.refraction());
        assertTrue(shell.refraction() > 0.0F);
    }
}
