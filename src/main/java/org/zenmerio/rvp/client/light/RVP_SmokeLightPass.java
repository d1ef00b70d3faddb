/*
 * Re-lights smoke with screen lights. Smoke particles and captured model geometry are gathered
 * into GEOMETRY as textured quads, and render then draws them again through the
 * smoke_light_occlusion shader. Up to eight lights are uploaded as uniforms, and only quads whose
 * bounds reach a light are kept. Each texture batch becomes one emission-blended draw call.
 * beginFrame resets the per-frame state, worldStage opens model capture at AFTER_SKY and closes it
 * at AFTER_TRIPWIRE_BLOCKS or AFTER_LEVEL, and release frees the GPU buffer.
 */
package org.zenmerio.rvp.client.light;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.BaseAshSmokeParticle;
import net.minecraft.client.particle.CampfireSmokeParticle;
import net.minecraft.client.particle.ExplodeParticle;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SmokeParticle;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;

import org.joml.Vector3f;
import org.slf4j.Logger;
import org.zenmerio.rvp.RVP_MOD;
import org.zenmerio.rvp.client.particle.RVP_FlareTrailSmokeParticle;
import org.zenmerio.rvp.client.particle.RVP_MchrSmokeParticle;
import org.zenmerio.rvp.client.particle.RVP_NearSmokeParticle;
import org.zenmerio.rvp.client.particle.RVP_RocketFlameParticle;
import org.zenmerio.rvp.client.particle.RVP_WhitePhosphorusParticle;
import org.zenmerio.rvp.client.particle.RVP_WreckSmokeParticle;
import org.zenmerio.rvp.client.performance.RVP_RenderMetric;
import org.zenmerio.rvp.client.performance.RVP_RenderPerformance;
import org.zenmerio.rvp.client.performance.RVP_RenderPerformanceRecorder;
import org.zenmerio.rvp.client.performance.RVP_RenderStage;
import org.zenmerio.rvp.config.RVP_LightingConfig;
import org.zenmerio.rvp.light.RVP_LightRuntimeTuning;
import org.zenmerio.vehicle.client.particle.DustSmokeParticle;
import org.zenmerio.vehicle.client.particle.MissileTrailParticle;
import org.zenmerio.vehicle.client.particle.SmokeCloudParticle;
import org.zenmerio.vehicle.client.particle.TrackDustParticle;

public final class RVP_SmokeLightPass {
	private static final Logger LOGGER = LogUtils.getLogger();
	/**
	 * Shared by the capture methods and render; its quads are reset by beginFrame and dropped by
	 * release.
	 */
	private static final RVP_SmokeLightGeometry GEOMETRY = new RVP_SmokeLightGeometry();
	private static ShaderInstance shader;
	/**
	 * Reused for every batch in render, holding 262144 bytes before it has to grow.
	 */
	private static final BufferBuilder BUILDER = new BufferBuilder(262144);
	/**
	 * Lets a particle render type set its textures so slot 0 can be read; whatever it starts is
	 * ended and thrown away.
	 */
	private static final BufferBuilder MATERIAL_PROBE = new BufferBuilder(256);
	private static VertexBuffer vertexBuffer;
	/**
	 * Cached together with particleEngineClass, and looked up again only when the engine object's
	 * runtime class changes.
	 */
	private static Method particleAccessor;
	private static Class<?> particleEngineClass;
	/**
	 * Makes a reflection failure log once per session rather than every frame.
	 */
	private static boolean accessorWarning;
	private static boolean modelCaptureOpen;
	/**
	 * Eight lights times four floats (view-space x, y, z, radius), filled in by render for the
	 * quad intersection tests.
	 */
	private static final float[] VIEW_LIGHT_SPHERES = new float[32];

	private RVP_SmokeLightPass() {}

	static void register(RegisterShadersEvent event) throws IOException {
		// Cleared first so that a failed load leaves the pass off; only the load callback sets it,
		// and wanted() checks it.
		shader = null;
		event.registerShader(new ShaderInstance(
			event.getResourceProvider(),
			RVP_MOD.modLocation("smoke_light_occlusion"),
			DefaultVertexFormat.f_85819_
		), loaded -> shader = loaded);
	}

	private static boolean wanted() {
		return shader != null
			&& RVP_LightingConfig.screenEnabled()
			&& RVP_LightingConfig.smokeLightEnabled()
			&& RVP_LightingConfig.intensity() > 0F
			&& RVP_LightingConfig.maxLights() > 0
			&& RVP_ScreenLightManager.INSTANCE.hasActiveLights()
			&& RVP_LightingCompatibility.disabledReason().isEmpty();
	}

	static void beginFrame() {
		GEOMETRY.beginFrame();
		modelCaptureOpen = false;
	}

	static void worldStage(RenderLevelStageEvent.Stage stage) {
		if (stage == RenderLevelStageEvent.Stage.AFTER_SKY) modelCaptureOpen = true;
		if (stage == RenderLevelStageEvent.Stage.AFTER_TRIPWIRE_BLOCKS
			|| stage == RenderLevelStageEvent.Stage.AFTER_LEVEL) modelCaptureOpen = false;
	}

	public static boolean capturesMuzzle() {
		return modelCaptureOpen && wanted() && !RVP_LightingCompatibility.shadowPass();
	}

	@SuppressWarnings("deprecation")
	public static VertexConsumer captureMuzzle(VertexConsumer original, ResourceLocation texture) {
		// Returns the caller's consumer untouched when capture is off, so callers can always route
		// through here.
		if (!capturesMuzzle()) return original;
		final int id = Minecraft.m_91087_().m_91097_().m_118506_(texture).m_117963_();
		return GEOMETRY.capture(original, id, true);
	}

	@SuppressWarnings("deprecation")
	public static VertexConsumer capture(VertexConsumer original, ResourceLocation texture) {
		if (!wanted()) return original;
		final int id = Minecraft.m_91087_().m_91097_().m_118506_(texture).m_117963_();
		return GEOMETRY.capture(original, id);
	}

	static boolean smoke(Particle particle) {
		return particle instanceof BaseAshSmokeParticle
			|| particle instanceof CampfireSmokeParticle
			|| particle instanceof ExplodeParticle
			|| particle instanceof MissileTrailParticle
			|| particle instanceof SmokeParticle
			|| particle instanceof SmokeCloudParticle
			|| particle instanceof DustSmokeParticle
			|| particle instanceof TrackDustParticle
			|| particle instanceof RVP_MchrSmokeParticle
			|| particle instanceof RVP_NearSmokeParticle
			|| particle instanceof RVP_WreckSmokeParticle
			|| particle instanceof RVP_FlareTrailSmokeParticle
			|| particle instanceof RVP_WhitePhosphorusParticle
			|| particle instanceof RVP_RocketFlameParticle;
	}

	@SuppressWarnings({ "unchecked", "deprecation" })
	private static void collectParticles(Camera camera, float partialTick) {
		final Minecraft mc = Minecraft.m_91087_();
		// Shader texture slots 0 to 2 are saved because probing render types overwrites them; the
		// finally block restores them even if reflection fails.
		final int[] textures = {
			RenderSystem.getShaderTexture(0),
			RenderSystem.getShaderTexture(1),
			RenderSystem.getShaderTexture(2)
		};
		try {
			final Class<?> type = mc.f_91061_.getClass();
			if (particleEngineClass != type || particleAccessor == null) {
				particleAccessor = type.getMethod("getParticles");
				particleEngineClass = type;
			}
			final Object result = particleAccessor.invoke(mc.f_91061_);
			// A result that is not a Map ends collection silently, with nothing captured.
			if (!(result instanceof Map<?, ?> batches)) return;
			for (Map.Entry<?, ?> entry : batches.entrySet()) {
				// Skips keys that are not render types, the two excluded render types, and values
				// that cannot be iterated.
				if (!(entry.getKey() instanceof ParticleRenderType renderType)
					|| renderType == ParticleRenderType.f_107434_
					|| renderType == ParticleRenderType.f_107433_
					|| !(entry.getValue() instanceof Iterable<?> particles)) continue;

				VertexConsumer capture = null;
				for (Object item : particles) {
					if (!(item instanceof Particle particle)) continue;
					if (!particle.m_107276_() || !smoke(particle)) continue;
					// The capture is created lazily, once per render type and only when it holds a
					// smoke particle, so render types without smoke never touch MATERIAL_PROBE.
					if (capture == null) {
						renderType.m_6505_(MATERIAL_PROBE, mc.m_91097_());
						final int texture = RenderSystem.getShaderTexture(0);
						// Ends the probe buffer only if setup started it, discarding its data so
						// the probe can be reused.
						if (MATERIAL_PROBE.m_85732_()) MATERIAL_PROBE.m_231175_().m_231200_();
						capture = GEOMETRY.capture(null, texture);
					}
					if (capture != null) particle.m_5744_(capture, camera, partialTick);
				}
			}
		} catch (ReflectiveOperationException exception) {
			if (!accessorWarning) {
				LOGGER.warn("RVP \u70df\u96fe\u5149\u7167\u65e0\u6cd5\u8bfb\u53d6\u672c\u4f53\u65e2\u6709\u7c92\u5b50\u6279\u6b21\uff0c\u81ea\u7ed8\u70df\u4e91\u901a\u9053\u7ee7\u7eed", exception);
				accessorWarning = true;
			}
		} finally {
			for (int index = 0; index < textures.length; index++) RenderSystem.setShaderTexture(index, textures[index]);
		}
	}

	@SuppressWarnings("resource")
	static void render(RVP_ScreenFrameResources frame, Camera camera, float partialTick) {
		// Rocket engine and EO jammer lights are dropped before the emptiness check, so a frame
		// with only those lights draws nothing.
		final List<RVP_ScreenLight> lights = RVP_ScreenLightPass.currentLights().stream()
			.filter(light -> light.type() != RVP_LightSourceType.ROCKET_ENGINE
				&& light.type() != RVP_LightSourceType.EO_JAMMER)
			.toList();
		// Returns before opening the performance scope, so skipped frames record no time.
		if (!wanted() || lights.isEmpty()) return;

		try (RVP_RenderPerformanceRecorder.Scope performance =
				 RVP_RenderPerformance.scope(RVP_RenderStage.SMOKE_LIGHT)) {
			collectParticles(camera, partialTick);
			RVP_ScreenLightPass.uploadScene(shader);
			RVP_LightOcclusionPass.upload(shader, frame.depth());
			RVP_LightGeometryPass.upload(shader);
			shader.m_173356_("OutputMode").m_142617_(0);
			shader.m_173356_("LightCount").m_142617_(lights.size());
			// All eight uniform slots are written every frame: slots past the list get ambient -1
			// and zeroed vectors, and slots beyond eight are never uploaded.
			for (int index = 0; index < 8; index++) {
				if (index >= lights.size()) {
					shader.m_173356_("LightAmbient" + index).m_5985_(-1F);
					shader.m_173356_("LightPositionRadius" + index).m_5805_(0F, 0F, 0F, 0F);
					shader.m_173356_("LightColorIntensity" + index).m_5805_(0F, 0F, 0F, 0F);
				} else {
					final RVP_ScreenLight light = lights.get(index);
					shader.m_173356_("LightAmbient" + index).m_5985_(RVP_ScreenLightPass.ambientBrightness(light.position()));
					final Vector3f position = RVP_ScreenLightPass.viewPosition(light.position());
					VIEW_LIGHT_SPHERES[index * 4] = position.x;
					VIEW_LIGHT_SPHERES[index * 4 + 1] = position.y;
					VIEW_LIGHT_SPHERES[index * 4 + 2] = position.z;
					VIEW_LIGHT_SPHERES[index * 4 + 3] = light.radius();
					shader.m_173356_("LightPositionRadius" + index).m_5805_(position.x, position.y, position.z, light.radius());
					shader.m_173356_("LightColorIntensity" + index).m_5805_(
						light.red(), light.green(), light.blue(),
						light.intensity() * light.surfaceWeight() * RVP_LightingConfig.intensity() * RVP_LightRuntimeTuning.get(RVP_LightRuntimeTuning.Group.global, RVP_LightRuntimeTuning.Parameter.smokeBrightness)
					);
				}
			}
			// Created on first use and reused across frames until release closes it.
			if (vertexBuffer == null) vertexBuffer = new VertexBuffer(VertexBuffer.Usage.DYNAMIC);

			for (RVP_SmokeLightGeometry.Batch batch : GEOMETRY.batches()) {
				boolean open = false;
				// Each quad is 36 floats: four vertices of nine floats (position 3, UV 2, colour
				// 4). A trailing partial quad is skipped; size 80 yields quads at 0 and 36, and
				// the last 8 floats are ignored.
				for (int quad = 0; quad + 36 <= batch.size; quad += 36) {
					// View-space batches are tested against VIEW_LIGHT_SPHERES; the others get
					// null and use the lights with the camera position.
					if (!batch.intersects(quad, lights, camera.m_90583_(), batch.viewSpace ? VIEW_LIGHT_SPHERES : null)) continue;
					// The builder is begun only when the first lit quad appears, so batches with
					// no lit quads issue no draw.
					if (!open) {
						BUILDER.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85819_);
						open = true;
					}
					for (int vertex = 0; vertex < 4; vertex++) {
						final int at = quad + vertex * 9;
						final float[] data = batch.data;
						BUILDER.m_5483_(data[at], data[at + 1], data[at + 2]).m_7421_(data[at + 3], data[at + 4]).m_85950_(
							data[at + 5], data[at + 6], data[at + 7], data[at + 8]
						).m_5752_();
					}
				}
				if (!open) continue;
				// Binds the target, uploads the built quads, sets the batch texture and view mode,
				// then applies the shader; the finally block clears and unbinds even if the draw
				// throws.
				frame.bind(frame.mainTarget(), frame.width(), frame.height());
				vertexBuffer.m_85921_();
				vertexBuffer.m_231221_(BUILDER.m_231175_());
				shader.m_173350_("Sampler0", batch.texture);
				RVP_ScreenLightPass.uploadGeometryView(shader, batch.viewSpace);
				shader.m_173363_();
				try {
					frame.beginEmissionBlend();
					RVP_RenderPerformance.add(RVP_RenderMetric.DRAW_CALLS, 1L);
					vertexBuffer.m_166882_();
				} finally {
					shader.m_173362_();
					VertexBuffer.m_85931_();
				}
			}
		}
	}

	static void release() {
		// Clears the geometry and closes model capture along with freeing the buffer, so a later
		// frame starts empty.
		GEOMETRY.clear();
		modelCaptureOpen = false;
		if (vertexBuffer != null) {
			vertexBuffer.close();
			vertexBuffer = null;
		}
	}
}
