/*
 * Makes a distance decision for the vehicle held by RVP_CockpitPassengerRenderContext.
 * isBoneIndexHidden answers true for any existing bone index when that vehicle is farther than
 * CUTOUT_DISTANCE from the camera. The check itself does not look at the bone's material. The
 * answer is cached per entity id together with the partial tick and camera position it was made
 * for, so the distance is worked out once per frame rather than once per bone.
 */
package org.zenmerio.rvp.client.render;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.github.mcmodderanchor.simplebedrockmodel.v2.common.model.runtime.BakedModelInstance;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

/**
 * Far from the camera, a vehicle's see-through bones (glass, canopies) are drawn cut out rather
 * than blended: sorting them gains nothing at that size. The decision is made per vehicle once a
 * frame, for the vehicle in the cockpit render context.
 */
public final class RVP_DistanceBoneHider {
    /** Blocks from the camera beyond which see-through bones are cut out. */
    static final double CUTOUT_DISTANCE = 64.0D;
    /** Per vehicle id: the frame time the decision was made at, and the decision. */
    private static final Map<Integer, Decision> DECISIONS = new ConcurrentHashMap<>();

    private record Decision(float partialTick, Vec3 camera, boolean far) {
    }

    private RVP_DistanceBoneHider() {
    }

    /** True when the bone exists and the vehicle being drawn is beyond the cut-out distance. */
    public static boolean isBoneIndexHidden(BakedModelInstance instance, int boneIndex) {
        RVP_CockpitPassengerRenderContext.Context context = RVP_CockpitPassengerRenderContext.current();
        if (context == null || instance == null || boneIndex < 0 || instance.getBone(boneIndex) == null) {
            return false;
        }
        Vec3 camera = Minecraft.m_91087_().f_91063_.m_109153_().m_90583_();
        Decision decision = DECISIONS.get(context.vehicle().m_19879_());
        // A cached decision is reused only when both the partial tick and the camera position
        // match exactly; a new frame normally changes one of them.
        if (decision == null || decision.partialTick() != context.partialTick() || !decision.camera().equals(camera)) {
            decision = new Decision(context.partialTick(), camera,
                    context.vehicle().m_20318_(context.partialTick()).m_82554_(camera) > CUTOUT_DISTANCE);
            DECISIONS.put(context.vehicle().m_19879_(), decision);
        }
        return decision.far();
    }

    public static void clearCache() {
        DECISIONS.clear();
    }
}
