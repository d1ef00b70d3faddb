/*
 * Stores, per parent vehicle id, a list of deployable UAV options and a default option id, and
 * rebuilds this whole table on each replace call. The selected option for one parent vehicle comes
 * from saved per-vehicle state and is checked against the catalog. It falls back to the catalog
 * default when the saved id matches no option. With no option resolved the effective config is
 * DISABLED. Off a ServerLevel, the selection is "" and the config is DISABLED.
 */
package org.zenmerio.rvp.config;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.zenmerio.rvp.uav.RVP_DeployableUavStateSavedData;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;

public final class RVP_DeployableUavCatalog
{
	public record Option(
			String id,
			String name,
			ResourceLocation vehicleId,
			String role,
			Vec3 spawnOffset,
			String spawnYawMode,
			float initialSpeed,
			RVP_DeployableUavConfig effectiveConfig)
	{
	}

	private record Entry(List<Option> options, String defaultOptionId)
	{
	}

	private static final Map<ResourceLocation, Entry> CATALOG = new ConcurrentHashMap<>();

	private RVP_DeployableUavCatalog()
	{
	}

	public static void replace(Map<ResourceLocation, List<Option>> optionsByParent, Map<ResourceLocation, String> defaultsByParent)
	{
		// Parents absent from the new map lose their old entries.
		CATALOG.clear();
		optionsByParent.forEach((parentId, options) ->
		{
			if (parentId == null || options == null || options.isEmpty())
				return;
			// An option is kept only with a non-blank id, a vehicleId and an effectiveConfig.
			List<Option> safeOptions = options.stream()
					.filter(option -> option != null && option.id() != null && !option.id().isBlank() && option.vehicleId() != null && option.effectiveConfig() != null)
					.toList();
			// A parent whose options all fail the filter gets no entry at all.
			if (safeOptions.isEmpty())
				return;
			String requested = defaultsByParent.get(parentId);
			// With option ids a and b, a requested default of b is kept, while a requested x or a
			// null request gives a.
			String defaultId = safeOptions.stream().anyMatch(option -> option.id().equals(requested)) ? requested : safeOptions.get(0).id();
			CATALOG.put(parentId, new Entry(safeOptions, defaultId));
		});
	}

	public static void clear()
	{
		CATALOG.clear();
	}

	public static List<Option> getOptions(@Nullable ResourceLocation parentVehicleId)
	{
		Entry entry = parentVehicleId == null ? null : CATALOG.get(parentVehicleId);
		// Unknown or null parents yield an empty list rather than null.
		return entry == null ? List.of() : entry.options();
	}

	public static String getDefaultOptionId(@Nullable ResourceLocation parentVehicleId)
	{
		Entry entry = parentVehicleId == null ? null : CATALOG.get(parentVehicleId);
		// Because kept option ids are never blank, the empty string matches no option, so
		// getDefaultOption returns null for an unknown parent.
		return entry == null ? "" : entry.defaultOptionId();
	}

	@Nullable
	public static Option getDefaultOption(@Nullable ResourceLocation parentVehicleId)
	{
		String defaultId = getDefaultOptionId(parentVehicleId);
		return getOption(parentVehicleId, defaultId);
	}

	@Nullable
	public static Option getOption(@Nullable ResourceLocation parentVehicleId, @Nullable String optionId)
	{
		if (optionId == null)
			return null;
		// If two options share an id, the first one in list order is returned.
		return getOptions(parentVehicleId).stream().filter(option -> option.id().equals(optionId)).findFirst().orElse(null);
	}

	@Nullable
	public static Option getSelectedOption(ServerLevel level, AbstractVehicle parent)
	{
		String selected = getSelectedOptionId(level, parent.m_20148_(), parent.getVehicleId());
		return getOption(parent.getVehicleId(), selected);
	}

	public static RVP_DeployableUavConfig getEffectiveConfig(ServerLevel level, AbstractVehicle parent)
	{
		Option selected = getSelectedOption(level, parent);
		return selected == null ? RVP_DeployableUavConfig.DISABLED : selected.effectiveConfig();
	}

	public static RVP_DeployableUavConfig getEffectiveConfig(AbstractVehicle parent)
	{
		// A vehicle whose level is not a ServerLevel, such as one on a client, gets DISABLED.
		return parent.m_9236_() instanceof ServerLevel level ? getEffectiveConfig(level, parent) : RVP_DeployableUavConfig.DISABLED;
	}

	public static String getSelectedOptionId(AbstractVehicle parent)
	{
		return parent.m_9236_() instanceof ServerLevel level
				? getSelectedOptionId(level, parent.m_20148_(), parent.getVehicleId())
				: "";
	}

	public static String getSelectedOptionId(ServerLevel level, UUID parentUuid, ResourceLocation parentVehicleId)
	{
		String defaultId = getDefaultOptionId(parentVehicleId);
		String selected = RVP_DeployableUavStateSavedData.getSelectedOptionId(level, parentUuid, parentVehicleId, defaultId);
		// A saved id that matches no current option falls back to the default. For example, saved
		// old after old was removed from the catalog returns the default id.
		return getOption(parentVehicleId, selected) == null ? defaultId : selected;
	}
}
