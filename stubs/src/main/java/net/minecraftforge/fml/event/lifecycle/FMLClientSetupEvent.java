// Stand-in for Forge's FMLClientSetupEvent (host): posted on each mod bus once the client is up; queued work runs at once.
package net.minecraftforge.fml.event.lifecycle;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.event.IModBusEvent;

public class FMLClientSetupEvent extends Event implements IModBusEvent {
    /** enqueueWork: the stand-in has no parallel mod loading, so the work runs now */
    public void enqueueWork(Runnable work) {
        // Forge's enqueueWork returns a CompletableFuture, while this one returns nothing.
        work.run();
    }
}
