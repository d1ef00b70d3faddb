/*
 * Draws a flat shockwave ring on the ground as one batch of quads. render splits the circle into
 * angular segments and asks the shockwave profile for a radius at each segment edge. It scales
 * each radius by the expansion factor and emits an outer and an inner vertex pair. The outer edge
 * is fully transparent and the inner edge carries the requested alpha, so the band fades outward.
 * Parameters checks every number when it is built, so render itself only checks for null.
 */
package org.zenmerio.rvp.client.visual;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.Objects;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.world.phys.Vec3;

import org.zenmerio.rvp.weapon.visual.api.RVP_ShockwaveProfile;

public final class RVP_GroundShockRingRenderer {
    /**
     * Each segment spans 2π/96 radians (3.75 degrees), and each one costs four vertices.
     */
    private static final int SEGMENTS = 96;

    private RVP_GroundShockRingRenderer() {
    }

    public static void render(Parameters parameters) {
        Objects.requireNonNull(parameters, "parameters");
        Vec3 centre = parameters.center().m_82546_(parameters.camera());
        // The ground height is taken relative to the camera's vertical coordinate, matching the
        // camera-relative centre above.
        double y = parameters.groundY() - parameters.camera().f_82480_;
        RenderSystem.setShader(GameRenderer::m_172811_);
        BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
        buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        for (int index = 0; index < SEGMENTS; index++) {
            double start = Math.PI * 2.0 * index / SEGMENTS;
            double end = Math.PI * 2.0 * (index + 1) / SEGMENTS;
            // The profile can give a different radius at each angle, so both segment edges are
            // sampled. Neighbouring segments share an edge angle and therefore meet without gaps.
            // Example: if radiusAt returns 10 and expansion is 2, the outer edge lies 20 units
            // out.
            double startRadius = parameters.profile().radiusAt(start) * parameters.expansion();
            double endRadius = parameters.profile().radiusAt(end) * parameters.expansion();
            double startX = Math.cos(start);
            double startZ = Math.sin(start);
            double endX = Math.cos(end);
            double endZ = Math.sin(end);
            // The vertices go outer-start, outer-end, inner-end, inner-start, which walks the
            // quad's rim in one direction. Outer vertices get alpha 0 and inner ones get the given
            // alpha. With innerScale 0.5, the inner edge of the 20-unit example lies at 10.
            vertex(buffer, centre.f_82479_ + startX * startRadius, y, centre.f_82481_ + startZ * startRadius, parameters.color(), 0.0F);
            vertex(buffer, centre.f_82479_ + endX * endRadius, y, centre.f_82481_ + endZ * endRadius, parameters.color(), 0.0F);
            vertex(buffer, centre.f_82479_ + endX * endRadius * parameters.innerScale(), y, centre.f_82481_ + endZ * endRadius * parameters.innerScale(), parameters.color(), parameters.alpha());
            vertex(buffer, centre.f_82479_ + startX * startRadius * parameters.innerScale(), y, centre.f_82481_ + startZ * startRadius * parameters.innerScale(), parameters.color(), parameters.alpha());
        }
        // Finishes the batch and draws it with the shader set earlier, which must already be in
        // place before this upload.
        BufferUploader.m_231202_(buffer.m_231175_());
    }

    private static void vertex(BufferBuilder buffer, double x, double y, double z, float color, float alpha) {
        // The single color value fills red, green and blue, so the result is always a grey shade.
        buffer.m_5483_(x, y, z).m_85950_(color, color, color, alpha).m_5752_();
    }

    /**
     * Limiting innerScale to the range 0 to 1 keeps the inner edge no farther out than the outer
     * edge. NaN, infinite or out-of-range values raise IllegalArgumentException.
     */
    public record Parameters(Vec3 center, Vec3 camera, double groundY, RVP_ShockwaveProfile profile, float expansion, float innerScale, float color, float alpha) {
        public Parameters {
            Objects.requireNonNull(center, "center");
            Objects.requireNonNull(camera, "camera");
            Objects.requireNonNull(profile, "profile");
            if (!finite(center) || !finite(camera) || !Double.isFinite(groundY) ||
                    !Float.isFinite(expansion) || expansion < 0.0F || !Float.isFinite(innerScale) ||
                    innerScale < 0.0F || innerScale > 1.0F ||
                    !Float.isFinite(color) || color < 0.0F || color > 1.0F ||
                    !Float.isFinite(alpha) || alpha < 0.0F || alpha > 1.0F) {
                throw new IllegalArgumentException("Invalid ground shock ring parameters");
            }
        }

        private static boolean finite(Vec3 value) {
            return Double.isFinite(value.f_82479_) && Double.isFinite(value.f_82480_) &&
                    Double.isFinite(value.f_82481_);
        }
    }
}
