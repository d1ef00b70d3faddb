/*
 * Draws the standing wall of a shockwave as a band of quads rising from the ground. render samples
 * the shockwave profile at the edges of the angular segments and scales each radius by the
 * expansion factor. It places a bottom edge at ground height and a top edge the given height above
 * it. The bottom carries the requested alpha and the top is transparent, so the wall fades upward.
 * Separate outer and top scales let the wall lean inward or outward. Parameters checks every value
 * when built, so render only guards against null.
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

public final class RVP_MachStemRenderer {
    /**
     * The segments are 3.75 degrees each. The last segment ends at 2π, the same direction where
     * the first one starts, so the circle closes.
     */
    private static final int SEGMENTS = 96;

    private RVP_MachStemRenderer() {
    }

    public static void render(Parameters parameters) {
        Objects.requireNonNull(parameters, "parameters");
        Vec3 centre = parameters.center().m_82546_(parameters.camera());
        // The ground height is made relative to the camera's vertical coordinate, matching the
        // camera-relative centre above.
        double y = parameters.groundY() - parameters.camera().f_82480_;
        RenderSystem.setShader(GameRenderer::m_172811_);
        BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
        buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        for (int index = 0; index < SEGMENTS; index++) {
            double start = Math.PI * 2.0 * index / SEGMENTS;
            double end = Math.PI * 2.0 * (index + 1) / SEGMENTS;
            // lowerRadius is the radius at the segment's start angle and upperRadius the radius at
            // its end angle. Both are used at the bottom and at the top of the same segment.
            double lowerRadius = parameters.profile().radiusAt(start) * parameters.expansion();
            double upperRadius = parameters.profile().radiusAt(end) * parameters.expansion();
            double aCos = Math.cos(start);
            double aSin = Math.sin(start);
            double bCos = Math.cos(end);
            double bSin = Math.sin(end);
            float color = parameters.color();
            float alpha = parameters.alpha();
            // Bottom vertices use outerScale at ground height with full alpha, and top vertices
            // use topScale at y + height with alpha 0. Example: radius 10, expansion 2, outerScale
            // 1, topScale 0.8 and height 4 give a base 20 out and a top 16 out, 4 units above the
            // ground.
            vertex(buffer, centre.f_82479_ + aCos * lowerRadius * parameters.outerScale(), y, centre.f_82481_ + aSin * lowerRadius * parameters.outerScale(), color, alpha);
            vertex(buffer, centre.f_82479_ + bCos * upperRadius * parameters.outerScale(), y, centre.f_82481_ + bSin * upperRadius * parameters.outerScale(), color, alpha);
            vertex(buffer, centre.f_82479_ + bCos * upperRadius * parameters.topScale(), y + parameters.height(), centre.f_82481_ + bSin * upperRadius * parameters.topScale(), color, 0.0F);
            vertex(buffer, centre.f_82479_ + aCos * lowerRadius * parameters.topScale(), y + parameters.height(), centre.f_82481_ + aSin * lowerRadius * parameters.topScale(), color, 0.0F);
        }
        // Ends the batch and draws it with the shader chosen above.
        BufferUploader.m_231202_(buffer.m_231175_());
    }

    private static void vertex(BufferBuilder buffer, double x, double y, double z, float color, float alpha) {
        // One color value fills red, green and blue, giving a grey shade.
        buffer.m_5483_(x, y, z).m_85950_(color, color, color, alpha).m_5752_();
    }

    /**
     * Unlike the ground ring's innerScale, outerScale and topScale have no upper bound, so the top
     * edge may lie outside the base. A height or expansion of 0 is accepted and yields flat or
     * zero-size quads. Color and alpha must be finite and lie between 0 and 1.
     */
    public record Parameters(Vec3 center, Vec3 camera, double groundY, RVP_ShockwaveProfile profile, float expansion, float outerScale, float topScale, float height, float color, float alpha) {
        public Parameters {
            Objects.requireNonNull(center, "center");
            Objects.requireNonNull(camera, "camera");
            Objects.requireNonNull(profile, "profile");
            if (!finite(center) || !finite(camera) || !Double.isFinite(groundY) ||
                    !Float.isFinite(expansion) || expansion < 0.0F ||
                    !Float.isFinite(outerScale) || outerScale < 0.0F ||
                    !Float.isFinite(topScale) || topScale < 0.0F ||
                    !Float.isFinite(height) || height < 0.0F ||
                    !Float.isFinite(color) || color < 0.0F || color > 1.0F ||
                    !Float.isFinite(alpha) || alpha < 0.0F || alpha > 1.0F) {
                throw new IllegalArgumentException("Invalid Mach stem parameters");
            }
        }

        private static boolean finite(Vec3 value) {
            return Double.isFinite(value.f_82479_) && Double.isFinite(value.f_82480_) &&
                    Double.isFinite(value.f_82481_);
        }
    }
}
