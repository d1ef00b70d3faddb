/*
 * Maps each guidance type to the single runtime source that evaluates it. The table fills once in
 * the static initializer, and several types share one source class that branches on its own type.
 * Afterwards the table is only read, through get. Each source lands under the value its own type()
 * returns, not under its place in the list.
 */
package org.zenmerio.rvp.guidance;

import java.util.EnumMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;
import org.zenmerio.rvp.guidance.runtime.RVP_RuntimeAirGuidanceSource;
import org.zenmerio.rvp.guidance.runtime.RVP_RuntimeCommandGuidanceSource;
import org.zenmerio.rvp.guidance.runtime.RVP_RuntimeGpsGuidanceSource;
import org.zenmerio.rvp.guidance.runtime.RVP_RuntimeHitlTvGuidanceSource;
import org.zenmerio.rvp.guidance.runtime.RVP_RuntimeInertialGuidanceSource;
import org.zenmerio.rvp.guidance.runtime.RVP_RuntimeLaserHomingGuidanceSource;
import org.zenmerio.rvp.guidance.runtime.RVP_RuntimeLbrGuidanceSource;
import org.zenmerio.rvp.guidance.runtime.RVP_RuntimeOpticalGuidanceSource;
import org.zenmerio.rvp.guidance.runtime.RVP_RuntimeSeekerGuidanceSource;

/**
 * One runtime source per guidance type; every type has one.
 */
public final class RVP_RuntimeGuidanceSourceRegistry {
    /**
     * An EnumMap keeps one entry per constant, so registering a second source for a type would
     * replace the first.
     */
    private static final Map<RVP_EnumGuidanceType, RVP_RuntimeGuidanceSource> SOURCES = new EnumMap<>(RVP_EnumGuidanceType.class);

    static {
        // NONE has a source so that a config resolved with no type still finds one; that source
        // always fails and so never steers.
        register(new RVP_RuntimeInertialGuidanceSource(RVP_EnumGuidanceType.NONE));
        register(new RVP_RuntimeInertialGuidanceSource(RVP_EnumGuidanceType.IOG));
        register(new RVP_RuntimeCommandGuidanceSource(RVP_EnumGuidanceType.MCLOS));
        register(new RVP_RuntimeCommandGuidanceSource(RVP_EnumGuidanceType.SACLOS));
        register(new RVP_RuntimeCommandGuidanceSource(RVP_EnumGuidanceType.HITL_CLOS_TV));
        register(new RVP_RuntimeLaserHomingGuidanceSource(RVP_EnumGuidanceType.SALH));
        register(new RVP_RuntimeLaserHomingGuidanceSource(RVP_EnumGuidanceType.LH));
        // These sources take no type argument, so the key each lands under is whatever its type()
        // returns.
        register(new RVP_RuntimeLbrGuidanceSource());
        register(new RVP_RuntimeOpticalGuidanceSource(RVP_EnumGuidanceType.TV));
        register(new RVP_RuntimeOpticalGuidanceSource(RVP_EnumGuidanceType.ATV));
        register(new RVP_RuntimeHitlTvGuidanceSource());
        register(new RVP_RuntimeGpsGuidanceSource());
        register(new RVP_RuntimeSeekerGuidanceSource(RVP_EnumGuidanceType.IR));
        register(new RVP_RuntimeAirGuidanceSource());
        register(new RVP_RuntimeSeekerGuidanceSource(RVP_EnumGuidanceType.ARH));
        register(new RVP_RuntimeSeekerGuidanceSource(RVP_EnumGuidanceType.SARH));
        register(new RVP_RuntimeSeekerGuidanceSource(RVP_EnumGuidanceType.ARM));
    }

    private RVP_RuntimeGuidanceSourceRegistry() {
    }

    private static void register(RVP_RuntimeGuidanceSource source) {
        SOURCES.put(source.type(), source);
    }

    @Nullable
    public static RVP_RuntimeGuidanceSource get(RVP_EnumGuidanceType type) {
        // A null type returns null without touching the map; a type with no entry would also
        // return null.
        return type == null ? null : SOURCES.get(type);
    }
}
