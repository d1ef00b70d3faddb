// Stand-in for Minecraft's LanguageManager (host): the selected language code.
package net.minecraft.client.resources.language;

public class LanguageManager {
    private final String selected;

    public LanguageManager(String selected) {
        this.selected = selected;
    }

    /** getSelected */
    public String m_264236_() {
        return selected;
    }
}
