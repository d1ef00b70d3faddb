/*
 * Implements the visual event publisher by wrapping the event in an S2CVisualEffectEvent. Forge's
 * NEAR distributor then picks the recipients: players in the level's dimension within maxDistance
 * of the event position.
 */
package org.zenmerio.rvp.server.visual;

import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.network.PacketDistributor;

import org.zenmerio.rvp.network.RVP_Network;
import org.zenmerio.rvp.network.S2CVisualEffectEvent;
import org.zenmerio.rvp.weapon.visual.api.RVP_VisualEffectEvent;
import org.zenmerio.rvp.weapon.visual.api.RVP_VisualEventPublisher;

/**
 * Sends a visual event to every player in its level within its maxDistance of its position.
 */
public class RVP_NetworkVisualEventPublisher implements RVP_VisualEventPublisher {
    @Override
    public void publish(ServerLevel level, RVP_VisualEffectEvent event) {
        // The event's maxDistance is used as the radius exactly as given; no clamp is applied
        // here.
        RVP_Network.CHANNEL.send(PacketDistributor.NEAR.with(() -> new PacketDistributor.TargetPoint(
                event.position().f_82479_, event.position().f_82480_, event.position().f_82481_,
                event.maxDistance(), level.m_46472_())), new S2CVisualEffectEvent(event));
    }
}
