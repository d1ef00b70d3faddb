/*
 * Contract for one guidance mode: it names its guidance type and turns a runtime context into a
 * guidance intent.
 */
package org.zenmerio.rvp.guidance;

public interface RVP_RuntimeGuidanceSource {
    RVP_EnumGuidanceType type();

    RVP_GuidanceIntent evaluate(RVP_GuidanceRuntimeContext context);
}
