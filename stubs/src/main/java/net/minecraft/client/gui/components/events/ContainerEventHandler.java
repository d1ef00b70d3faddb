// Stand-in for Minecraft's ContainerEventHandler (host): routes input to its children and its focused child.
package net.minecraft.client.gui.components.events;

import java.util.List;
import java.util.Optional;

public interface ContainerEventHandler extends GuiEventListener {
    /** children */
    List<? extends GuiEventListener> m_6702_();

    /** isDragging */
    boolean m_7282_();

    /** setDragging */
    void m_7897_(boolean dragging);

    /** getFocused */
    GuiEventListener m_7222_();

    /** setFocused(child) */
    void m_7522_(GuiEventListener focused);

    /**
     * Private here, whereas Minecraft's getChildAt is a public default method that implementors
     * may call or override.
     */
    private Optional<GuiEventListener> childAt(double mouseX, double mouseY) {
        for (GuiEventListener child : m_6702_()) {
            if (child.m_5953_(mouseX, mouseY)) {
                return Optional.of(child);
            }
        }
        return Optional.empty();
    }

    /** mouseClicked: the first child that takes the click becomes focused (and dragged with button 0) */
    @Override
    default boolean m_6375_(double mouseX, double mouseY, int button) {
        for (GuiEventListener child : m_6702_()) {
            if (child.m_6375_(mouseX, mouseY, button)) {
                m_7522_(child);
                if (button == 0) {
                    m_7897_(true);
                }
                return true;
            }
        }
        return false;
    }

    @Override
    default boolean m_6348_(double mouseX, double mouseY, int button) {
        m_7897_(false);
        return childAt(mouseX, mouseY).filter(child -> child.m_6348_(mouseX, mouseY, button)).isPresent();
    }

    @Override
    default boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        GuiEventListener focused = m_7222_();
        return focused != null && m_7282_() && button == 0 && focused.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    default boolean m_6050_(double mouseX, double mouseY, double delta) {
        return childAt(mouseX, mouseY).filter(child -> child.m_6050_(mouseX, mouseY, delta)).isPresent();
    }

    @Override
    default boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        GuiEventListener focused = m_7222_();
        return focused != null && focused.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    default boolean m_5534_(char codePoint, int modifiers) {
        GuiEventListener focused = m_7222_();
        return focused != null && focused.m_5534_(codePoint, modifiers);
    }

    @Override
    default void m_93692_(boolean focused) {
    }

    @Override
    default boolean m_93696_() {
        return m_7222_() != null;
    }
}
