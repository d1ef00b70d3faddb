/*
 * Draws the glowing plates of an electro-optical jammer on a vehicle and keeps matching screen
 * lights in RVP_ScreenLightManager in step. render() first runs a chain of early exits (glow
 * disabled, vehicle gone or destroyed, no display, operator cabin view, no rules, no baked model),
 * each removing the light keyed by the vehicle UUID. It then filters the rules down to plates
 * whose bone exists, whose module is active and whose ancestors are all visible. Filtered-out
 * plates lose their per-plate light. The survivors are drawn at night or under night vision or
 * thermal view, and each gets a light upserted just in front of its surface.
 */
package org.zenmerio.rvp.client.render;

import com.github.mcmodderanchor.simplebedrockmodel.v1.client.renderer.BedrockModelRenderTypes;
import com.github.mcmodderanchor.simplebedrockmodel.v2.common.model.runtime.BakedModelInstance;
import com.github.mcmodderanchor.simplebedrockmodel.v2.common.model.runtime.BoneDefinition;
import com.github.mcmodderanchor.simplebedrockmodel.v2.common.model.runtime.BoneState;
import com.mojang.blaze3d.vertex.PoseStack;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.zenmerio.rvp.client.light.RVP_LightSourceType;
import org.zenmerio.rvp.client.light.RVP_ScreenLightManager;
import org.zenmerio.rvp.client.resource.RVP_EoJammerGlowManager;
import org.zenmerio.rvp.client.shader.RVP_NvgHandler;
import org.zenmerio.rvp.client.state.RVP_ClientBoneModuleState;
import org.zenmerio.rvp.config.RVP_LightingConfig;
import org.zenmerio.rvp.light.RVP_LightParameters;
import org.zenmerio.rvp.vehicle.BoneModuleType;
import org.zenmerio.vehicle.client.render.entity.vehicle.VehicleRender;
import org.zenmerio.vehicle.client.resource.ClientAssetsManager;
import org.zenmerio.vehicle.client.resource.vehicle.VehicleBedrockModel;
import org.zenmerio.vehicle.client.resource.vehicle.VehicleDisplay;
import org.zenmerio.vehicle.client.shader.ThermalHandler;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;
import org.zenmerio.vehicle.vehicle.LocalVehiclePlayer;

/**
 * 光电干扰灯的发光图层。它复用载具已烘焙的骨骼实例，只渲染规则中声明的灯片骨骼。
 */
@OnlyIn(Dist.CLIENT)
public final class RVP_EoJammerGlowRenderer {

    /**
     * Day time is taken modulo DAY_LENGTH, and night is the half-open window [13000, 23000); for
     * example, day time 47000 reduces to 23000 and counts as day.
     */
    private static final long NIGHT_START = 13_000L;
    private static final long NIGHT_END = 23_000L;
    private static final long DAY_LENGTH = 24_000L;
    private static final float GLOW_RED = 1.0F;
    private static final float GLOW_GREEN = 0.2F;
    private static final float GLOW_BLUE = 0.14F;
    /**
     * Tint for each additive pass; with three passes this colour is added three times on top of
     * the solid pass.
     */
    private static final float GLOW_ADD_RED = 0.9F;
    private static final float GLOW_ADD_GREEN = 0.22F;
    private static final float GLOW_ADD_BLUE = 0.15F;
    private static final int GLOW_ADDITIVE_LAYERS = 3;
    /**
     * Squared distance cut-off between the viewer and a plate's light anchor: 16384 is 128 blocks
     * squared.
     */
    private static final double MAX_LIGHT_DISTANCE_SQR = 16384.0;
    /**
     * How far in front of the plate, in blocks along its world normal, the light anchor sits.
     */
    private static final double ANCHOR_FORWARD_OFFSET = 0.35;

    private RVP_EoJammerGlowRenderer() {
    }

    public static void render(
            AbstractVehicle vehicle,
            float partialTick,
            PoseStack poseStack,
            MultiBufferSource bufferSource,
            int packedLight
    ) {
        if (!RVP_LightingConfig.eoJammerGlowEnabled()) {
            RVP_ScreenLightManager.INSTANCE.removePersistent(vehicle.m_20148_(), RVP_LightSourceType.EO_JAMMER);
            return;
        }
        if (vehicle.m_213877_() || !vehicle.m_6084_() || vehicle.isDestroyed()) {
            RVP_ScreenLightManager.INSTANCE.removePersistent(vehicle.m_20148_(), RVP_LightSourceType.EO_JAMMER);
            return;
        }

        VehicleDisplay<?, ?> display = ClientAssetsManager.INSTANCE
                .getVehicleDisplay(vehicle.getDisplayId())
                .orElse(null);
        if (display == null) {
            RVP_ScreenLightManager.INSTANCE.removePersistent(vehicle.m_20148_(), RVP_LightSourceType.EO_JAMMER);
            return;
        }
        // Cabin view needs all three conditions: the local player is in this vehicle, is viewing
        // as operator, and the display defines a cabin.
        boolean isCabinView = LocalVehiclePlayer.instance.vehicle == vehicle
                && LocalVehiclePlayer.instance.viewType == LocalVehiclePlayer.ViewType.OPERATOR
                && display.getCabinDisplay() != null;
        // 操作员座舱视角下不渲染灯片，也不保留屏幕光。
        if (isCabinView) {
            RVP_ScreenLightManager.INSTANCE.removePersistent(vehicle.m_20148_(), RVP_LightSourceType.EO_JAMMER);
            return;
        }

        List<RVP_EoJammerGlowManager.Rule> rules =
                RVP_EoJammerGlowManager.INSTANCE.rulesFor(vehicle.getDisplayId());
        if (rules.isEmpty()) {
            RVP_ScreenLightManager.INSTANCE.removePersistent(vehicle.m_20148_(), RVP_LightSourceType.EO_JAMMER);
            return;
        }

        VehicleBedrockModel model = display.getModel();
        ResourceLocation texture = display.getTexture();
        if (model == null || texture == null || !model.hasBakedModel()) {
            RVP_ScreenLightManager.INSTANCE.removePersistent(vehicle.m_20148_(), RVP_LightSourceType.EO_JAMMER);
            return;
        }

        // Falls back to the model's default instance when the vehicle has no instance of its own.
        BakedModelInstance modelInstance = vehicle.getVehicleModelInstance();
        if (modelInstance == null) {
            modelInstance = model.getDefaultModelInstance();
        }
        if (modelInstance == null) {
            RVP_ScreenLightManager.INSTANCE.removePersistent(vehicle.m_20148_(), RVP_LightSourceType.EO_JAMMER);
            return;
        }

        // 只保留骨骼存在、所属干扰模块激活且整条父骨骼链可见的灯片。
        List<Integer> glowPlates = new ArrayList<>(rules.size());
        for (int plateIndex = 0; plateIndex < rules.size(); plateIndex++) {
            RVP_EoJammerGlowManager.Rule rule = rules.get(plateIndex);
            int boneIndex = modelInstance.getIndex(rule.glassBone());
            if (boneIndex < 0) {
                continue;
            }
            // A rule whose moduleBone is null is not tied to a module and always passes this
            // check.
            if (rule.moduleBone() != null && !RVP_ClientBoneModuleState.isModuleActive(
                    vehicle.m_19879_(), rule.moduleBone(), BoneModuleType.JAMMER)) {
                continue;
            }
            BoneState glow = modelInstance.getBone(boneIndex);
            if (glow == null || !isTreeVisible(modelInstance, glow)) {
                continue;
            }
            glowPlates.add(plateIndex);
        }

        UUID vehicleKey = vehicle.m_20148_();
        // Indices are rule positions, so rule k's light is removed whenever plate k was filtered
        // out this frame; for example, with three rules and plates [0, 2] kept, only plate 1's key
        // is removed.
        for (int plate = 0; plate < rules.size(); plate++) {
            if (!glowPlates.contains(plate)) {
                RVP_ScreenLightManager.INSTANCE.removePersistent(
                        plateLightKey(vehicleKey, plate),
                        RVP_LightSourceType.EO_JAMMER
                );
            }
        }
        // When no plate survives, nothing is drawn and the night and screen-light checks below are
        // skipped.
        if (glowPlates.isEmpty()) {
            return;
        }

        // 普通视角下只在夜间发光；夜视或热成像下始终发光。
        boolean sensorView = RVP_NvgHandler.isActive() || ThermalHandler.isActive();
        if (!sensorView && !isNight(vehicle.m_9236_())) {
            RVP_ScreenLightManager.INSTANCE.removePersistent(vehicleKey, RVP_LightSourceType.EO_JAMMER);
            return;
        }
        boolean ownVehicle = LocalVehiclePlayer.instance.vehicle == vehicle;
        // Screen lights need the screen option enabled and a positive maxLights; without them the
        // plates are still drawn, but no light is upserted.
        boolean screenLight = RVP_LightingConfig.screenEnabled() && RVP_LightingConfig.maxLights() > 0;
        if (!screenLight) {
            RVP_ScreenLightManager.INSTANCE.removePersistent(vehicleKey, RVP_LightSourceType.EO_JAMMER);
        }

        // The push and the finally-pop keep the caller's pose stack balanced even if a bone render
        // throws, and confine the vehicle rotation to this block.
        poseStack.m_85836_();
        try {
            VehicleRender.applyVehicleRotation(vehicle, partialTick, poseStack);

            for (int plateNumber = 0; plateNumber < glowPlates.size(); plateNumber++) {
                int plateIndex = glowPlates.get(plateNumber);
                RVP_EoJammerGlowManager.Rule rule = rules.get(plateIndex);
                // The bone is looked up again from the rule; the filter loop above already made
                // sure it exists and its whole chain is visible.
                int boneIndex = modelInstance.getIndex(rule.glassBone());
                BoneState glow = modelInstance.getBone(boneIndex);
                // 渲染期间临时将灯片骨骼标为发光，结束后恢复原值。
                boolean previouslyIlluminated = glow.illuminated;
                glow.illuminated = true;
                try {
                    // 第一层为实体灯体；随后几层无深度写入的加色图层叠加高亮。
                    modelInstance.renderSingleBone(
                            poseStack, boneIndex,
                            bufferSource,
                            RenderType.m_110452_(texture),
                            BedrockModelRenderTypes.polyMeshCutout(texture),
                            packedLight, OverlayTexture.f_118083_,
                            GLOW_RED, GLOW_GREEN, GLOW_BLUE, 1.0F, false
                    );
                    // The extra passes use additive, no-depth-write types, so they only brighten
                    // the plate and leave depth to the solid pass.
                    for (int layer = 0; layer < GLOW_ADDITIVE_LAYERS; layer++) {
                        modelInstance.renderSingleBone(
                                poseStack,
                                boneIndex,
                                bufferSource,
                                RVP_RenderTypes.texturedAdditiveNoDepthWrite(texture),
                                RVP_RenderTypes.polyMeshAdditiveNoDepthWrite(texture),
                                packedLight,
                                OverlayTexture.f_118083_,
                                GLOW_ADD_RED, GLOW_ADD_GREEN, GLOW_ADD_BLUE, 1.0F,
                                false
                        );
                    }
                } finally {
                    glow.illuminated = previouslyIlluminated;
                }
                // The viewer is the client's local player; upsertPlateLight treats a null viewer
                // as out of range.
                if (screenLight) {
                    upsertPlateLight(
                            vehicle, vehicleKey, plateIndex, modelInstance, boneIndex,
                            partialTick, Minecraft.m_91087_().f_91074_, ownVehicle
                    );
                }
            }
        } finally {
            poseStack.m_85849_();
        }
    }

    /**
     * The same vehicle UUID and plate index always give the same name-based UUID, so each frame
     * updates one light instead of adding a new one.
     */
    private static UUID plateLightKey(UUID vehicleKey, int plate) {
        return UUID.nameUUIDFromBytes(("ywzj_rvp:eo_jammer:" + vehicleKey + ":" + plate)
                .getBytes(StandardCharsets.UTF_8));
    }

    private static void upsertPlateLight(
            AbstractVehicle vehicle,
            UUID vehicleKey,
            int plate,
            BakedModelInstance instance,
            int glowBone,
            float partialTick,
            Player viewer,
            boolean ownVehicle
    ) {
        // The bone's global transform maps its pivot into model space and the local +Z axis to the
        // plate's facing direction.
        Matrix4f transform = instance.getGlobalTransform(glowBone);
        BoneDefinition definition = instance.getBone(glowBone).definition();
        Vector3f localPivot = new Vector3f(definition.pivotX(), definition.pivotY(), definition.pivotZ());
        transform.transformPosition(localPivot);
        Vector3f localNormal = new Vector3f(0.0F, 0.0F, 1.0F);
        transform.transformDirection(localNormal);
        // A degenerate transform, such as zero scale, would make normalize() yield NaN, so the
        // normal falls back to +Z.
        if (localNormal.lengthSquared() < 1.0E-8F) {
            localNormal.set(0.0F, 0.0F, 1.0F);
        }
        localNormal.normalize();

        // The same vehicle rotation for this partial tick turns both the pivot (about the center,
        // via toWorld) and the normal, keeping them in one frame.
        Quaternionf rotation = vehicle.rotYXZ(partialTick);
        Vec3 centerOffset = vehicle.centerOffset == null ? Vec3.f_82478_ : vehicle.centerOffset;
        Vec3 center = entityPosition(vehicle, partialTick);
        // Rotate the pivot around the vehicle center into world space.
        Vec3 glowPoint = toWorld(center, rotation, centerOffset, localPivot);
        rotation.transform(localNormal);
        Vec3 worldNormal = new Vec3(localNormal.x, localNormal.y, localNormal.z);
        // 沿灯片法线方向外移光源锚点。
        Vec3 lightSource = glowPoint.m_82520_(
                worldNormal.f_82479_ * ANCHOR_FORWARD_OFFSET,
                worldNormal.f_82480_ * ANCHOR_FORWARD_OFFSET,
                worldNormal.f_82481_ * ANCHOR_FORWARD_OFFSET);
        UUID lightKey = plateLightKey(vehicleKey, plate);
        // With no viewer, or when the anchor is more than 128 blocks from the viewer, the light is
        // removed instead of updated.
        if (viewer == null || viewer.m_20182_().m_82557_(lightSource) > MAX_LIGHT_DISTANCE_SQR) {
            RVP_ScreenLightManager.INSTANCE.removePersistent(
                    lightKey, RVP_LightSourceType.EO_JAMMER);
            return;
        }
        // Sensor view selects the night-vision parameter set; otherwise the normal jammer
        // parameters are used.
        RVP_LightParameters parameters = RVP_NvgHandler.isActive() || ThermalHandler.isActive()
                ? RVP_LightParameters.eoJammerNightVision()
                : RVP_LightParameters.eoJammer();
        if (ownVehicle) {
            // 本车的灯光不显示光晕。
            parameters = parameters.withoutHalo();
        }
        RVP_ScreenLightManager.INSTANCE.upsertPersistent(
                lightKey, vehicleKey, lightSource,
                RVP_LightSourceType.EO_JAMMER, parameters,
                new Vec3(worldNormal.f_82479_, worldNormal.f_82480_, worldNormal.f_82481_));
    }

    /**
     * A null level counts as day, and a level whose dimension-type flag is false counts as night
     * at every time.
     */
    private static boolean isNight(Level level) {
        if (level == null) {
            return false;
        }
        if (!level.m_6042_().f_223549_()) {
            return true;
        }
        // floorMod keeps negative or large day times within [0, 24000); for example, -1000 maps to
        // 23000, which is day.
        long dayTime = Math.floorMod(level.m_46468_(), DAY_LENGTH);
        return dayTime >= NIGHT_START && dayTime < NIGHT_END;
    }

    /**
     * Interpolates between the last-tick and current positions by partialTick, giving the spot
     * where the vehicle is drawn this frame.
     */
    private static Vec3 entityPosition(AbstractVehicle vehicle, float partialTick) {
        return new Vec3(
                Mth.m_14139_(partialTick, vehicle.f_19854_, vehicle.m_20185_()),
                Mth.m_14139_(partialTick, vehicle.f_19855_, vehicle.m_20186_()),
                Mth.m_14139_(partialTick, vehicle.f_19856_, vehicle.m_20189_()));
    }

    /**
     * Walks from the bone up through parentIndex until it reaches a negative index; any hidden
     * bone along the way hides the plate.
     */
    private static boolean isTreeVisible(BakedModelInstance instance, BoneState start) {
        BoneState current = start;
        while (current != null) {
            if (!current.visible) {
                return false;
            }
            int parentIndex = current.parentIndex();
            current = parentIndex < 0 ? null : instance.getBone(parentIndex);
        }
        return true;
    }

    private static Vec3 toWorld(
            Vec3 entityPosition,
            Quaternionf rotation,
            Vec3 centerOffset,
            Vector3f localPoint
    ) {
        // Shifts the point so centerOffset becomes the origin, rotates it, shifts it back and adds
        // the entity position. For example, with offset (0,1,0), pivot (0,2,0) and a 180° turn
        // about X, the centered point (0,1,0) becomes (0,-1,0), and adding the offset back gives
        // the entity position plus (0,0,0).
        Vector3f centered = new Vector3f(
                localPoint.x - (float) centerOffset.f_82479_,
                localPoint.y - (float) centerOffset.f_82480_,
                localPoint.z - (float) centerOffset.f_82481_
        );
        rotation.transform(centered);
        return entityPosition.m_82520_(
                centered.x + centerOffset.f_82479_,
                centered.y + centerOffset.f_82480_,
                centered.z + centerOffset.f_82481_
        );
    }
}
