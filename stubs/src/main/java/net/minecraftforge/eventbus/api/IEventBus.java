// Stand-in for Forge's IEventBus (host).
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

public interface IEventBus {
    void register(Object target);

    <T extends Event> void addListener(EventPriority priority, boolean receiveCancelled, Class<T> eventType, Consumer<T> consumer);

    /** Posts the event to every listener of its type; true when it ends canceled. */
    boolean post(Event event);
}
