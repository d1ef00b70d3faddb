/*
 * Acts as a single guidance source for any optical guidance type, given as the record component.
 * It hands evaluation to the missile's own optical tracker, and any non-missile projectile gets a
 * failed intent tagged with that type.
 */
package org.zenmerio.rvp.guidance.runtime;

import org.zenmerio.rvp.entity.projectile.RVP_MissileEntity;
import org.zenmerio.rvp.guidance.RVP_EnumGuidanceType;
import org.zenmerio.rvp.guidance.RVP_GuidanceIntent;
import org.zenmerio.rvp.guidance.RVP_GuidanceRuntimeContext;
import org.zenmerio.rvp.guidance.RVP_RuntimeGuidanceSource;

/**
 * 光学导引共享运行时导引源，委托给导弹的光学跟踪。
 */
public record RVP_RuntimeOpticalGuidanceSource(RVP_EnumGuidanceType type) implements RVP_RuntimeGuidanceSource {
    @Override
    public RVP_GuidanceIntent evaluate(RVP_GuidanceRuntimeContext context) {
        return context.projectile() instanceof RVP_MissileEntity missile
            ? missile.opticalTrack().evaluate(missile, context)
            : RVP_GuidanceIntent.failed(type);
    }
}
