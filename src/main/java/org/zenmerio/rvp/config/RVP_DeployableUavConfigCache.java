/*
 * Maps parent vehicle ids to enabled UAV configs as a fallback. get prefers the catalog's default
 * option and reads this cache only when the catalog has no default option for that parent.
 */
package org.zenmerio.rvp.config;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;

public final class RVP_DeployableUavConfigCache
{
	private static final Map<ResourceLocation, RVP_DeployableUavConfig> CACHE = new ConcurrentHashMap<>();

	private RVP_DeployableUavConfigCache()
	{
	}

	public static void clear()
	{
		CACHE.clear();
	}

	public static void put(ResourceLocation parentVehicleId, RVP_DeployableUavConfig config)
	{
		// Null or disabled configs are never stored, so get returns DISABLED for such parents
		// unless the catalog has a default option.
		if (parentVehicleId == null || config == null || !config.enabled())
			return;
		CACHE.put(parentVehicleId, config);
	}

	public static RVP_DeployableUavConfig get(ResourceLocation parentVehicleId)
	{
		if (parentVehicleId == null)
			return RVP_DeployableUavConfig.DISABLED;
		RVP_DeployableUavCatalog.Option defaultOption = RVP_DeployableUavCatalog.getDefaultOption(parentVehicleId);
		return defaultOption == null
				? CACHE.getOrDefault(parentVehicleId, RVP_DeployableUavConfig.DISABLED)
				: defaultOption.effectiveConfig();
	}

	public static List<RVP_DeployableUavCatalog.Option> getOptions(ResourceLocation parentVehicleId)
	{
		return RVP_DeployableUavCatalog.getOptions(parentVehicleId);
	}

	public static RVP_DeployableUavConfig getDefaultEffective(ResourceLocation parentVehicleId)
	{
		RVP_DeployableUavCatalog.Option defaultOption = RVP_DeployableUavCatalog.getDefaultOption(parentVehicleId);
		// Unlike get, this ignores the cache and returns DISABLED whenever the catalog has no
		// default option.
		return defaultOption == null ? RVP_DeployableUavConfig.DISABLED : defaultOption.effectiveConfig();
	}
}
