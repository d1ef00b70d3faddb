// Stand-in for Forge's KeyModifier (host): the modifier key a key binding needs held.
package net.minecraftforge.client.settings;

public enum KeyModifier { CONTROL, SHIFT, ALT, NONE }
