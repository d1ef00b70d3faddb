/*
 * A static registry filled by bindModel when a model is built for a display, and read by the model
 * code through isRvpBackend, getNoCullBones and displayOf. A model that was never bound gets
 * false, an empty list or null. A synchronized wrapper shares the map across threads. clearCache
 * empties it, so bindings must be made again after that call.
 */
package org.zenmerio.rvp.client.resource.vehicle;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.zenmerio.vehicle.client.resource.vehicle.BaseDisplay;
import org.zenmerio.vehicle.client.resource.vehicle.VehicleBedrockModel;

/**
 * Which display a built model belongs to, and what that display asks of the model code: whether
 * the RVP backend draws it and which bones skip back-face culling.
 */
public final class RVP_DisplayBackendUtil {
    /** Weak keys, so a model dropped on reload is not kept here. */
    private static final Map<VehicleBedrockModel, BaseDisplay> DISPLAYS = Collections.synchronizedMap(new WeakHashMap<>());

    private RVP_DisplayBackendUtil() {
    }

    /** Records that the model was built for the display. */
    public static void bindModel(BaseDisplay display, VehicleBedrockModel model) {
        // A null display or model is ignored rather than stored. A later bind of the same model
        // replaces the earlier display, and this matters because the factory hands one model to
        // several displays.
        if (display != null && model != null) {
            DISPLAYS.put(model, display);
        }
    }

    /** RVP models, and models of displays that ask for the RVP backend. */
    public static boolean isRvpBackend(VehicleBedrockModel model) {
        // An RVP_VehicleBedrockModel counts as RVP even without a binding; any other model needs a
        // bound RVP_BaseDisplay whose backend is RVP.
        return model instanceof RVP_VehicleBedrockModel
                || DISPLAYS.get(model) instanceof RVP_BaseDisplay display && display.getBedrockBackend() == RVP_BedrockBackend.RVP;
    }

    /** The no-cull bones of the model's display; none when it has no RVP display. */
    public static List<String> getNoCullBones(VehicleBedrockModel model) {
        return DISPLAYS.get(model) instanceof RVP_BaseDisplay display ? display.getNoCullBones() : List.of();
    }

    /** The display the model was built for, or null. */
    public static BaseDisplay displayOf(VehicleBedrockModel model) {
        return model == null ? null : DISPLAYS.get(model);
    }

    public static void clearCache() {
        DISPLAYS.clear();
    }
}
