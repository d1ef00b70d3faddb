/*
 * Holds one static selected fixed-wing aircraft that every caller on the client shares. toggle
 * selects or deselects the player's current aircraft. activeAircraft re-checks the selection on
 * every call, including that RVP_ClientHitlState is not active, and returns null otherwise.
 * updateVehicle is given the current vehicle, so that switching vehicles, destruction or loss of
 * active EODAS drops the selection through reset.
 */
package org.zenmerio.rvp.client.state;

import org.jetbrains.annotations.Nullable;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;
import org.zenmerio.vehicle.entity.vehicle.FixedWingVehicle;
import org.zenmerio.vehicle.vehicle.LocalVehiclePlayer;

public final class RVP_EodasState
{
	private static FixedWingVehicle selected;

	private RVP_EodasState()
	{
	}

	public static boolean isCockpitMode(final LocalVehiclePlayer player)
	{
		return player != null
				&& player.viewType == LocalVehiclePlayer.ViewType.OPERATOR
				&& player.vehicle instanceof final FixedWingVehicle aircraft
				&& RVP_ClientInfraredSearch.hasEodas(aircraft);
	}

	public static void toggle(final LocalVehiclePlayer player)
	{
		// Toggling needs active EODAS, which is stricter than the hasEodas check in isCockpitMode;
		// toggling again on the same aircraft clears the selection.
		if (isCockpitMode(player) && RVP_ClientInfraredSearch.hasActiveEodas(player.vehicle) && !RVP_ClientFcsState.isDestroyed(player.vehicle))
		{
			selected = selected == player.vehicle ? null : (FixedWingVehicle) player.vehicle;
		}
	}

	@Nullable
	public static FixedWingVehicle activeAircraft()
	{
		final LocalVehiclePlayer player = LocalVehiclePlayer.instance;
		return selected != null && player != null && selected == player.vehicle && isCockpitMode(player)
				&& !RVP_ClientFcsState.isDestroyed(selected)
				&& RVP_ClientInfraredSearch.hasActiveEodas(selected)
				&& !RVP_ClientHitlState.isActive() ? selected : null;
	}

	public static void updateVehicle(@Nullable final AbstractVehicle vehicle)
	{
		// A null vehicle differs from any non-null selection, so leaving the vehicle resets before
		// the destroyed check runs.
		if (selected != null && (selected != vehicle
				|| RVP_ClientFcsState.isDestroyed(vehicle)
				|| !RVP_ClientInfraredSearch.hasActiveEodas(selected)))
		{
			reset();
		}
	}

	public static void reset()
	{
		selected = null;
	}
}
