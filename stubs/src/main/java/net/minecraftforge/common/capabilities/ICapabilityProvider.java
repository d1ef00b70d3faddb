// Stand-in for Forge's ICapabilityProvider (host): an object that may expose capabilities (none by default).
package net.minecraftforge.common.capabilities;

import net.minecraftforge.common.util.LazyOptional;

public interface ICapabilityProvider {
    /**
     * Always empty here; in Forge this form passes a null side on to getCapability(cap, side),
     * which providers implement.
     */
    default <T> LazyOptional<T> getCapability(Capability<T> cap) {
        return LazyOptional.empty();
    }
}
