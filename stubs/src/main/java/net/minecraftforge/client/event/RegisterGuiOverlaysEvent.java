// Stand-in for Forge's RegisterGuiOverlaysEvent (host): records each HUD overlay a mod registers, by id, in draw order.
package net.minecraftforge.client.event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.client.gui.overlay.NamedGuiOverlay;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.event.IModBusEvent;

public class RegisterGuiOverlaysEvent extends Event implements IModBusEvent {
    private final String namespace;
    private final List<NamedGuiOverlay> overlays = new ArrayList<>();

    /** Host side: the event for one mod; ids are registered in its namespace, as Forge does. */
    public RegisterGuiOverlaysEvent(String namespace) {
        this.namespace = namespace;
    }

    /** Drawn after every overlay registered so far. */
    public void registerAboveAll(String id, IGuiOverlay overlay) {
        overlays.add(named(id, overlay));
    }

    /** Drawn before every overlay registered so far. */
    public void registerBelowAll(String id, IGuiOverlay overlay) {
        overlays.add(0, named(id, overlay));
    }

    private NamedGuiOverlay named(String id, IGuiOverlay overlay) {
        ResourceLocation key = new ResourceLocation(namespace, id);
        if (overlays.stream().anyMatch(existing -> existing.id().equals(key))) {
            // A repeated id throws IllegalStateException here; Forge rejects it with
            // IllegalArgumentException.
            throw new IllegalStateException("Overlay already registered: " + key);
        }
        return new NamedGuiOverlay(key, overlay);
    }

    /** Host side: the overlays in draw order. */
    public List<NamedGuiOverlay> getOverlays() {
        return Collections.unmodifiableList(overlays);
    }
}
