package org.zenmerio.rvp.network;

import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

import org.zenmerio.rvp.RVP_MOD;

/**
 * The mod's one network channel. Each packet has static encode, decode and handle methods and
 * is registered here once, in a fixed order, so both sides give it the same index.
 */
public final class RVP_Network {
    private static final String PROTOCOL_VERSION = "1";
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            RVP_MOD.modLocation("main"),
            () -> PROTOCOL_VERSION,
            PROTOCOL_VERSION::equals,
            PROTOCOL_VERSION::equals
    );

    private RVP_Network() {
    }

    public static void register() {
        int id = 0;
        CHANNEL.registerMessage(id++, S2CVisualEffectEvent.class, S2CVisualEffectEvent::encode,
                S2CVisualEffectEvent::decode, S2CVisualEffectEvent::handle);
    }
}
