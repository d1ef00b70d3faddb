// Stand-in for ApricityUI's ApricityScreen: a screen that links the document of its template on init.
package com.sighs.apricityui.screen;

import com.sighs.apricityui.init.Document;
import com.sighs.apricityui.parser.HTML;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class ApricityScreen extends Screen {
    private final String path;
    private Document document;
    private boolean pauseGame = true;
    private boolean showDefaultBackground = true;

    public ApricityScreen(String path) {
        super(Component.m_237113_(""));
        this.path = path;
    }

    /** (Re)creates the linked document; it stays null when the template is missing. */
    @Override
    protected void m_7856_() {
        super.m_7856_();
        if (document != null) document.remove();
        document = HTML.getTemple(path) == null ? null : Document.create(path);
    }

    public Document getLinkedDocument() {
        return document;
    }

    public void setPauseGame(boolean pauseGame) {
        this.pauseGame = pauseGame;
    }

    public void setShowDefaultBackground(boolean showDefaultBackground) {
        this.showDefaultBackground = showDefaultBackground;
    }

    @Override
    public boolean m_7043_() {
        return pauseGame;
    }
}
