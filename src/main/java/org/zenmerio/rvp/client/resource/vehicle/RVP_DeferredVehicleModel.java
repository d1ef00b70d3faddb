/*
 * Builds a vehicle's bedrock model and animations on first use instead of up front. A deferred
 * model keeps two lazy resource handles for the model and animation files. The first get builds
 * the model and builds the animations against its bone indices. It then passes both to the install
 * callback and binds the model to the display. A controller action registered before loading runs
 * once after install. The static helpers copy display metadata into new definition objects and
 * leave the model out when the RVP backend is chosen.
 */
package org.zenmerio.rvp.client.resource.vehicle;

import com.github.mcmodderanchor.simplebedrockmodel.v1.common.BoneIndexProvider;
import com.github.mcmodderanchor.simplebedrockmodel.v1.common.animation.BedrockAnimation;
import com.github.mcmodderanchor.simplebedrockmodel.v1.common.resource.pojo.BedrockAnimationFile;
import com.github.mcmodderanchor.simplebedrockmodel.v1.common.resource.pojo.BedrockModelPOJO;
import com.github.mcmodderanchor.simplebedrockmodel.v2.common.model.baked.BakedBedrockModel;
import com.google.gson.JsonParseException;
import com.mojang.logging.LogUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.zenmerio.vehicle.client.resource.ClientAssetsManager;
import org.zenmerio.vehicle.client.resource.vehicle.BaseDisplay;
import org.zenmerio.vehicle.client.resource.vehicle.FixedWingVehicleDisplayPojo;
import org.zenmerio.vehicle.client.resource.vehicle.SpecialBoneEffect;
import org.zenmerio.vehicle.client.resource.vehicle.TrackedVehicleDisplayPojo;
import org.zenmerio.vehicle.client.resource.vehicle.VehicleBedrockModel;
import org.zenmerio.vehicle.client.resource.vehicle.VehicleDisplayPojo;
import org.zenmerio.vehicle.custom.serialize.GsonUtil;

final class RVP_DeferredVehicleModel {
    private static final Logger LOGGER = LogUtils.getLogger();

    private final ResourceHandle<BedrockModelPOJO> modelSource;
    private final ResourceHandle<BedrockAnimationFile> animationSource;
    private final List<SpecialBoneEffect> effects;
    private final BaseDisplay display;
    private final BiConsumer<VehicleBedrockModel, Map<String, BedrockAnimation>> install;
    @Nullable
    private Runnable initializeController;
    @Nullable
    private VehicleBedrockModel model;
    private boolean loading;
    /**
     * loaded is volatile so get can skip the lock once loading has finished. model and the pending
     * action are only written under the lock, before loaded is set.
     */
    private volatile boolean loaded;

    RVP_DeferredVehicleModel(BaseDisplay display,
                             VehicleDisplayPojo pojo,
                             BiConsumer<VehicleBedrockModel, Map<String, BedrockAnimation>> install) {
        this.display = display;
        this.install = install;
        this.effects = pojo.specialBoneEffects == null
                ? List.of() : List.copyOf(pojo.specialBoneEffects);
        this.modelSource = new ResourceHandle<>(pojo.model,
                "models/bedrock", BedrockModelPOJO.class);
        this.animationSource = new ResourceHandle<>(pojo.animations,
                "animations/bedrock", BedrockAnimationFile.class);
    }

    @Nullable
    VehicleBedrockModel get() {
        if (!loaded) {
            load();
        }
        return model;
    }

    @Nullable
    BedrockModelPOJO getModelPojo() {
        return modelSource.read();
    }

    synchronized void initializeController(Runnable action) {
        // Once loading has begun, the action runs at once. Otherwise it is stored for build to run
        // after install, and a later call made before loading replaces the stored action.
        if (loaded || loading) {
            action.run();
        } else {
            initializeController = action;
        }
    }

    private synchronized void load() {
        if (loaded || loading) {
            return;
        }
        loading = true;
        try {
            build();
        } catch (RuntimeException error) {
            LOGGER.warn("按需构建载具模型失败：{}", display.getModelPath(), error);
            model = null;
            install.accept(null, Map.of());
            initializeController = null;
        } finally {
            loading = false;
        }
        // loaded is set even after a failure, so a failed build is never retried and get keeps
        // returning null.
        loaded = true;
    }

    private void build() {
        BedrockModelPOJO pojo = modelSource.read();
        Map<String, BedrockAnimation> animations = new HashMap<>();
        if (pojo != null) {
            // The model is created only when the model file could be read. Otherwise install still
            // runs, with a null model and no animations.
            model = RVP_VehicleModelFactory.createVehicleModel(
                    pojo, effects, RVP_BedrockBackend.RVP);
            BedrockAnimationFile source = animationSource.read();
            if (source != null) {
                BakedBedrockModel bakedModel = model.getBakedModel();
                for (BedrockAnimation animation : BedrockAnimation.createAnimation(source,
                        (BoneIndexProvider) (bakedModel == null ? model : bakedModel))) {
                    animations.put(animation.getName(), animation);
                }
            }
        }
        install.accept(model, animations.isEmpty() ? Map.of() : animations);
        if (model != null) {
            RVP_DisplayBackendUtil.bindModel(display, model);
        }
        if (initializeController != null) {
            // The field is cleared before the action runs, so the action runs at most once even if
            // it calls back into this object.
            Runnable action = initializeController;
            initializeController = null;
            action.run();
        }
    }

    static VehicleDisplayPojo base(VehicleDisplayPojo pojo, RVP_BedrockBackend backend) {
        // With the RVP backend, a copy carrying metadata but no model is returned. Any other
        // backend gets the same object back.
        return backend == RVP_BedrockBackend.RVP ? copyMetadata(pojo, new VehicleDisplayPojo()) : pojo;
    }

    static TrackedVehicleDisplayPojo trackedBase(TrackedVehicleDisplayPojo pojo, String backend) {
        if (!isRvp(backend)) return pojo;
        TrackedVehicleDisplayPojo result = copyMetadata(pojo,
                new TrackedVehicleDisplayPojo());
        result.trackConfig = pojo.trackConfig;
        return result;
    }

    static FixedWingVehicleDisplayPojo fixedWingBase(FixedWingVehicleDisplayPojo pojo,
                                                     String backend) {
        FixedWingVehicleDisplayPojo result = copyMetadata(pojo,
                new FixedWingVehicleDisplayPojo());
        // The model is copied only for non-RVP backends, while the afterburner model and
        // animations are always cleared. Unlike the other two helpers, this one always returns a
        // new object.
        if (!isRvp(backend)) result.model = pojo.model;
        result.afterburnerModel = null;
        result.afterburnerAnimations = null;
        result.afterburnerTexture = pojo.afterburnerTexture;
        return result;
    }

    private static boolean isRvp(String backend) {
        return RVP_BedrockBackend.fromString(backend) == RVP_BedrockBackend.RVP;
    }

    private static <T extends VehicleDisplayPojo> T copyMetadata(VehicleDisplayPojo pojo,
                                                                  T result) {
        result.displayGroup = pojo.displayGroup;
        result.texture = pojo.texture;
        result.slotTexture = pojo.slotTexture;
        result.animations = pojo.animations;
        result.animationController = pojo.animationController;
        result.specialBoneEffects = pojo.specialBoneEffects;
        result.sounds = pojo.sounds;
        result.description = pojo.description;
        result.tabName = pojo.tabName;
        result.tabIndex = pojo.tabIndex;
        result.tabIcon = pojo.tabIcon;
        result.cabinModel = pojo.cabinModel;
        result.cabinTexture = pojo.cabinTexture;
        return result;
    }

    private static final class ResourceHandle<T> {
        @Nullable
        private final ResourceLocation file;
        @Nullable
        private final Resource resource;
        private final Class<T> type;
        @Nullable
        private final T generated;
        /**
         * A weak reference lets a parsed file be collected when unused, and read then parses it
         * again.
         */
        private WeakReference<T> parsed;
        /**
         * Once failed is set, it is never reset, so a file that errored or parsed to null is not
         * read again.
         */
        private boolean failed;

        private ResourceHandle(@Nullable ResourceLocation id, String directory, Class<T> type) {
            this.type = type;
            this.file = id == null
                    ? null : id.m_247266_(path -> directory + "/" + path + ".json");
            this.resource = file == null
                    ? null : Minecraft.m_91087_().m_91098_().m_213713_(file).orElse(null);
            Object existing = id == null
                    ? null : type == BedrockModelPOJO.class
                    ? ClientAssetsManager.INSTANCE.getModel(id).orElse(null)
                    : ClientAssetsManager.INSTANCE.getAnimation(id).orElse(null);
            T initial = type.cast(existing);
            // When no resource exists at that location, a model or animation already held by the
            // client assets manager becomes the fixed generated value.
            this.generated = resource == null ? initial : null;
            // An already known value also seeds the weak cache, so the first read can skip parsing
            // while that value is still reachable.
            this.parsed = new WeakReference<>(initial);
        }

        @Nullable
        private synchronized T read() {
            if (resource == null) {
                // Without a backing resource, only the generated value is returned, and it may be
                // null.
                return generated;
            }
            T existing = parsed.get();
            if (existing != null || failed) {
                return existing;
            }
            try (BufferedReader reader = resource.m_215508_()) {
                T value = GsonUtil.GSON.fromJson(reader, type);
                parsed = new WeakReference<>(value);
                failed = value == null;
                return value;
            } catch (IOException | JsonParseException | IllegalStateException error) {
                failed = true;
                LOGGER.warn("读取按需载具资源失败：{}", file, error);
                return null;
            }
        }
    }
}
