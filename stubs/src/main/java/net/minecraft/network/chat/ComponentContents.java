// Stand-in for Minecraft's ComponentContents (host): what a text component holds (literal or translatable).
package net.minecraft.network.chat;

public interface ComponentContents {
}
