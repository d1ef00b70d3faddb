// Stand-in for Minecraft's Packet (host): a message that writes itself and is handled by a listener.
package net.minecraft.network.protocol;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.PacketListener;

/**
 * The game's Packet also declares handle(T); this stub has no handle method.
 */
public interface Packet<T extends PacketListener> {
    /** write */
    void m_5779_(FriendlyByteBuf buf);

}
