// Stand-in for Minecraft's FormattedText (host): text with formatting; its plain string.
package net.minecraft.network.chat;

public interface FormattedText {
    String getString();
}
