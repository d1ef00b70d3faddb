// Stand-in for Forge's RegisterShadersEvent (host): records each shader a mod registers and hands it back to
// the mod's callback at once.
package net.minecraftforge.client.event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.server.packs.resources.ResourceProvider;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.event.IModBusEvent;

public class RegisterShadersEvent extends Event implements IModBusEvent {
    private final ResourceProvider resourceProvider;
    private final List<ShaderInstance> shaders = new ArrayList<>();

    public RegisterShadersEvent(ResourceProvider resourceProvider) {
        this.resourceProvider = resourceProvider;
    }

    public ResourceProvider getResourceProvider() {
        return resourceProvider;
    }

    public void registerShader(ShaderInstance shaderInstance, Consumer<ShaderInstance> onLoaded) {
        shaders.add(shaderInstance);
        // The callback runs at once here; Forge queues the pair and runs the callback after shader
        // loading finishes.
        onLoaded.accept(shaderInstance);
    }

}
