// Stand-in for Forge's event bus implementation (host): dispatches events by type, priority and cancel state.
package net.minecraftforge.eventbus;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class EventBus implements IEventBus {
    private record Listener(Object owner, Class<?> type, EventPriority priority, boolean receiveCanceled,
                            Consumer<Event> handler, long order) {
    }

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final String name;
    private long counter;

    public EventBus(String name) {
        this.name = name;
    }

    @Override
    public void register(Object target) {
        // Registering the same object or class twice adds its handlers twice here, so each runs
        // twice per post, while Forge's EventBus ignores a target it already holds.
        boolean isClass = target instanceof Class<?>;
        Class<?> type = isClass ? (Class<?>) target : target.getClass();
        for (Method method : type.getMethods()) {
            if (!method.isAnnotationPresent(SubscribeEvent.class) || Modifier.isStatic(method.getModifiers()) != isClass) {
                continue;
            }
            if (method.getParameterCount() != 1 || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                throw new IllegalArgumentException("Method " + method + " has @SubscribeEvent but does not take one Event");
            }
            SubscribeEvent subscribe = method.getAnnotation(SubscribeEvent.class);
            Object receiver = isClass ? null : target;
            add(target, method.getParameterTypes()[0], subscribe.priority(), subscribe.receiveCanceled(), event -> {
                try {
                    method.invoke(receiver, event);
                } catch (ReflectiveOperationException e) {
                    Throwable cause = e.getCause() != null ? e.getCause() : e;
                    if (cause instanceof RuntimeException runtime) {
                        throw runtime;
                    }
                    if (cause instanceof Error error) {
                        throw error;
                    }
                    throw new RuntimeException(cause);
                }
            });
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(EventPriority priority, boolean receiveCancelled, Class<T> eventType, Consumer<T> consumer) {
        add(consumer, eventType, priority, receiveCancelled, event -> consumer.accept((T) event));
    }

    private synchronized void add(Object owner, Class<?> type, EventPriority priority, boolean receiveCanceled, Consumer<Event> handler) {
        listeners.add(new Listener(owner, type, priority, receiveCanceled, handler, counter++));
    }

    @Override
    public boolean post(Event event) {
        List<Listener> matching = new ArrayList<>();
        for (Listener listener : listeners) {
            if (listener.type.isInstance(event)) {
                matching.add(listener);
            }
        }
        matching.sort(Comparator.comparing(Listener::priority).thenComparingLong(Listener::order));
        for (Listener listener : matching) {
            if (event.isCanceled() && !listener.receiveCanceled) {
                continue;
            }
            listener.handler.accept(event);
        }
        return event.isCanceled();
    }

    @Override
    public String toString() {
        return "EventBus[" + name + "]";
    }
}
