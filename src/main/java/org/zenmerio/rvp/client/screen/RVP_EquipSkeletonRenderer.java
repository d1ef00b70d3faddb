/*
 * Draws a vehicle into a screen rectangle by calling VehicleStatusOverlay's private
 * renderVehicleHeading through reflection. The method is looked up once when the class loads. Each
 * call is wrapped in a RVP_DamagedPartWireframeHelper.displaying scope for the given preview
 * bones, and the scope is closed afterwards.
 */
package org.zenmerio.rvp.client.screen;

import com.mojang.logging.LogUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Set;

import net.minecraft.client.gui.GuiGraphics;

import org.zenmerio.rvp.client.util.RVP_DamagedPartWireframeHelper;
import org.zenmerio.vehicle.client.gui.VehicleStatusOverlay;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;

public final class RVP_EquipSkeletonRenderer {
    /**
     * Null when the lookup failed, which makes every render call return without drawing.
     */
    private static final Method HEADING = findHeading();
    private static boolean warned;

    private RVP_EquipSkeletonRenderer() {}

    private static Method findHeading() {
        try {
            Method method = VehicleStatusOverlay.class.getDeclaredMethod("renderVehicleHeading",
                    GuiGraphics.class, float.class, AbstractVehicle.class, float.class, float.class,
                    float.class, float.class, float.class);
            method.setAccessible(true);
            return method;
        } catch (ReflectiveOperationException error) {
            LogUtils.getLogger().warn("[RVP] 无法复用本体状态俯视图入口", error);
            return null;
        }
    }

    public static void render(GuiGraphics graphics, AbstractVehicle vehicle, int x0, int y0,
            int x1, int y1, float partialTick) {
        // Same as the full overload with no preview bones.
        render(graphics, vehicle, x0, y0, x1, y1, partialTick, Set.of());
    }

    public static void render(GuiGraphics graphics, AbstractVehicle vehicle, int x0, int y0,
            int x1, int y1, float partialTick, Set<String> previewBones) {
        // A 6-pixel margin on each side needs more than 12 pixels per axis; a width of 100 draws
        // 88 wide starting at x0 + 6.
        if (HEADING == null || x1 - x0 <= 12 || y1 - y0 <= 12) return;
        try (RVP_DamagedPartWireframeHelper.Scope ignored =
                     RVP_DamagedPartWireframeHelper.displaying(vehicle, previewBones)) {
            HEADING.invoke(null, graphics, partialTick, vehicle, x0 + 6f, y0 + 6f,
                    x1 - x0 - 12f, y1 - y0 - 12f, 1f);
        } catch (IllegalAccessException | InvocationTargetException error) {
            // Only the first invocation failure is logged; later failures are silent.
            if (!warned) LogUtils.getLogger().warn("[RVP] 状态面板俯视图绘制失败", error);
            warned = true;
        }
    }
}
