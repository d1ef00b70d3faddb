// Stand-in for the vehicle mod's SwitchableRunner (ywzj_vehicle): plays an animation toward one end as a part switches on or off.
package org.zenmerio.vehicle.client.render.animation.runner;

import com.github.mcmodderanchor.simplebedrockmodel.v1.common.animation.BedrockAnimation;

import org.zenmerio.vehicle.vehicle.part.SwitchableUnit;

public class SwitchableRunner {
    protected final SwitchableUnit<?> unit;
    protected final BedrockAnimation animation;
    protected final boolean invert;

    public SwitchableRunner(SwitchableUnit<?> unit, BedrockAnimation animation, boolean invert) {
        this.unit = unit;
        this.animation = animation;
        this.invert = invert;
    }
}
