// Stand-in for Forge's LogicalSide (host).
package net.minecraftforge.fml;

public enum LogicalSide {
    CLIENT, SERVER;

}
