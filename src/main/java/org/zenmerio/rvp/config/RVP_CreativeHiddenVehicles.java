/*
 * Keeps the set of vehicle ids hidden from the creative inventory. Every change replaces the
 * volatile field with a new immutable set.
 */
package org.zenmerio.rvp.config;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

/**
 * 创造物品栏中需要隐藏的载具 id 集合。
 */
public final class RVP_CreativeHiddenVehicles
{
	private static volatile Set<ResourceLocation> HIDDEN = Set.of();

	private RVP_CreativeHiddenVehicles()
	{
	}

	public static void clear()
	{
		HIDDEN = Set.of();
	}

	public static void add(ResourceLocation registerId)
	{
		if (registerId == null)
		{
			return;
		}
		// Copying, adding and re-freezing lets readers see either the old set or the new one,
		// never a half-built one.
		var s = new HashSet<>(HIDDEN);
		s.add(registerId);
		HIDDEN = Set.copyOf(s);
	}

	public static boolean isHidden(ResourceLocation registerId)
	{
		return registerId != null && HIDDEN.contains(registerId);
	}

	public static boolean isEmpty()
	{
		return HIDDEN.isEmpty();
	}
}
