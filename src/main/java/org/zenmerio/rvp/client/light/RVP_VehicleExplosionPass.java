/*
 * Draws a vehicle explosion as a screen-space shader pass. The explosion's bounding sphere is
 * projected to a screen box, and the explosion's timeline and settings are uploaded as uniforms. A
 * full-frame draw then runs through a scissor rectangle around that box, so pixels outside the
 * explosion are skipped. render does nothing when the shader is missing, there is no explosion,
 * the bounds are null, or the composite colour cannot be refreshed.
 */
package org.zenmerio.rvp.client.light;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import java.io.IOException;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RegisterShadersEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;
import org.zenmerio.rvp.RVP_MOD;
import org.zenmerio.rvp.client.performance.RVP_RenderMetric;
import org.zenmerio.rvp.client.performance.RVP_RenderPerformance;
import org.zenmerio.rvp.client.performance.RVP_RenderPerformanceRecorder;
import org.zenmerio.rvp.client.performance.RVP_RenderStage;
import org.zenmerio.rvp.client.render.RVP_GlStateSync;
import org.zenmerio.rvp.client.visual.explosion.RVP_VehicleExplosionPreview;
import org.zenmerio.rvp.client.visual.explosion.RVP_VehicleExplosionSettings;
import org.zenmerio.rvp.weapon.visual.RVP_PressureWaveGeometry;

final class RVP_VehicleExplosionPass {
	private static ShaderInstance shader;

	private RVP_VehicleExplosionPass() {}

	static void register(RegisterShadersEvent event) throws IOException {
		// Cleared before loading so available() reports false until the load callback supplies the
		// shader.
		shader = null;
		event.registerShader(new ShaderInstance(
			event.getResourceProvider(),
			RVP_MOD.modLocation("vehicle_explosion"),
			DefaultVertexFormat.f_85814_
		), loaded -> shader = loaded);
	}

	static boolean available() {
		return shader != null;
	}

	static RVP_PressureWaveGeometry.Bounds bounds(RVP_VehicleExplosionPreview.Frame explosion, Matrix4f view, Matrix4f projection, Vec3 camera) {
		// The camera is subtracted in double before casting to float, which keeps precision for
		// explosions far from the world origin.
		final Vec3 delta = explosion.center().m_82546_(camera);
		final Vector3f center = view.transformPosition(new Vector3f(
			(float) delta.f_82479_, (float) delta.f_82480_, (float) delta.f_82481_
		));
		// A null result means there is no box to draw, and render stops on it.
		return RVP_PressureWaveGeometry.screenBounds(projection, center.x, center.y, center.z, explosion.boundRadius());
	}

	static void render(
		RVP_ScreenFrameResources frame, RVP_VehicleExplosionPreview.Frame explosion,
		Matrix4f view, Matrix4f projection, Vec3 camera
	) {
		if (!available() || explosion == null) return;

		try (RVP_RenderPerformanceRecorder.Scope performance =
				 RVP_RenderPerformance.scope(RVP_RenderStage.VEHICLE_EXPLOSION)) {

			final RVP_PressureWaveGeometry.Bounds box = bounds(explosion, view, projection, camera);
			if (box == null) return;

			// The pass stops here if the composite colour cannot be refreshed, before any uniforms
			// are set.
			if (!frame.refreshCompositeColor()) return;

			RVP_ScreenLightPass.uploadScene(shader);
			// Inverts a copy because JOML's invert changes the matrix in place, and the caller's
			// view matrix must stay intact.
			shader.m_173356_("ViewToWorld").m_5679_(new Matrix4f(view).invert());

			// Same camera-relative view-space centre as in bounds, sent together with the bound
			// radius.
			final Vec3 delta = explosion.center().m_82546_(camera);
			final Vector3f center = view.transformPosition(new Vector3f(
				(float) delta.f_82479_, (float) delta.f_82480_, (float) delta.f_82481_
			));
			final RVP_VehicleExplosionSettings.Snapshot settings = explosion.settings();
			shader.m_173356_("ExplosionCenter").m_5805_(center.x, center.y, center.z, explosion.boundRadius());
			shader.m_173356_("Timeline").m_5805_(
				explosion.age(),
				settings.get(RVP_VehicleExplosionSettings.Parameter.DURATION),
				settings.get(RVP_VehicleExplosionSettings.Parameter.EXPANSION),
				settings.get(RVP_VehicleExplosionSettings.Parameter.FIRE_DURATION)
			);
			shader.m_173356_("Shape").m_5805_(
				settings.get(RVP_VehicleExplosionSettings.Parameter.RADIUS),
				settings.get(RVP_VehicleExplosionSettings.Parameter.STRETCH),
				settings.get(RVP_VehicleExplosionSettings.Parameter.BILLOW),
				settings.get(RVP_VehicleExplosionSettings.Parameter.NOISE_SCALE)
			);
			shader.m_173356_("Motion").m_5805_(
				settings.get(RVP_VehicleExplosionSettings.Parameter.TURBULENCE),
				settings.get(RVP_VehicleExplosionSettings.Parameter.SMOKE_EXPANSION),
				settings.get(RVP_VehicleExplosionSettings.Parameter.SEED),
				settings.get(RVP_VehicleExplosionSettings.Parameter.CORE)
			);
			shader.m_173356_("FireColor").m_5889_(
				settings.get(RVP_VehicleExplosionSettings.Parameter.BRIGHTNESS),
				settings.get(RVP_VehicleExplosionSettings.Parameter.FIRE_GREEN),
				settings.get(RVP_VehicleExplosionSettings.Parameter.FIRE_BLUE)
			);
			shader.m_173356_("Smoke").m_7971_(
				settings.get(RVP_VehicleExplosionSettings.Parameter.SMOKE_DENSITY),
				settings.get(RVP_VehicleExplosionSettings.Parameter.SMOKE_GREY)
			);
			shader.m_173356_("Air").m_5805_(
				settings.get(RVP_VehicleExplosionSettings.Parameter.FLASH),
				settings.get(RVP_VehicleExplosionSettings.Parameter.FLASH_DURATION),
				settings.get(RVP_VehicleExplosionSettings.Parameter.DISTORTION),
				settings.get(RVP_VehicleExplosionSettings.Parameter.WAVE_DURATION)
			);
			// The step count is truncated to an int, so 24.7 becomes 24; profileArea receives the
			// same value.
			shader.m_173356_("RaySteps").m_142617_((int) settings.get(RVP_VehicleExplosionSettings.Parameter.RAY_STEPS));

			frame.bind(frame.mainTarget(), frame.width(), frame.height());
			// NDC is mapped to pixels as (ndc + 1) * 0.5 * size, padded by one pixel and clamped
			// to the frame. At width 1920, left -0.5 gives 480 - 1 = 479, and right 0.5 gives 1440
			// + 1 = 1441.
			final int x = Math.max(0, (int) Math.floor((box.left() + 1F) * 0.5D * frame.width()) - 1);
			final int y = Math.max(0, (int) Math.floor((box.bottom() + 1F) * 0.5D * frame.height()) - 1);
			final int right = Math.min(frame.width(), (int) Math.ceil((box.right() + 1F) * 0.5D * frame.width()) + 1);
			final int top = Math.min(frame.height(), (int) Math.ceil((box.top() + 1F) * 0.5D * frame.height()) + 1);
			RVP_GlStateSync.scissor(true);
			GL11.glScissor(x, y, right - x, top - y);
			// Records the scissored pixel area and the ray step count for performance stats.
			frame.profileArea(
				right - x, top - y,
				(int) settings.get(RVP_VehicleExplosionSettings.Parameter.RAY_STEPS)
			);
			RVP_RenderPerformance.add(RVP_RenderMetric.ITEMS, 1L);
			// The scissor is switched off in finally so a failed draw cannot leave it clipping
			// later passes.
			try {
				frame.draw(shader);
			} finally {
				RVP_GlStateSync.scissor(false);
			}
		}
	}
}
