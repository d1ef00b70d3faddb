// Stand-in for Minecraft's AbstractSliderButton (host): a slider holding a 0-1 value set by click, drag or arrow keys.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public abstract class AbstractSliderButton extends AbstractWidget {
    protected double f_93577_;

    public AbstractSliderButton(int x, int y, int width, int height, Component message, double value) {
        super(x, y, width, height, message);
        this.f_93577_ = value;
    }

    /** updateMessage */
    protected abstract void m_5695_();

    /** applyValue */
    protected abstract void m_5697_();

    /**
     * Draws nothing, unlike Minecraft's slider, which draws the track and handle.
     */
    @Override
    protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    /** setValueFromMouse: the handle is 8 px wide, so the track is the width less 8 */
    private void setValueFromMouse(double mouseX) {
        setValue((mouseX - (m_252754_() + 4)) / (m_5711_() - 8));
    }

    private void setValue(double value) {
        double old = f_93577_;
        f_93577_ = Math.max(0.0D, Math.min(1.0D, value));
        if (old != f_93577_) {
            m_5697_();
        }
        m_5695_();
    }

    @Override
    public void m_5716_(double mouseX, double mouseY) {
        setValueFromMouse(mouseX);
    }

    @Override
    protected void m_7212_(double mouseX, double mouseY, double dragX, double dragY) {
        setValueFromMouse(mouseX);
        super.m_7212_(mouseX, mouseY, dragX, dragY);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        boolean left = keyCode == 263;
        if (left || keyCode == 262) {
            float step = left ? -1.0F : 1.0F;
            setValue(f_93577_ + step / (m_5711_() - 8));
            return true;
        }
        return false;
    }
}
