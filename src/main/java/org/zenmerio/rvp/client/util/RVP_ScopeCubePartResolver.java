/*
 * Maps structure cubes to their owning PartUnit and cube groups to bone names of the vehicle's
 * configured structure model, keeping both in identity maps. resolve rebuilds the tables when the
 * vehicle, raw config map, loaded model or part count changes, and resolveBone calls resolve first
 * so the bone table is current. A rebuild binds body groups first and then each part, its
 * sub-weapons and the decoration units. Group trees are matched to bone trees by child position.
 */
package org.zenmerio.rvp.client.util;

import com.github.mcmodderanchor.simplebedrockmodel.v1.common.model.BedrockBone;
import com.github.mcmodderanchor.simplebedrockmodel.v1.common.model.BedrockModel;
import com.google.gson.JsonElement;

import java.util.IdentityHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;

import org.zenmerio.rvp.config.RVP_VehicleExtendedConfigManager;
import org.zenmerio.vehicle.custom.CommonAssetsManager;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;
import org.zenmerio.vehicle.vehicle.part.PartUnit;
import org.zenmerio.vehicle.vehicle.part.WeaponUnit;
import org.zenmerio.vehicle.vehicle.structure.VehicleCubeGroup;
import org.zenmerio.vehicle.vehicle.structure.VehicleCubeOBB;

/**
 * 按 PartUnit/CubeGroup/CubeOBB 对象身份建表，把立方体映射到所属部件，
 * 并把立方体组映射到结构模型的骨骼名。载具、模型、配置或部件数量变化时重建。
 */
public final class RVP_ScopeCubePartResolver {
  /** 车身根骨骼名，未被部件登记的顶层立方体组挂到此骨骼下。 */
  private static final String VEHICLE_BODY_BONE = "vehicle_body";

  /**
   * Cache keys compared by reference; lastPartCount starts at -1, which no list size can equal.
   */
  private AbstractVehicle lastVehicle;
  private final Map<VehicleCubeOBB, PartUnit<?>> cubeToPart = new IdentityHashMap<>();
  private final Map<VehicleCubeGroup, String> groupBones = new IdentityHashMap<>();
  private BedrockModel lastModel;
  private final Map<BedrockBone, String> boneNames = new IdentityHashMap<>();
  private int lastPartCount = -1;
  /**
   * Compared by reference, so a new map instance triggers a model-id lookup even when its contents
   * are equal.
   */
  private Map<ResourceLocation, JsonElement> lastConfigs;
  private ResourceLocation modelId;

  /**
   * 解析任意 OBB 所属部件；子武器与装饰部件也会登记。
   */
  @Nullable
  public PartUnit<?> resolve(AbstractVehicle vehicle, VehicleCubeOBB cube) {
    if (vehicle == null || cube == null) return null;
    Map<ResourceLocation, JsonElement> configMap =
        RVP_VehicleExtendedConfigManager.INSTANCE.getRawVehicleJson();
    if (vehicle != lastVehicle || configMap != lastConfigs) {
      lastConfigs = configMap;
      modelId = configuredModel(configMap.get(vehicle.getVehicleId()));
    }
    // The model is fetched on every call, so a reloaded model object with the same id still
    // triggers a rebuild.
    BedrockModel currentModel = modelId == null
        ? null : (BedrockModel) CommonAssetsManager.structureModelManager().getStructureModel(modelId).orElse(null);
    if (vehicle != lastVehicle || currentModel != lastModel
        || lastPartCount != vehicle.getPartUnits().size()) {
      lastModel = currentModel;
      lastPartCount = vehicle.getPartUnits().size();
      rebuild(vehicle);
    }
    return cubeToPart.get(cube);
  }

  /** 读取载具扩展配置中的 structure_model 字段。 */
  @Nullable
  static ResourceLocation configuredModel(@Nullable JsonElement config) {
    // A missing config, a non-object config, or a missing or non-primitive structure_model field
    // all give null, which leaves the resolver without a model and without group bones.
    if (config == null || !config.isJsonObject()) return null;
    JsonElement id = config.getAsJsonObject().get("structure_model");
    return id != null && id.isJsonPrimitive() ? ResourceLocation.m_135820_(id.getAsString()) : null;
  }

  /**
   * 返回立方体所在组对应的骨骼名；没有时返回 null。
   */
  @Nullable
  public String resolveBone(AbstractVehicle vehicle, VehicleCubeOBB cube) {
    resolve(vehicle, cube);
    return cube == null ? null : groupBones.get(cube.group);
  }

  private void rebuild(AbstractVehicle vehicle) {
    lastVehicle = vehicle;
    cubeToPart.clear();
    groupBones.clear();
    boneNames.clear();
    if (lastModel != null) {
      // boneNames is the inverse of the model's bone map, so a bone object can be looked up to
      // find its name.
      lastModel.getBoneMap().forEach((name, bone) -> boneNames.put(bone, name));
      registerBodyGroups(vehicle.getVehicleCubeOBBs(),
          lastModel.getBoneMap().get(VEHICLE_BODY_BONE), boneNames, groupBones);
    }
    for (PartUnit<?> unit : vehicle.getPartUnits()) {
      register(unit);
      if (unit instanceof WeaponUnit weapon) {
        for (WeaponUnit sub : weapon.getSubWeaponUnits()) register(sub);
      }
    }
    for (PartUnit<?> deco : vehicle.getDecorationUnits().values()) {
      register(deco);
    }
  }

  private void register(PartUnit<?> unit) {
    if (lastModel != null && unit.getData() != null) {
      String configured = unit.getData().getStructureBone();
      BedrockBone root = configured == null ? null : lastModel.getBoneMap().get(configured);
      // A part's structure group is bound under its configured bone with that name inherited;
      // because put overwrites, these bindings replace any body binding for the same groups.
      if (root != null) registerGroups(unit.getStructureGroup(), root, boneNames, configured);
    }
    // putIfAbsent keeps the first owner: parts before decorations, and a weapon before its
    // sub-weapons.
    for (VehicleCubeOBB cube : unit.getPartCubeOBBs()) cubeToPart.putIfAbsent(cube, unit);
  }

  /**
   * Binds each top-level cube group that is not registered yet to the vehicle body bone tree.
   */
  static void registerBodyGroups(
      java.util.List<VehicleCubeOBB> cubes,
      @Nullable BedrockBone bodyRoot,
      Map<BedrockBone, String> boneNames,
      Map<VehicleCubeGroup, String> out) {
    // Without a vehicle_body bone in the model, no body groups are bound.
    if (bodyRoot == null) return;
    for (VehicleCubeOBB cube : cubes) {
      VehicleCubeGroup root = cube.group;
      if (root == null) continue;
      while (root.parent != null) root = root.parent;
      if (!out.containsKey(root)) {
        registerGroups(root, bodyRoot, boneNames, VEHICLE_BODY_BONE, out);
      }
    }
  }

  /** 按子节点顺序把立方体组树镜像绑定到骨骼树；无名骨骼沿用祖先骨骼名。 */
  static void registerGroups(
      @Nullable VehicleCubeGroup group,
      BedrockBone bone,
      Map<BedrockBone, String> boneNames,
      String inheritedBone,
      Map<VehicleCubeGroup, String> out) {
    if (group == null) return;
    // Binding is positional. With 2 group children and 3 bone children, the third bone is ignored;
    // with 3 group children and 2 bones, the third group stays unbound here.
    String nearest = boneNames.getOrDefault(bone, inheritedBone);
    if (nearest != null) out.put(group, nearest);
    int index = 0;
    for (BedrockBone child : bone.getChildren()) {
      if (index < group.children.size()) {
        registerGroups(group.children.get(index), child, boneNames, nearest, out);
      }
      index++;
    }
  }

  private void registerGroups(VehicleCubeGroup group, BedrockBone bone,
      Map<BedrockBone, String> boneNames, String inheritedBone) {
    registerGroups(group, bone, boneNames, inheritedBone, groupBones);
  }
}
