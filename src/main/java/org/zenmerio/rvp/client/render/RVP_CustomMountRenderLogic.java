/*
 * Handles missiles on a vehicle's custom mounts. It caches one pylon model per weapon id and keeps
 * predicted fired counts keyed by vehicle UUID and part id. Client-side fire events call
 * predictShot, and hiddenPerBundle uses a live prediction in place of the server count until that
 * count catches up or the prediction expires. Both maps live until clearModelCache or
 * clearPredictedAmmo is called.
 */
package org.zenmerio.rvp.client.render;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;
import org.zenmerio.rvp.client.resource.pylon.RVP_PylonDisplay;
import org.zenmerio.rvp.client.resource.pylon.RVP_PylonDisplayCache;
import org.zenmerio.rvp.client.resource.vehicle.RVP_BedrockBackend;
import org.zenmerio.rvp.client.resource.vehicle.RVP_VehicleModelFactory;
import org.zenmerio.rvp.config.RVP_CustomMountConfig;
import org.zenmerio.rvp.config.RVP_CustomMountConfigCache;
import org.zenmerio.rvp.util.RVP_WeaponResolveHelper;
import org.zenmerio.vehicle.api.event.VehicleFireEvent;
import org.zenmerio.vehicle.client.resource.ClientAssetsManager;
import org.zenmerio.vehicle.client.resource.vehicle.VehicleBedrockModel;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;
import org.zenmerio.vehicle.vehicle.weapon.AbstractVehicleWeapon;

/**
 * Missiles drawn on a vehicle's custom mounts: the pylon model each mounted weapon shows, built
 * once per weapon, and how many of each bundle are hidden as rounds fire. A shot fired here hides
 * its missile at once; the prediction gives way once the server's count reaches it, or after a
 * second.
 */
@Mod.EventBusSubscriber(modid = "ywzj_rvp", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class RVP_CustomMountRenderLogic {
    /** How long a predicted shot waits for the server's count, in milliseconds. */
    static final long PREDICTION_MILLIS = 1_000L;
    /**
     * Holds Optional values so that a weapon with no pylon display or model is cached as empty and
     * is not looked up again.
     */
    private static final Map<ResourceLocation, Optional<VehicleBedrockModel>> MODELS = new ConcurrentHashMap<>();
    private static final Map<MountKey, Prediction> PREDICTED = new ConcurrentHashMap<>();

    private RVP_CustomMountRenderLogic() {
    }

    private record MountKey(UUID vehicle, String partId) {
    }

    private record Prediction(int fired, long expiresAt) {
    }

    /** The pylon model for a mounted weapon, or null when no pylon display or model asset exists. */
    @Nullable
    public static VehicleBedrockModel mountModel(ResourceLocation weaponId) {
        if (weaponId == null) {
            return null;
        }
        // Built once per weapon id. A display or model added later shows only after
        // clearModelCache.
        return MODELS.computeIfAbsent(weaponId, id -> {
            RVP_PylonDisplay display = RVP_PylonDisplayCache.find(id);
            return display == null ? Optional.empty() : ClientAssetsManager.INSTANCE.getModel(display.model())
                    .map(pojo -> RVP_VehicleModelFactory.createWeaponModel(pojo, display.effects(), RVP_BedrockBackend.RVP));
        }).orElse(null);
    }

    /**
     * Missiles hidden per bundle of the mount, counting the rounds the server confirms and those
     * fired here that it has not confirmed yet.
     */
    public static int[] hiddenPerBundle(AbstractVehicle vehicle, RVP_CustomMountConfig mount, int confirmedFired, long nowMillis) {
        MountKey key = new MountKey(vehicle.m_20148_(), mount.partUnitId());
        Prediction prediction = PREDICTED.get(key);
        // Example: a prediction of 3 that expires at 10_500. With server count 2 at time 10_200,
        // hiddenPerBundle uses 3. Once the server count reaches 3, or the time reaches 10_500, the
        // prediction is dropped and the server count is used.
        if (prediction != null && (prediction.fired() <= confirmedFired || prediction.expiresAt() <= nowMillis)) {
            // Removes the entry only if it is still this prediction, so a newer shot merged in the
            // meantime survives.
            PREDICTED.remove(key, prediction);
            prediction = null;
        }
        // With no live prediction, the server's count alone decides what is hidden.
        return mount.hiddenPerBundle(prediction == null ? confirmedFired : prediction.fired());
    }

    /** Counts a shot fired here from the mount on the given part, on top of what is already shown. */
    static void predictShot(AbstractVehicle vehicle, String partId, int confirmedFired, long nowMillis) {
        // A new key gets confirmedFired + 1 and expires PREDICTION_MILLIS from now. A pending key
        // gets max(old, confirmedFired) + 1 and a fresh expiry. With the 0 that onFire passes, two
        // quick shots give 1 and then 2.
        PREDICTED.merge(new MountKey(vehicle.m_20148_(), partId), new Prediction(confirmedFired + 1, nowMillis + PREDICTION_MILLIS),
                (old, next) -> new Prediction(Math.max(old.fired(), confirmedFired) + 1, next.expiresAt()));
    }

    @SubscribeEvent
    public static void onFire(VehicleFireEvent.Post event) {
        // Server-side events leave weapon null and return below, so only shots fired on this
        // client are predicted.
        AbstractVehicleWeapon<?> weapon = event.isClientSide() ? RVP_WeaponResolveHelper.unwrap(event.getWeapon()) : null;
        if (weapon == null || weapon.getWeaponUnit() == null || event.getVehicle() == null) {
            return;
        }
        String partId = weapon.getWeaponUnit().getId();
        // Predicts only when one of the vehicle's mount configs names the firing weapon's part.
        for (RVP_CustomMountConfig mount : RVP_CustomMountConfigCache.get(event.getVehicle().getVehicleId())) {
            if (mount.partUnitId().equals(partId)) {
                predictShot(event.getVehicle(), partId, 0, System.currentTimeMillis());
            }
        }
    }

    /**
     * The next mountModel call for each weapon rebuilds its model.
     */
    public static void clearModelCache() {
        MODELS.clear();
    }

    public static void clearPredictedAmmo() {
        PREDICTED.clear();
    }
}
