// Stand-in for Forge's ForgeGui (host): the HUD handed to each overlay; plain (the mod calls none of it).
package net.minecraftforge.client.gui.overlay;

public class ForgeGui {
}
