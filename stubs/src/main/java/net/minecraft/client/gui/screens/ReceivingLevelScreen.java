// Stand-in for Minecraft's ReceivingLevelScreen (host): the "loading terrain" screen.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class ReceivingLevelScreen extends Screen {
    public ReceivingLevelScreen() {
        super(Component.m_237115_("multiplayer.downloadingTerrain"));
    }
}
