/*
 * Reports the client's chunk distance and its remote-vehicles-beyond-view-distance setting to the
 * server, and answers horizontal distance checks that decide which vehicles stay visible. onTick
 * sends a C2SRemoteViewDistance only when the connection, the chunk count or the setting changes,
 * tracking all three in static fields. allowsNativeVehicle and allowsVehiclePosition measure
 * squared horizontal distance from the player, or from the camera during HITL guidance, and defer
 * to the current view policy. Logout and client level unload clear the handover state of both
 * remote renderers.
 */
package org.zenmerio.rvp.client.state.remotevisibility;

import java.util.function.DoubleSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.zenmerio.rvp.client.render.remotevisibility.RVP_RemoteAmmoVisualRenderer;
import org.zenmerio.rvp.client.render.remotevisibility.RVP_RemoteVehicleVisualRenderer;
import org.zenmerio.rvp.client.state.RVP_ClientHitlState;
import org.zenmerio.rvp.config.RVP_ClientConfig;
import org.zenmerio.rvp.network.RVP_Network;
import org.zenmerio.rvp.network.remotevisibility.C2SRemoteViewDistance;
import org.zenmerio.rvp.util.RVP_RemoteVehicleViewPolicy;

@Mod.EventBusSubscriber(modid = "ywzj_rvp", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class RVP_ClientRemoteViewDistance {
	/**
	 * The connection last reported to. It is compared by identity, so a new connection triggers a
	 * resend even when the values are unchanged.
	 */
	private static ClientPacketListener connection;
	/**
	 * -1 marks that nothing has been sent; onLogout restores it along with a null connection.
	 */
	private static int lastSentChunks = -1;
	private static boolean lastSentAllowBeyond;

	private RVP_ClientRemoteViewDistance() {
	}

	@SubscribeEvent
	public static void onTick(TickEvent.ClientTickEvent event) {
		// Runs once per tick, in the END phase only.
		if (event.phase != TickEvent.Phase.END) return;
		Minecraft minecraft = Minecraft.m_91087_();
		ClientPacketListener current = minecraft.m_91403_();
		if (current == null || minecraft.f_91074_ == null || minecraft.f_91073_ == null) return;

		// The read value goes through Mth.m_14045_ with bounds 2 and 32, the same bounds
		// isBeyondClientRange applies.
		int chunks = Mth.m_14045_((Integer) minecraft.f_91066_.m_231984_().m_231551_(), 2, 32);
		boolean allowBeyond = RVP_ClientConfig.allowsRemoteVehiclesBeyondViewDistance();
		if (current != connection || chunks != lastSentChunks || allowBeyond != lastSentAllowBeyond) {
			RVP_Network.CHANNEL.sendToServer(new C2SRemoteViewDistance(chunks, allowBeyond));
			connection = current;
			lastSentChunks = chunks;
			lastSentAllowBeyond = allowBeyond;
		}
	}

	public static boolean isBeyondClientRange(Vec3 targetPosition) {
		Minecraft minecraft = Minecraft.m_91087_();
		if (minecraft.f_91074_ == null) return false;
		Vec3 observer = minecraft.f_91074_.m_20182_();
		double dx = targetPosition.f_82479_ - observer.f_82479_;
		double dz = targetPosition.f_82481_ - observer.f_82481_;
		return isBeyondClientRange(dx * dx + dz * dz, (Integer) minecraft.f_91066_.m_231984_().m_231551_());
	}

	static boolean isBeyondClientRange(double horizontalDistanceSquared, int chunks) {
		// Only X and Z count. If Mth.m_14045_ yields 8, the range is 128 blocks, so dx = dz = 100
		// gives 20000 > 16384 and is beyond. NaN or infinite input never counts as beyond.
		double range = Mth.m_14045_(chunks, 2, 32) * 16.0;
		return Double.isFinite(horizontalDistanceSquared) && horizontalDistanceSquared > range * range;
	}

	/** The local vehicle always stays native; others only while in range, allowed and inside the native projection. */
	public static boolean keepsNativeSource(boolean localVehicle, boolean beyondClientRange,
		boolean nativeAllowed, boolean outsideNativeProjection) {
		// && binds tighter than ||. A non-local vehicle that is in range and allowed but outside
		// the projection gives false, while the local vehicle gives true whatever the other flags
		// are.
		return localVehicle || !beyondClientRange && nativeAllowed && !outsideNativeProjection;
	}

	public static boolean allowsVehiclePosition(Vec3 targetPosition, DoubleSupplier heightAboveGround) {
		Minecraft minecraft = Minecraft.m_91087_();
		// Without a player, every position is allowed.
		if (minecraft.f_91074_ == null) return true;
		Vec3 observer = minecraft.f_91074_.m_20182_();
		// While HITL guides a missile in first person, measure from the camera instead of the player.
		if (RVP_ClientHitlState.isActive() && minecraft.f_91066_.m_92176_().m_90612_()
				&& RVP_ClientHitlState.resolveActiveMissile(minecraft) != null)
			observer = minecraft.f_91063_.m_109153_().m_90583_();
		double dx = targetPosition.f_82479_ - observer.f_82479_;
		double dz = targetPosition.f_82481_ - observer.f_82481_;
		// Passes the chunk value as read, without the 2..32 bounds used in onTick. The height
		// supplier runs only if the policy calls it.
		return RVP_ClientRemoteVehicleVisualState.renderPolicy().viewPolicy().allowsDistance(
			dx * dx + dz * dz, (Integer) minecraft.f_91066_.m_231984_().m_231551_(),
			RVP_ClientConfig.allowsRemoteVehiclesBeyondViewDistance(), heightAboveGround);
	}

	/** Only entities tracked in the client level and not ridden by the local player are filtered by position. */
	public static boolean allowsNativeVehicle(Entity entity) {
		Minecraft minecraft = Minecraft.m_91087_();
		// Entities from another level, entities the client level does not return for their
		// m_19879_ value, and the local vehicle all pass without a position check.
		if (minecraft.f_91073_ == null || entity.m_9236_() != minecraft.f_91073_
				|| minecraft.f_91073_.m_6815_(entity.m_19879_()) != entity || isLocalVehicle(entity))
			return true;
		return allowsVehiclePosition(entity.m_20182_(),
			() -> RVP_RemoteVehicleViewPolicy.heightAboveGround(entity));
	}

	public static boolean isLocalVehicle(Entity entity) {
		Minecraft minecraft = Minecraft.m_91087_();
		return minecraft.f_91074_ != null && minecraft.f_91074_.m_20201_() == entity;
	}

	@SubscribeEvent
	public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
		// With connection null, the next tick on any connection resends, so lastSentAllowBeyond
		// needs no reset.
		connection = null;
		lastSentChunks = -1;
		RVP_RemoteVehicleVisualRenderer.clearHandover();
		RVP_RemoteAmmoVisualRenderer.clearHandover();
	}

	@SubscribeEvent
	public static void onLevelUnload(LevelEvent.Unload event) {
		// Only levels for which m_5776_ is true clear the handover state.
		if (event.getLevel().m_5776_()) {
			RVP_RemoteVehicleVisualRenderer.clearHandover();
			RVP_RemoteAmmoVisualRenderer.clearHandover();
		}
	}
}
