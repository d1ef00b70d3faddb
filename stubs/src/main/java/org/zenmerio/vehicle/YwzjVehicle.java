// Stand-in for the vehicle mod's main class YwzjVehicle (ywzj_vehicle): mod id, logger and id helper.
package org.zenmerio.vehicle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import net.minecraft.resources.ResourceLocation;

public class YwzjVehicle {
    private static final String MOD_ID = "ywzj_vehicle";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    public static ResourceLocation modLocation(String path) {
        return new ResourceLocation(MOD_ID, path);
    }
}
