// Stand-in for Minecraft's KeyMapping (host, with Forge's additions): a named binding to one key, holding its state.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.network.chat.Component;
import net.minecraftforge.client.settings.KeyModifier;

public class KeyMapping {
    private final String name;
    private final String category;
    private final InputConstants.Key defaultKey;
    private InputConstants.Key key;
    private KeyModifier modifier = KeyModifier.NONE;
    private boolean isDown;

    public KeyMapping(String name, int keyCode, String category) {
        this(name, InputConstants.Type.KEYSYM, keyCode, category);
    }

    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
        this.name = name;
        this.category = category;
        this.defaultKey = type.m_84895_(keyCode);
        this.key = defaultKey;
    }

    /** getName */
    public String m_90860_() {
        return name;
    }

    /** isDown */
    public boolean m_90857_() {
        return isDown;
    }

    /** setDown: the host's keyboard handler sets the held state */
    public void setDown(boolean down) {
        isDown = down;
    }

    /** isUnbound */
    public boolean m_90862_() {
        return key.m_84873_() == -1;
    }

    /** getTranslatedKeyMessage */
    public Component m_90863_() {
        return key.m_84875_();
    }

    /** matches(keyCode, scanCode) */
    public boolean m_90832_(int keyCode, int scanCode) {
        if (keyCode == -1) {
            return key.m_84868_() == InputConstants.Type.SCANCODE && key.m_84873_() == scanCode;
        }
        return key.m_84868_() == InputConstants.Type.KEYSYM && key.m_84873_() == keyCode;
    }

    /** matchesMouse */
    public boolean m_90830_(int button) {
        return key.m_84868_() == InputConstants.Type.MOUSE && key.m_84873_() == button;
    }

    public InputConstants.Key getKey() {
        return key;
    }

    public KeyModifier getKeyModifier() {
        return modifier;
    }

    public boolean isActiveAndMatches(InputConstants.Key input) {
        return input.m_84873_() != -1 && input.equals(key);
    }
}
