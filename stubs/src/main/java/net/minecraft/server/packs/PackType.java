// Stand-in for Minecraft's PackType (host): client assets or server data, and the folder each lives in.
package net.minecraft.server.packs;

public enum PackType {
    CLIENT_RESOURCES("assets"),
    SERVER_DATA("data");

    private final String directory;

    PackType(String directory) {
        this.directory = directory;
    }

    /** getDirectory */
    public String m_10305_() {
        return directory;
    }
}
