// Stand-in for Forge's ClientPlayerNetworkEvent (host): told when the client player logs in or out.
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.Event;

public class ClientPlayerNetworkEvent extends Event {
    /**
     * Carries no player, controller or connection, unlike Forge's LoggingOut.
     */
    public static class LoggingOut extends ClientPlayerNetworkEvent {
    }
}
