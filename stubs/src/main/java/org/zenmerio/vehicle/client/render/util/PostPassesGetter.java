// Stand-in for the vehicle mod's PostPassesGetter (ywzj_vehicle): access to a post chain's passes.
package org.zenmerio.vehicle.client.render.util;

import java.util.List;

import net.minecraft.client.renderer.PostPass;

public interface PostPassesGetter {
    List<PostPass> getPasses();
}
