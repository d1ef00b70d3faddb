/*
 * Picks fill colours for structure cubes in a wireframe view from the damage stage of the bone
 * module each cube maps to. A static displayed vehicle and preview bone set, set by displaying and
 * restored by closing the returned Scope, decide which bones are highlighted ahead of damage
 * colours. Cubes are mapped to configured bone names through one shared RVP_ScopeCubePartResolver.
 * Each bone's stage is computed from the client module state, one check per module type.
 */
package org.zenmerio.rvp.client.util;

import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.zenmerio.rvp.client.state.RVP_ClientBoneModuleState;
import org.zenmerio.rvp.vehicle.BoneModuleType;
import org.zenmerio.rvp.weapon.damage.RVP_VehicleHitboxFactorManager;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;
import org.zenmerio.vehicle.vehicle.part.PartUnit;
import org.zenmerio.vehicle.vehicle.part.WeaponUnit;
import org.zenmerio.vehicle.vehicle.structure.VehicleCubeOBB;

/**
 * Fill colours for structure cubes whose configured bone modules are damaged or destroyed.
 */
public final class RVP_DamagedPartWireframeHelper {
  public static final int DAMAGED_FILL = 0x80ff9900;
  public static final int DESTROYED_FILL = 0x80ff0000;

  /**
   * Null means no scope is open, and displayedVehicle() then falls back to the local player's
   * vehicle.
   */
  private static AbstractVehicle displayedVehicle;
  private static java.util.Set<String> previewBones = java.util.Set.of();

  private RVP_DamagedPartWireframeHelper() {
  }

  /** The vehicle set by the current scope, otherwise the local player's vehicle. */
  public static AbstractVehicle displayedVehicle() {
    return displayedVehicle != null ? displayedVehicle
        : org.zenmerio.vehicle.vehicle.LocalVehiclePlayer.instance == null
            ? null : org.zenmerio.vehicle.vehicle.LocalVehiclePlayer.instance.vehicle;
  }

  public static Scope displaying(AbstractVehicle vehicle) {
    return displaying(vehicle, java.util.Set.of());
  }

  /**
   * The previous vehicle and bones are saved into the Scope before being replaced, so nested
   * scopes closed in reverse order, as with try-with-resources, restore each outer state; a Scope
   * never closed leaves its vehicle and bones in place.
   */
  public static Scope displaying(AbstractVehicle vehicle, java.util.Set<String> bones) {
    Scope scope = new Scope(displayedVehicle, previewBones);
    displayedVehicle = vehicle;
    previewBones = bones;
    return scope;
  }

  public static final class Scope implements AutoCloseable {
    private final AbstractVehicle previous;
    private final java.util.Set<String> previousBones;

    private Scope(AbstractVehicle previous, java.util.Set<String> previousBones) {
      this.previous = previous;
      this.previousBones = previousBones;
    }

    @Override
    public void close() {
      displayedVehicle = previous;
      previewBones = previousBones;
    }
  }
  /**
   * One resolver serves every call; it caches tables for the last vehicle, so queries that
   * alternate between vehicles rebuild its tables each time.
   */
  private static final RVP_ScopeCubePartResolver CUBES = new RVP_ScopeCubePartResolver();

  /** Preview bones of the displayed vehicle take priority over the damage stage fill. */
  public static int headingFillColor(
      @Nullable AbstractVehicle vehicle, VehicleCubeOBB cube, int nativeFillColor) {
    Map<String, Set<BoneModuleType>> modules =
        RVP_VehicleHitboxFactorManager.INSTANCE.resolveBoneModules(vehicle);
    String bone = configuredBone(vehicle, cube, modules);
    // This compares against the field, not displayedVehicle(), so the local player's fallback
    // vehicle never gets the preview highlight unless a scope set it explicitly.
    if (vehicle == displayedVehicle && bone != null && previewBones.contains(bone)) {
      return 0x804ce278;
    }
    // A vehicle with no configured modules keeps the native colour; a configured but undamaged
    // cube gets 0 from chooseFill instead.
    return chooseFill(!modules.isEmpty(), cubeStage(vehicle, cube, modules), nativeFillColor);
  }

  public static int chooseFill(boolean configured, int stage, int nativeFillColor) {
    return !configured
        ? nativeFillColor
        : stage >= 2 ? DESTROYED_FILL : stage == 1 ? DAMAGED_FILL : 0;
  }

  /** Highest stage of the configured modules: 2 for a disabled module, 1 for a damaged marker. */
  public static int stageFor(
      Set<BoneModuleType> moduleTypes, java.util.function.Predicate<BoneModuleType> active) {
    // Takes the worst stage across all module types of the bone, so a single disabled module makes
    // the whole bone stage 2.
    int result = 0;
    for (BoneModuleType type : moduleTypes) {
      // The *_DAMAGED markers count as light damage: when one is inactive it raises the stage only
      // to 1.
      boolean light =
          type == BoneModuleType.ENGINE_DAMAGED
              || type == BoneModuleType.BARREL_DAMAGED
              || type == BoneModuleType.TURRET_TRAVERSE_DAMAGED;
      if (!active.test(type)) result = Math.max(result, light ? 1 : 2);
      // A base module also checks its paired damaged marker. For {ENGINE}: ENGINE active and
      // ENGINE_DAMAGED inactive gives 1, while ENGINE inactive gives 2.
      BoneModuleType damaged = switch (type) {
        case ENGINE -> BoneModuleType.ENGINE_DAMAGED;
        case BARREL -> BoneModuleType.BARREL_DAMAGED;
        case TURRET_TRAVERSE -> BoneModuleType.TURRET_TRAVERSE_DAMAGED;
        default -> null;
      };
      if (damaged != null && !active.test(damaged)) result = Math.max(result, 1);
    }
    return result;
  }

  /** Checks the configured bones directly without resolving any cube. */
  public static boolean hasDamagedBone(AbstractVehicle vehicle) {
    for (Map.Entry<String, Set<BoneModuleType>> entry :
        RVP_VehicleHitboxFactorManager.INSTANCE.resolveBoneModules(vehicle).entrySet()) {
      // Returns on the first bone with a non-zero stage; an empty module map returns false.
      if (boneStage(vehicle.m_19879_(), entry.getKey(), entry.getValue()) > 0) return true;
    }
    return false;
  }

  /** Single-cube query. */
  public static int cubeStage(AbstractVehicle vehicle, VehicleCubeOBB cube) {
    return cubeStage(vehicle, cube, RVP_VehicleHitboxFactorManager.INSTANCE.resolveBoneModules(vehicle));
  }

  private static int cubeStage(
      @Nullable AbstractVehicle vehicle,
      VehicleCubeOBB cube,
      Map<String, Set<BoneModuleType>> modules) {
    String bone = configuredBone(vehicle, cube, modules);
    // getOrDefault is needed because configuredBone can return a part id that is not a module key,
    // which then yields an empty set and stage 0.
    return bone == null
        ? 0
        : boneStage(vehicle.m_19879_(), bone, modules.getOrDefault(bone, Set.of()));
  }

  private static String configuredBone(
      @Nullable AbstractVehicle vehicle,
      VehicleCubeOBB cube,
      Map<String, Set<BoneModuleType>> modules) {
    // Bone choice order: a configured exact bone; null if the exact bone differs from the part's
    // structure bone; the weapon's "_barrel" module; the structure bone if configured; otherwise
    // the part id.
    if (vehicle == null || cube == null || modules.isEmpty()) return null;
    PartUnit<?> part = CUBES.resolve(vehicle, cube);
    String exactBone = CUBES.resolveBone(vehicle, cube);
    // A configured exact bone wins over the part's structure bone.
    if (exactBone != null && modules.containsKey(exactBone)) return exactBone;
    if (part == null) return null;
    String bone = part.getData() == null ? null : part.getData().getStructureBone();
    // A cube whose own bone is known but differs from its part's structure bone belongs to an
    // unconfigured sub-bone, so it is left uncoloured rather than taking the part's stage.
    if (exactBone != null && !exactBone.equals(bone)) return null;
    // Barrel cubes of a weapon map to the "<bone>_barrel" module when it is configured.
    if (part instanceof WeaponUnit weapon && bone != null
        && org.zenmerio.rvp.weapon.damage.RVP_VehicleHitboxFactorManager.isBarrelGroupCube(cube, weapon)
        && modules.containsKey(bone + "_barrel")) {
      return bone + "_barrel";
    }
    return bone != null && modules.containsKey(bone) ? bone : part.getId();
  }

  private static int boneStage(int vehicleId, String bone, Set<BoneModuleType> moduleTypes) {
    return stageFor(
        moduleTypes,
        type -> RVP_ClientBoneModuleState.isModuleActive(vehicleId, bone, type));
  }
}
