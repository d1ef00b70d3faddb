/*
 * Renders a vehicle's baked Bedrock model through one of three paths picked on each renderToBuffer
 * call. A thermal path draws into the client's main BufferSource, a shared-mesh path serves
 * sources that RVP_HitPanelMesh accepts, and every other call goes to the superclass through a
 * wrapped source. Both non-fallback paths run renderSharedBody. It hides effect bones, draws the
 * bone tree, submits each mesh chunk to RVP_SharedOpaqueMesh and draws directly any chunk that is
 * refused. The constructor caches the largest chunk size, a mesh pass and the effect bone indices,
 * and renderSharedBody rebuilds the last two caches whenever the instance's base model changes.
 * renderSpecialBones wraps the source so muzzle-flash vertices can be captured for
 * RVP_SmokeLightPass.
 */
package org.zenmerio.rvp.client.resource.vehicle;

import com.github.mcmodderanchor.simplebedrockmodel.v1.common.resource.pojo.BedrockModelPOJO;
import com.github.mcmodderanchor.simplebedrockmodel.v2.client.mesh.StaticMeshBufferSource;
import com.github.mcmodderanchor.simplebedrockmodel.v2.common.model.baked.BakedBedrockModel;
import com.github.mcmodderanchor.simplebedrockmodel.v2.common.model.baked.BakedGeometryChunk;
import com.github.mcmodderanchor.simplebedrockmodel.v2.common.model.baked.BakedGeometryChunkRenderer;
import com.github.mcmodderanchor.simplebedrockmodel.v2.common.model.baked.BakerOptions;
import com.github.mcmodderanchor.simplebedrockmodel.v2.common.model.runtime.BakedModelInstance;
import com.github.mcmodderanchor.simplebedrockmodel.v2.common.model.runtime.BoneState;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import org.zenmerio.rvp.client.compat.acceleratedrendering.RVP_AcceleratedMeshCompat;
import org.zenmerio.rvp.client.compat.acceleratedrendering.RVP_SharedOpaqueMesh;
import org.zenmerio.rvp.client.light.RVP_SmokeLightPass;
import org.zenmerio.rvp.client.particle.RVP_ThermalParticleChannel;
import org.zenmerio.rvp.client.render.RVP_HitPanelMesh;
import org.zenmerio.rvp.client.render.RVP_RenderTypes;
import org.zenmerio.rvp.config.RVP_ClientConfig;
import org.zenmerio.vehicle.client.render.ModRenderTypes;
import org.zenmerio.vehicle.client.resource.vehicle.SpecialBoneEffect;
import org.zenmerio.vehicle.client.resource.vehicle.VehicleBedrockModel;

public class RVP_VehicleBedrockModel extends VehicleBedrockModel {
    /**
     * Immutable copy of the effects, or an empty list when null is passed; List.copyOf throws if
     * any element is null.
     */
    private final List<SpecialBoneEffect> effects;
    /**
     * Largest vertex count of any baked mesh chunk, or 0 without a baked model; chunks of 120 and
     * 900 vertices give 900, which is compared with the dense-vertex threshold.
     */
    private final int largestMeshVertexCount;
    /**
     * Built for panelMeshModel; renderSharedBody replaces the pass, the model and
     * specialBoneIndices together when the instance's base model is a different object.
     */
    private RVP_BakedMeshPass panelMeshPass;
    private BakedBedrockModel panelMeshModel;
    private int[] specialBoneIndices;
    /**
     * When true, the shared-mesh path ignores the configured dense-vertex threshold and uses 0
     * instead.
     */
    private final boolean unconditionalSharedMesh;

    public RVP_VehicleBedrockModel(BedrockModelPOJO pojo, List<SpecialBoneEffect> specialBoneEffects) {
        this(pojo, specialBoneEffects, null);
    }

    public RVP_VehicleBedrockModel(BedrockModelPOJO pojo, List<SpecialBoneEffect> specialBoneEffects, BakerOptions bakerOptions) {
        this(pojo, specialBoneEffects, bakerOptions, false);
    }

    public RVP_VehicleBedrockModel(BedrockModelPOJO pojo, List<SpecialBoneEffect> specialBoneEffects, BakerOptions bakerOptions, boolean unconditionalSharedMesh) {
        super(pojo, specialBoneEffects, bakerOptions);
        this.unconditionalSharedMesh = unconditionalSharedMesh;
        this.effects = specialBoneEffects == null ? List.of() : List.copyOf(specialBoneEffects);
        int largest = 0;
        if (this.hasBakedModel()) {
            for (BakedGeometryChunk chunk : this.getBakedModel().meshChunks()) {
                largest = Math.max(largest, chunk.vertices().vertexCount());
            }
        }
        this.largestMeshVertexCount = largest;
        this.panelMeshModel = this.getBakedModel();
        this.panelMeshPass = this.hasBakedModel() ? new RVP_BakedMeshPass(this.panelMeshModel) : null;
        // Indices of valid effects whose bone name resolves (index >= 0), deduplicated, so two
        // effects on the same bone give one index.
        this.specialBoneIndices = this.hasBakedModel()
                ? this.effects.stream().filter(SpecialBoneEffect::isValid)
                        .mapToInt(e -> this.getBakedModel().getIndex(e.bone)).filter(index -> index >= 0).distinct().toArray()
                : new int[0];
    }

    @Override
    public void renderToBuffer(BakedModelInstance instance, PoseStack poseStack, MultiBufferSource source, ResourceLocation texture, int packedLight) {
        // The thermal path needs a mesh pass, a texture, at least one vertex, packedLight equal to
        // exactly 0x00F000F0 and permission from RVP_SharedOpaqueMesh.canDrawThermal().
        if (this.panelMeshPass != null && texture != null && this.largestMeshVertexCount > 0
                && packedLight == 0x00F000F0 && RVP_SharedOpaqueMesh.canDrawThermal()) {
            MultiBufferSource.BufferSource buffers = Minecraft.m_91087_().m_91269_().m_110104_();
            // The source must be the same object as the client's buffer source, or one
            // RVP_AcceleratedMeshCompat accepts as a panel source for it, and a thermal buffer
            // must be in the middle of being written.
            if ((source == buffers || RVP_AcceleratedMeshCompat.isPanelSource(source, buffers))
                    && RVP_ThermalParticleChannel.isWritingThermalBuffer()) {
                // Passes buffers rather than source, because the thermal branch of
                // renderSharedBody casts the source to BufferSource to end a batch.
                this.renderSharedBody(instance, poseStack, buffers, texture, packedLight, true);
                return;
            }
        }
        // With a threshold of 1000, a model whose largest chunk has 900 vertices takes this path
        // only when unconditionalSharedMesh is set.
        if (this.panelMeshPass != null && texture != null && RVP_HitPanelMesh.accepts(source)
                && RVP_SharedOpaqueMesh.isEnabled()
                && (this.unconditionalSharedMesh || this.largestMeshVertexCount
                        >= RVP_ClientConfig.getAcceleratedDenseMinVertices())) {
            this.renderSharedBody(instance, poseStack, source, texture, packedLight, false);
            return;
        }
        // Fallback: the wrapped source gets the vertex count and flag so the compat layer can
        // apply its own dense-mesh decision.
        MultiBufferSource meshSource = RVP_AcceleratedMeshCompat.wrapOpaqueMeshSource(source, texture,
                this.largestMeshVertexCount, this.unconditionalSharedMesh);
        super.renderToBuffer(instance, poseStack, meshSource, texture, packedLight);
    }

    private void renderSharedBody(BakedModelInstance instance, PoseStack pose, MultiBufferSource source,
                                  ResourceLocation texture, int light, boolean thermal) {
        BakedBedrockModel baked = instance.baseModel();
        // Compared by identity, so an equal but separate baked model still rebuilds the pass and
        // the bone indices.
        if (this.panelMeshModel != baked) {
            this.panelMeshModel = baked;
            this.panelMeshPass = new RVP_BakedMeshPass(baked);
            this.specialBoneIndices = this.effects.stream()
                    .filter(SpecialBoneEffect::isValid)
                    .mapToInt(effect -> baked.getIndex(effect.bone))
                    .filter(boneIndex -> boneIndex >= 0)
                    .distinct()
                    .toArray();
        }
        // Effect bones are hidden so that neither the bone tree nor the mesh pass draws them;
        // nothing in this method makes them visible again.
        for (int index : this.specialBoneIndices) {
            BoneState bone = instance.getBone(index);
            if (bone != null) bone.visible = false;
        }
        RenderType cubeMaterial = RenderType.m_110452_(texture);
        baked.renderBoneTree(instance, pose, source.m_6299_(cubeMaterial), light,
                OverlayTexture.f_118083_, 1.0F, 1.0F, 1.0F, 1.0F, true);
        // The cube geometry is ended or flushed before the mesh chunks are submitted on their own
        // route.
        if (thermal) {
            ((MultiBufferSource.BufferSource) source).m_109912_(cubeMaterial);
        } else {
            RVP_HitPanelMesh.flush();
        }
        RenderType material = RVP_RenderTypes.polyMeshCutout(texture);
        int threshold = this.unconditionalSharedMesh
                ? 0 : RVP_ClientConfig.getAcceleratedDenseMinVertices();
        // A batch is opened only for thermal rendering; try-with-resources skips closing when the
        // resource is null.
        try (StaticMeshBufferSource batch =
                thermal ? RVP_SharedOpaqueMesh.openThermalBatch() : null) {
            this.panelMeshPass.render(instance, pose, light,
                    (chunk, stack, boneLight) -> {
                if (!chunk.hasVertices()) return;
                boolean drawn = thermal
                        ? RVP_SharedOpaqueMesh.submitThermal(
                                batch, chunk, material, stack, boneLight)
                        : RVP_SharedOpaqueMesh.tryDrawPanel(chunk, material, stack,
                                boneLight, OverlayTexture.f_118083_, threshold);
                // Any refused chunk is drawn at once with the polyMeshCutout material into the
                // caller's source.
                if (!drawn) {
                    renderUncachedMesh(chunk, stack, source, material, boneLight);
                }
            });
            // If the thermal batch discarded any items, the whole pass runs again and draws every
            // chunk directly.
            if (batch != null && batch.endBatch().discardedItems() != 0) {
                this.panelMeshPass.render(instance, pose, light,
                        (chunk, stack, boneLight) -> renderUncachedMesh(
                        chunk, stack, source, material, boneLight));
            }
        }
        // No-cull bones are drawn one at a time after the body; names the baked model does not
        // know are skipped.
        for (String name : RVP_DisplayBackendUtil.getNoCullBones(this)) {
            int index = baked.getIndex(name);
            if (index >= 0) {
                instance.renderSingleBone(pose, index, source, RenderType.m_110452_(texture),
                        RVP_RenderTypes.polyMeshCutoutNoCull(texture), light, OverlayTexture.f_118083_,
                        1.0F, 1.0F, 1.0F, 1.0F, false);
            }
        }
    }

    /**
     * Direct per-chunk draw without overlay and with white, opaque color; empty chunks write
     * nothing.
     */
    private static void renderUncachedMesh(BakedGeometryChunk chunk, PoseStack pose,
                                           MultiBufferSource source, RenderType material,
                                           int light) {
        if (!chunk.hasVertices()) {
            return;
        }
        BakedGeometryChunkRenderer.INSTANCE.renderVertexChunk(chunk, pose, source.m_6299_(material),
                light, OverlayTexture.f_118083_, 1.0F, 1.0F, 1.0F, 1.0F);
    }

    @Override
    public void renderSpecialBones(BakedModelInstance instance, PoseStack poseStack, MultiBufferSource source,
                                   ResourceLocation texture, int packedLight, int packedOverlay,
                                   List<BoneState> invisibleBones, boolean isLocalPlayerVehicle) {
        MultiBufferSource lightingSource = source;
        // Wrapping happens only while the smoke light pass is capturing muzzles and at least one
        // effect is a muzzle flash.
        if (RVP_SmokeLightPass.capturesMuzzle() && this.effects.stream().anyMatch(
                effect -> effect.type == SpecialBoneEffect.SpecialBoneEffectType.MUZZLE_FLASH)) {
            // Keys are compared by identity, so only the exact RenderType objects stored here are
            // captured.
            Map<RenderType, ResourceLocation> materials = new IdentityHashMap<>();
            if (texture != null) materials.put(ModRenderTypes.muzzleFlash(texture), texture);
            for (SpecialBoneEffect effect : this.effects) {
                if (effect.texture != null) {
                    materials.put(ModRenderTypes.muzzleFlash(effect.texture), effect.texture);
                }
            }
            // Other render types pass through unchanged, and muzzle-flash consumers are wrapped
            // with their own texture.
            lightingSource = type -> {
                VertexConsumer original = source.m_6299_(type);
                ResourceLocation effectTexture = materials.get(type);
                return effectTexture == null ? original
                        : RVP_SmokeLightPass.captureMuzzle(original, effectTexture);
            };
        }
        super.renderSpecialBones(instance, poseStack, lightingSource, texture, packedLight,
                packedOverlay, invisibleBones, isLocalPlayerVehicle);
    }
}
