package org.zenmerio.rvp.uav;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.zenmerio.vehicle.entity.misc.FakePlayer;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;

@Mod.EventBusSubscriber(modid = "ywzj_rvp")
public final class RVP_NativeUavReturnService {
    /**
     * Key of the map in the vehicle's persistent data; each entry is keyed by the operator's UUID
     * string.
     */
    private static final String OPERATORS_TAG = "rvpNativeUavOperators";

    public enum ReturnMode { MANNED, DEPLOYED, NATIVE }
    record OperatorAnchor(ResourceLocation dimension, Vec3 position, float yaw, float pitch, UUID dummyId) {}
    /**
     * Stages of one player's return, which executeSteps runs stage by stage across all players,
     * not player by player.
     */
    record ReturnStep(BooleanSupplier ready, Runnable dismount, BooleanSupplier dismounted, BooleanSupplier teleport, BooleanSupplier returned) {}

    /**
     * Deployed wins over native: classify(true, true) gives DEPLOYED, and classify(false, false)
     * gives MANNED.
     */
    public static ReturnMode classify(boolean nativeUav, boolean deployed) {
        return deployed ? ReturnMode.DEPLOYED : nativeUav ? ReturnMode.NATIVE : ReturnMode.MANNED;
    }

    /**
     * MANNED needs no return and counts as done at once; otherwise only the supplier for the given
     * mode is evaluated.
     */
    public static boolean returnForMode(ReturnMode mode, BooleanSupplier deployedReturn, BooleanSupplier nativeReturn) {
        return switch (mode) {
            case MANNED -> true;
            case DEPLOYED -> deployedReturn.getAsBoolean();
            case NATIVE -> nativeReturn.getAsBoolean();
        };
    }

    @SubscribeEvent
    public static void onOperatorAdded(EntityJoinLevelEvent event) {
        if (!(event.getEntity() instanceof FakePlayer dummy) || !(event.getLevel() instanceof ServerLevel level)) return;
        ServerPlayer player = level.m_7654_().m_6846_().m_11255_(dummy.m_20088_().m_135370_(FakePlayer.NAME));
        if (player == null || player.m_9236_() != level || !(player.m_20202_() instanceof AbstractVehicle vehicle) || !vehicle.uav) return;
        CompoundTag operators = vehicle.getPersistentData().m_128469_(OPERATORS_TAG);
        CompoundTag previous = operators.m_128469_(player.m_20148_().toString());
        if (previous.m_128403_("operator") && player.m_20148_().equals(previous.m_128342_("operator"))
                && previous.m_128403_("dummy") && !dummy.m_20148_().equals(previous.m_128342_("dummy"))) {
            ResourceLocation oldDimension = ResourceLocation.m_135820_(previous.m_128461_("dimension"));
            ServerLevel oldLevel = oldDimension == null ? null : findLevel(level.m_7654_(), oldDimension);
            if (oldLevel != null && oldLevel.m_8791_(previous.m_128342_("dummy")) instanceof FakePlayer oldDummy) oldDummy.m_146870_();
        }
        CompoundTag tag = new CompoundTag();
        tag.m_128362_("operator", player.m_20148_());
        tag.m_128362_("dummy", dummy.m_20148_());
        tag.m_128359_("dimension", level.m_46472_().m_135782_().toString());
        tag.m_128347_("x", dummy.m_20185_());
        tag.m_128347_("y", dummy.m_20186_());
        tag.m_128347_("z", dummy.m_20189_());
        tag.m_128350_("yaw", dummy.m_146908_());
        tag.m_128350_("pitch", dummy.m_146909_());
        operators.m_128365_(player.m_20148_().toString(), tag);
        vehicle.getPersistentData().m_128365_(OPERATORS_TAG, operators);
    }

    /**
     * Fallback destination read from the vehicle's own saved data; null when any axis is missing
     * or not finite.
     */
    static Vec3 readNativeReturnPoint(CompoundTag tag) {
        if (!tag.m_128425_("fakeOperatorPositionX", 99) || !tag.m_128425_("fakeOperatorPositionY", 99)
                || !tag.m_128425_("fakeOperatorPositionZ", 99)) return null;
        Vec3 point = new Vec3(tag.m_128459_("fakeOperatorPositionX"), tag.m_128459_("fakeOperatorPositionY"), tag.m_128459_("fakeOperatorPositionZ"));
        return finite(point) ? point : null;
    }

    /**
     * Null unless the record names this operator, a dummy and all three coordinates; an unparsable
     * dimension or non-finite values also give null, so the caller uses the fallback.
     */
    static OperatorAnchor readOperatorAnchor(CompoundTag tag, UUID operatorId) {
        if (!tag.m_128403_("operator") || !operatorId.equals(tag.m_128342_("operator")) || !tag.m_128403_("dummy")
                || !tag.m_128425_("x", 99) || !tag.m_128425_("y", 99)
                || !tag.m_128425_("z", 99)) return null;
        ResourceLocation dimension = ResourceLocation.m_135820_(tag.m_128461_("dimension"));
        Vec3 point = new Vec3(tag.m_128459_("x"), tag.m_128459_("y"), tag.m_128459_("z"));
        float yaw = tag.m_128457_("yaw");
        float pitch = tag.m_128457_("pitch");
        return dimension == null || !finite(point) || !Float.isFinite(yaw) || !Float.isFinite(pitch) ? null
                : new OperatorAnchor(dimension, point, yaw, pitch, tag.m_128342_("dummy"));
    }

    public static BooleanSupplier snapshotReturn(ServerLevel blastLevel, AbstractVehicle vehicle, Vec3 blastCenter, float blastRadius) {
        List<ServerPlayer> players = new ArrayList<>();
        collectPlayers(vehicle, players);
        // With no riding players there is nothing to move, so the supplier reports success at
        // once.
        if (players.isEmpty()) return () -> true;
        CompoundTag saved = new CompoundTag();
        // The vehicle is saved into a fresh tag only to read the fallback point from it.
        vehicle.m_7380_(saved);
        Vec3 nativePoint = readNativeReturnPoint(saved);
        CompoundTag operators = vehicle.getPersistentData().m_128469_(OPERATORS_TAG);
        List<ReturnStep> steps = new ArrayList<>();
        for (ServerPlayer player : players) {
            OperatorAnchor anchor = readOperatorAnchor(operators.m_128469_(player.m_20148_().toString()), player.m_20148_());
            // With an anchor the level comes from its dimension and may be null, which keeps ready
            // false; without one the blast level and native point are used, with the player's own
            // facing.
            ServerLevel targetLevel = anchor == null ? blastLevel : findLevel(blastLevel.m_7654_(), anchor.dimension());
            Vec3 point = anchor == null ? nativePoint : anchor.position();
            float yaw = anchor == null ? player.m_146908_() : anchor.yaw();
            float pitch = anchor == null ? player.m_146909_() : anchor.pitch();
            if (anchor != null && targetLevel != null && targetLevel.m_8791_(anchor.dummyId()) instanceof FakePlayer dummy && dummy.m_6084_()) {
                point = dummy.m_20182_();
                yaw = dummy.m_146908_();
                pitch = dummy.m_146909_();
            }
            // Copies for the lambdas, so the destination is fixed at snapshot time even when the
            // supplier runs later.
            Vec3 destination = point;
            float targetYaw = yaw;
            float targetPitch = pitch;
            // ready: player present and alive, level and destination known, and the destination
            // outside the blast when it lies in the blast level.
            steps.add(new ReturnStep(() -> !player.m_213877_() && player.m_6084_() && targetLevel != null && finite(destination)
                    && (targetLevel != blastLevel || outsideBlast(destination, blastCenter, blastRadius)),
                    player::m_8127_, () -> !player.m_20159_(),
                    () -> {
                        if (player.m_213877_() || !player.m_6084_()) return false;
                        // On success motion and f_19789_ are zeroed before reporting.
                        boolean teleported = player.m_264318_(
                                targetLevel, destination.f_82479_, destination.f_82480_, destination.f_82481_, Set.of(), targetYaw, targetPitch);
                        if (teleported) {
                            player.m_20256_(Vec3.f_82478_);
                            player.f_19789_ = 0F;
                        }
                        return teleported;
                    },
                    () -> !player.m_213877_() && player.m_6084_() && !player.m_20159_()
                            && player.m_9236_() == targetLevel && player.m_20182_().m_82557_(destination) <= 0.25D
                            && (player.m_9236_() != blastLevel || outsideBlast(player.m_20182_(), blastCenter, blastRadius))));
        }
        // The steps run anew each time the supplier is evaluated.
        return () -> executeSteps(steps);
    }

    /** Checks every readiness gate before any player is dismounted or teleported. */
    static boolean executeSteps(List<ReturnStep> steps) {
        if (steps.stream().anyMatch(step -> !step.ready().getAsBoolean())) return false;
        // Every player is dismounted before any teleport, so no one is moved while others still
        // ride.
        steps.forEach(step -> step.dismount().run());
        // If any player is still riding, false is returned with the dismounts already done.
        if (steps.stream().anyMatch(step -> !step.dismounted().getAsBoolean())) return false;
        // Teleports stop at the first failure; players already moved stay where they are.
        for (ReturnStep step : steps) if (!step.teleport().getAsBoolean()) return false;
        return steps.stream().allMatch(step -> step.returned().getAsBoolean());
    }

    /**
     * Adds a two-block margin: with radius 4 the safe radius is 6, so a point counts as outside
     * only when its squared distance exceeds 36. A negative or non-finite radius, or a non-finite
     * point or centre, gives false.
     */
    static boolean outsideBlast(Vec3 point, Vec3 center, float radius) {
        double safeRadius = radius + 2.0D;
        return finite(point) && finite(center) && Float.isFinite(radius) && radius >= 0F
                && point.m_82557_(center) > safeRadius * safeRadius;
    }

    public static boolean discardReturnedOperators(ServerLevel level, AbstractVehicle vehicle) {
        CompoundTag operators = vehicle.getPersistentData().m_128469_(OPERATORS_TAG);
        List<FakePlayer> dummies = new ArrayList<>();
        for (String key : operators.m_128431_()) {
            CompoundTag tag = operators.m_128469_(key);
            if (!tag.m_128403_("operator") || !tag.m_128403_("dummy")) continue;
            ServerPlayer player = level.m_7654_().m_6846_().m_11259_(tag.m_128342_("operator"));
            if (player != null && player.m_20201_() == vehicle) return false;
            ResourceLocation dimension = ResourceLocation.m_135820_(tag.m_128461_("dimension"));
            ServerLevel dummyLevel = dimension == null ? null : findLevel(level.m_7654_(), dimension);
            if (dummyLevel != null && dummyLevel.m_8791_(tag.m_128342_("dummy")) instanceof FakePlayer dummy) dummies.add(dummy);
        }
        dummies.forEach(Entity::m_146870_);
        vehicle.getPersistentData().m_128473_(OPERATORS_TAG);
        return true;
    }

    /**
     * Null counts as not finite, so callers need no separate null check.
     */
    private static boolean finite(Vec3 point) {
        return point != null && Double.isFinite(point.f_82479_) && Double.isFinite(point.f_82480_) && Double.isFinite(point.f_82481_);
    }

    /**
     * Callers treat a null result as an unknown level.
     */
    private static ServerLevel findLevel(MinecraftServer server, ResourceLocation dimension) {
        return server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, dimension));
    }

    /**
     * Walks nested passengers depth-first, so players riding something that rides the vehicle are
     * returned too.
     */
    private static void collectPlayers(Entity vehicle, List<ServerPlayer> players) {
        for (Entity passenger : vehicle.m_20197_()) {
            if (passenger instanceof ServerPlayer player) players.add(player);
            collectPlayers(passenger, players);
        }
    }

    private RVP_NativeUavReturnService() {}
}
