// Stand-in for the vehicle mod's AllTabs (ywzj_vehicle): the creative tab register other mods add tabs to.
package org.zenmerio.vehicle.all;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraftforge.registries.DeferredRegister;

public class AllTabs {
    public static final DeferredRegister<CreativeModeTab> TABS = DeferredRegister.create(new ResourceLocation("creative_mode_tab"), "ywzj_vehicle");
}
