/*
 * Declares the mod's key mappings as static constants built by one helper and lists them in ALL.
 * Each one is registered with the client when the key mapping event fires on the mod bus. Handlers
 * elsewhere read the constants, and all() gives the same set in a fixed order.
 */
package org.zenmerio.rvp.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.lwjgl.glfw.GLFW;

/**
 * The mod's key mappings, registered with the client at setup. What each one does is in
 * client.handler (RVP_KeyInputHandler, RVP_ScreenKeyHandler, RVP_UavKeyHandler), RVP_ClientHmdState
 * for the HMD and, for the optical missile view and the HITL exit tap, RVP_ClientOpticalState.
 */
@Mod.EventBusSubscriber(modid = "ywzj_rvp", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class RVP_Keys {
    /**
     * The translation key of the group these mappings share in the controls screen.
     */
    public static final String CATEGORY = "key.categories.ywzj_rvp";

    /**
     * Defaults are GLFW key codes. Players can rebind them, so callers should read the mapping
     * rather than test the key.
     */
    public static final KeyMapping OPEN_TUNING = key("open_tuning", GLFW.GLFW_KEY_F8);
    public static final KeyMapping OPEN_EQUIP_PANEL = key("open_equip_panel", GLFW.GLFW_KEY_J);
    public static final KeyMapping OPEN_GPS_PANEL = key("open_gps_panel", GLFW.GLFW_KEY_M);
    public static final KeyMapping DEPLOY_DEPLOYABLE_UAV = key("deploy_deployable_uav", GLFW.GLFW_KEY_U);
    public static final KeyMapping SWITCH_DEPLOYABLE_UAV = key("switch_deployable_uav", GLFW.GLFW_KEY_Y);
    public static final KeyMapping FIRE_CONTROL_STABILIZER = key("fire_control_stabilizer", GLFW.GLFW_KEY_B);
    public static final KeyMapping HMD_TOGGLE = key("hmd_toggle", GLFW.GLFW_KEY_H);
    public static final KeyMapping TOGGLE_UAV_LOITER = key("toggle_uav_loiter", GLFW.GLFW_KEY_L);
    public static final KeyMapping HITL_REDESIGNATE = key("hitl_redesignate", GLFW.GLFW_KEY_G);
    public static final KeyMapping HITL_EXIT = key("hitl_exit", GLFW.GLFW_KEY_X);
    public static final KeyMapping OPTICAL_MISSILE_VIEW = key("optical_missile_view", GLFW.GLFW_KEY_V);
    public static final KeyMapping USE_MAINTENANCE = key("use_maintenance", GLFW.GLFW_KEY_K);

    /**
     * Must list every constant above, because a mapping left out is not registered by this class.
     * ALL comes after the constants, so none of its slots is null when it is built.
     */
    private static final KeyMapping[] ALL = {
            OPEN_TUNING, OPEN_EQUIP_PANEL, OPEN_GPS_PANEL, DEPLOY_DEPLOYABLE_UAV, SWITCH_DEPLOYABLE_UAV,
            FIRE_CONTROL_STABILIZER, HMD_TOGGLE, TOGGLE_UAV_LOITER, HITL_REDESIGNATE, HITL_EXIT,
            OPTICAL_MISSILE_VIEW, USE_MAINTENANCE
    };

    private RVP_Keys() {
    }

    private static KeyMapping key(String name, int keyCode) {
        // For example, key("hitl_exit", GLFW_KEY_X) gives the name key.ywzj_rvp.hitl_exit with X
        // as the default. KEYSYM marks the code as a keyboard key rather than a scan code or mouse
        // button.
        return new KeyMapping("key.ywzj_rvp." + name, InputConstants.Type.KEYSYM, keyCode, CATEGORY);
    }

    /** Every mapping of the mod, in registration order. */
    public static List<KeyMapping> all() {
        // List.of copies the array into an immutable list, so callers can't change ALL.
        return List.of(ALL);
    }

    @SubscribeEvent
    public static void register(RegisterKeyMappingsEvent event) {
        for (KeyMapping key : ALL) event.register(key);
    }
}
