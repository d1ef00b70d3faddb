/*
 * Builds world-space oriented boxes for the named bones of a vehicle's structure model and picks
 * among them by ray or by proximity. collect walks every bone name in sorted order through
 * resolveBone, while resolve rebuilds a single bone's boxes and matches one by key. A Key
 * therefore only stays valid while the same rebuild produces the same list. resolveBone picks the
 * part unit whose structure bone is the closest ancestor of the target, follows that bone path
 * through the part's live cube groups, and converts cubes with liveBox. raycast and nearest choose
 * a box, breaking ties by the smaller volume.
 */
package org.zenmerio.rvp.util;

import com.github.mcmodderanchor.simplebedrockmodel.v1.common.model.BedrockBone;
import com.github.mcmodderanchor.simplebedrockmodel.v1.common.model.BedrockCube;
import com.github.mcmodderanchor.simplebedrockmodel.v1.common.model.BedrockModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.zenmerio.rvp.client.bridge.RVP_ClientActionsAccess;
import org.zenmerio.rvp.config.RVP_VehicleExtendedConfigManager;
import org.zenmerio.rvp.mount.RVP_ShootBoltQueueResolver;
import org.zenmerio.rvp.vehicle.BoneModuleType;
import org.zenmerio.rvp.weapon.damage.RVP_VehicleHitboxFactorManager;
import org.zenmerio.vehicle.custom.CommonAssetsManager;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;
import org.zenmerio.vehicle.vehicle.part.PartUnit;
import org.zenmerio.vehicle.vehicle.part.WeaponUnit;
import org.zenmerio.vehicle.vehicle.structure.OBB;
import org.zenmerio.vehicle.vehicle.structure.VehicleCubeGroup;

public final class RVP_NamedVehicleObbs {

    /**
     * The index is the cube's position in resolveBone's list, and values can be skipped where
     * zero-extent cubes were dropped.
     */
    public record Key(String bone, int index) { }

    public record Box(Key key, OBB obb) {
        public Vec3 center() { return new Vec3(obb.center()); }

        /**
         * Extents are half-sizes, so the full volume is 8·x·y·z; extents (0.5, 1, 2) give 8.
         */
        public double volume() {
            Vector3f e = obb.extents();
            return 8.0 * e.x * e.y * e.z;
        }
    }

    /**
     * distanceSquared is the squared distance from the ray start to the hit point.
     */
    public record Hit(Box box, Vec3 point, double distanceSquared) { }

    private RVP_NamedVehicleObbs() { }

    public static List<Box> collect(AbstractVehicle vehicle) {
        BedrockModel model = model(vehicle);
        // No boxes come back without a configured structure model, or for a remote vehicle that
        // the client does not treat as a target proxy.
        if (model == null || vehicle.remote
                && !RVP_ClientActionsAccess.isRemoteVehicleTargetProxy(vehicle)) {
            return List.of();
        }
        List<Box> boxes = new ArrayList<>();
        // Sorting the names gives a stable box order, so exact ties in raycast and nearest resolve
        // the same way every time.
        for (String bone : new TreeSet<>(model.getBoneMap().keySet())) {
            boxes.addAll(resolveBone(vehicle, model, bone));
        }
        return boxes;
    }

    /**
     * Resolves the box for {@link Key#bone} and index by regenerating that bone's boxes; a stale
     * index resolves to null.
     */
    @Nullable
    public static Box resolve(AbstractVehicle vehicle, @Nullable Key key) {
        // Indexes outside 0..4096 are rejected before any rebuild is attempted.
        if (key == null || key.index < 0 || key.index > 4096
                || vehicle.remote
                && !RVP_ClientActionsAccess.isRemoteVehicleTargetProxy(vehicle)) return null;
        BedrockModel model = model(vehicle);
        if (model == null) return null;
        return resolveBone(vehicle, model, key.bone).stream()
                .filter(box -> box.key().equals(key))
                .findFirst()
                .orElse(null);
    }

    @Nullable
    private static BedrockModel model(AbstractVehicle vehicle) {
        var id = RVP_VehicleExtendedConfigManager.INSTANCE.get(vehicle).structureModel();
        // The model id comes from the vehicle's extended config, and a missing id or an unknown
        // model both give null.
        return id == null ? null
                : (BedrockModel) CommonAssetsManager.structureModelManager().getStructureModel(id).orElse(null);
    }

    private static List<Box> resolveBone(AbstractVehicle vehicle, BedrockModel model, String bone) {
        BedrockBone target = model.getBoneMap().get(bone);
        // The main_structure bone never yields boxes.
        if (target == null || bone.equals("main_structure")) return List.of();
        if (RVP_VehicleHitboxFactorManager.INSTANCE.isModuleDestroyed(vehicle.m_20148_(), bone, BoneModuleType.ERA)) {
            return List.of();
        }
        Set<String> physicsOnly = RVP_VehicleExtendedConfigManager.INSTANCE.get(vehicle).physicsOnlyBones();
        // Walking up from the target excludes both a physics-only bone and every descendant of it;
        // an excluded name that is missing from the map matches nothing.
        for (String excluded : physicsOnly) {
            var excludedBone = model.getBoneMap().get(excluded);
            for (BedrockBone b = target; b != null; b = b.parent) if (b == excludedBone) return List.of();
        }
        // Named bones act as stop points, so collectLive does not descend into bones that get
        // boxes of their own.
        Set<BedrockBone> named = new HashSet<>(model.getBoneMap().values());
        VehicleCubeGroup best = null;
        int bestPathLength = Integer.MAX_VALUE;
        for (PartUnit<?> part : vehicle.getPartUnits()) {
            if (part.getData() == null) continue;
            String structureBone = part.getData().getStructureBone();
            if (structureBone == null) continue;
            BedrockBone structure = model.getBoneMap().get(structureBone);
            List<BedrockBone> path = path(structure, target);
            // A null path means this part's structure bone is not the target or one of its
            // ancestors. Paths no shorter than the current best are skipped, so on a tie the
            // earlier part wins.
            if (path == null || path.size() >= bestPathLength) continue;
            // A detached part yields nothing, but only when it is the closest candidate found so
            // far.
            if (part.isDetached()) return List.of();

            // Weapon barrels resolve only to the live cubes of their barrel group; the whole-bone
            // fallback below must not expose them.
            if (part instanceof WeaponUnit weapon) {
                var queues = RVP_ShootBoltQueueResolver
                        .getStationQueues(vehicle.getVehicleId(), weapon.getId());
                var barrel = queues == null ? null : queues.barrelGroupNamed(bone);
                if (barrel != null) {
                    var live = barrel.liveGroup(weapon);
                    List<Box> exact = new ArrayList<>();
                    weapon.getPartCubeOBBs().forEach(cube -> {
                        // With no live group, no cube matches and the barrel bone resolves to an
                        // empty list.
                        if (live != null && cube.group == live) {
                            exact.add(new Box(new Key(bone, exact.size()), cube.obb()));
                        }
                    });
                    return exact;
                }
            }
            // If following the path fails, this part is not taken and bestPathLength stays
            // unchanged.
            VehicleCubeGroup group = follow(part.getStructureGroup(), path);
            if (group != null) { best = group; bestPathLength = path.size(); }
        }

        List<OBB> cubes = new ArrayList<>();
        // Without a matching live group, the boxes come from the bone's own cubes instead.
        if (best == null) {
            for (var cube : OBB.getOBBsFromBone(target, vehicle, new HashSet<>(named))) cubes.add(cube.obb());
        } else collectLive(vehicle, target, best, named, cubes);

        List<Box> result = new ArrayList<>();
        for (int i = 0; i < cubes.size(); i++) {
            OBB obb = cubes.get(i);
            // Boxes with a zero or negative extent are dropped, but i still counts them, so later
            // keys keep their cube positions.
            if (obb.extents().x > 0.0f && obb.extents().y > 0.0f && obb.extents().z > 0.0f) {
                result.add(new Box(new Key(bone, i), obb));
            }
        }
        return result;
    }

    @Nullable
    private static List<BedrockBone> path(@Nullable BedrockBone root, BedrockBone target) {
        // Returns the bones from just below root down to target. For a chain C→B→A with root A and
        // target C, out collects [C, B] and reverses it to [B, C]. root == target gives an empty
        // list, and a root that is not an ancestor gives null.
        if (root == null) return null;
        List<BedrockBone> out = new ArrayList<>();
        for (BedrockBone b = target; b != null; b = b.parent) {
            if (b == root) { Collections.reverse(out); return out; }
            out.add(b);
        }
        return null;
    }

    @Nullable
    private static VehicleCubeGroup follow(@Nullable VehicleCubeGroup start, List<BedrockBone> path) {
        VehicleCubeGroup group = start;
        for (BedrockBone bone : path) {
            // A child bone's position among its parent's children picks the same position in the
            // cube group's children. The walk stops with null when the structure has no such
            // child.
            int index = new ArrayList<>(bone.parent.getChildren()).indexOf(bone);
            if (group == null || index < 0 || index >= group.children.size()) return null;
            group = group.children.get(index);
        }
        return group;
    }

    private static void collectLive(AbstractVehicle vehicle, BedrockBone owner, VehicleCubeGroup group,
                                    Set<BedrockBone> named, List<OBB> out) {
        for (BedrockCube cube : owner.cubes) out.add(liveBox(vehicle.m_20182_(), vehicle.centerOffset,
                vehicle.rotYXZ(), group, cube));
        // child advances even past skipped named bones, so the k-th child bone stays paired with
        // the k-th child group.
        int child = 0;
        for (BedrockBone b : owner.getChildren()) {
            if (!named.contains(b) && child < group.children.size()) {
                collectLive(vehicle, b, group.children.get(child), named, out);
            }
            child++;
        }
    }

    /**
     * Converts one Bedrock cube of the given live cube group into a world-space OBB, using the
     * group's global transform and the vehicle rotation.
     */
    public static OBB liveBox(Vec3 vehiclePosition, Vec3 centerOffset, Quaternionf rotation,
                              VehicleCubeGroup group, BedrockCube cube) {
        var transform = group.globalTransform();
        Quaternionf q = new Quaternionf(transform.rotation());
        // The cube centre is its origin plus half its size, e.g. x=0 and width=2 give 1, rotated
        // by the group's global rotation.
        Vector3f source = q.transform(new Vector3f(cube.x() + cube.width() / 2.0f,
                cube.y() + cube.height() / 2.0f, cube.z() + cube.depth() / 2.0f));
        // The offset is taken relative to centerOffset, so the vehicle rotation below pivots about
        // that point rather than the entity position.
        Vec3 localOffset = transform.offset().m_82520_(source.x, source.y, source.z).m_82546_(centerOffset);
        Vector3f world = new Quaternionf(rotation).transform(localOffset.m_252839_());
        Vec3 center = vehiclePosition.m_82549_(centerOffset).m_82520_(world.x, world.y, world.z);
        // The box orientation is the vehicle rotation applied after the group rotation.
        return new OBB(center.m_252839_(), new Vector3f(cube.width() / 2.0f, cube.height() / 2.0f,
                cube.depth() / 2.0f), new Quaternionf(rotation).mul(q));
    }

    /** Exact ray-vs-box test, with deterministic nested-part tie breaking: nearest, then smallest. */
    @Nullable
    public static Hit raycast(List<Box> boxes, Vec3 from, Vec3 to) {
        Hit best = null;
        for (Box box : boxes) {
            var hit = box.obb.clip(from.m_252839_(), to.m_252839_());
            if (hit.isEmpty()) continue;
            Vec3 point = new Vec3(hit.get());
            double distance = point.m_82557_(from);
            // Squared distances within 1e-6 count as a tie, and the smaller box wins it. On an
            // exact tie in volume the earlier box is kept.
            if (best == null || distance < best.distanceSquared - 1e-6
                    || Math.abs(distance - best.distanceSquared) <= 1e-6 && box.volume() < best.box.volume()) {
                best = new Hit(box, point, distance);
            }
        }
        return best;
    }

    @Nullable
    public static Box nearest(List<Box> boxes, Vec3 origin) {
        Box best = null;
        double bestDistance = Double.POSITIVE_INFINITY;
        for (Box box : boxes) {
            Vec3 hit = new Vec3(OBB.getClosestPointOBB(origin.m_252839_(), box.obb));
            double distance = hit.m_82557_(origin);
            // The first box always wins because bestDistance starts at infinity; later near-ties
            // go to the smaller volume.
            if (distance < bestDistance - 1e-6
                    || Math.abs(distance - bestDistance) <= 1e-6
                            && (best == null || box.volume() < best.volume())) {
                bestDistance = distance;
                best = box;
            }
        }
        return best;
    }
}
