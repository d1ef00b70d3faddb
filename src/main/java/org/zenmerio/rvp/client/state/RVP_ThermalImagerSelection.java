/*
 * Cycles a weapon unit's thermal imager types on top of the native thermal-imaging toggle, for the
 * unit the local player is scoped through. The shared static state is a weak reference to the
 * bound unit and an index into that unit's type list, and bind resets the index whenever the unit
 * changes. The key and mouse handlers call afterNativeToggle, which either advances the index and
 * forces imaging back on or resets the index to 0. selected then reads the type at the current
 * index.
 */
package org.zenmerio.rvp.client.state;

import java.lang.ref.WeakReference;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.lwjgl.glfw.GLFW;
import org.zenmerio.rvp.config.RVP_ThermalImagerType;
import org.zenmerio.rvp.ext.WeaponUnitDataExt;
import org.zenmerio.vehicle.all.AllKeys;
import org.zenmerio.vehicle.vehicle.LocalVehiclePlayer;
import org.zenmerio.vehicle.vehicle.part.WeaponUnit;

@Mod.EventBusSubscriber(value = Dist.CLIENT, modid = "ywzj_rvp")
public final class RVP_ThermalImagerSelection {
	/**
	 * Held weakly so this selection does not keep a replaced unit reachable. A cleared reference
	 * compares unequal to any live unit, so the index resets.
	 */
	private static WeakReference<WeaponUnit> station = new WeakReference<>(null);
	private static int index;

	private RVP_ThermalImagerSelection() {
	}

	public static void bind(WeaponUnit unit) {
		if (station.get() != unit) {
			station = new WeakReference<>(unit);
			index = 0;
		}
	}

	public static RVP_ThermalImagerType selected(WeaponUnit unit) {
		bind(unit);
		if (unit == null || !(unit.getData() instanceof WeaponUnitDataExt ext))
			return RVP_ThermalImagerType.WHITE_HOT;
		List<RVP_ThermalImagerType> list = ext.ywzj_rvp$getThermalImagerTypes();
		// A stale index falls back to the first type: index 2 on a list that shrank to two types
		// fails 2 < 2 and reads position 0.
		return list.get(index < list.size() ? index : 0);
	}

	/**
	 * LOWEST priority runs this after subscribers of higher priority on the same event, and
	 * afterNativeToggle reads lvp.thermalImaging as the toggle left it.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onKey(InputEvent.Key event) {
		if (event.getAction() == GLFW.GLFW_PRESS && AllKeys.TOGGLE_THERMAL_IMAGING.m_90832_(event.getKey(), event.getScanCode()))
			afterNativeToggle();
	}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onMouse(InputEvent.MouseButton.Pre event) {
		if (event.getAction() == GLFW.GLFW_PRESS && AllKeys.TOGGLE_THERMAL_IMAGING.m_90830_(event.getButton()))
			afterNativeToggle();
	}

	private static void afterNativeToggle() {
		Minecraft mc = Minecraft.m_91087_();
		LocalVehiclePlayer lvp = LocalVehiclePlayer.instance;
		if (mc.f_91080_ != null || mc.f_91074_ == null || mc.f_91074_.m_5833_() || mc.f_91072_ == null
			|| lvp == null || !lvp.onVehicle()
			|| lvp.viewType != LocalVehiclePlayer.ViewType.SCOPE
			|| RVP_ClientHitlState.isActive())
			return;
		WeaponUnit unit = lvp.getWeaponUnit();
		if (unit == null || !unit.withThermalImager()
			|| !(unit.getData() instanceof WeaponUnitDataExt ext)
			|| RVP_ClientFcsState.isDestroyed(unit))
			return;
		bind(unit);
		// Trace with three types, starting at index 0 with imaging on. If a press leaves imaging
		// off, the index becomes 1 and imaging is forced on; the next such press gives 2. The
		// third fails 3 < 3, so the index returns to 0 and imaging stays off.
		if (!lvp.thermalImaging
			&& index + 1 < ext.ywzj_rvp$getThermalImagerTypes().size()) {
			// The native toggle just switched imaging off: advance to the next type and keep it on.
			index++;
			lvp.thermalImaging = true;
		} else {
			index = 0;
		}
	}
}
