/*
 * Draws a red, shadowed hint just below the screen centre while SACLOS guidance is active but the
 * laser is off, except when there is no player, the GUI is hidden or the designate mode is on.
 */
package org.zenmerio.rvp.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;

import org.zenmerio.rvp.client.state.RVP_ClientHitlState;
import org.zenmerio.rvp.client.state.RVP_ClientSaclosState;

/** SACLOS 制导中激光指示关闭时的屏幕提示 */
public class RVP_SaclosOverlay {

    public static void render(GuiGraphics gg) {
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;
        if (player == null) return;

        // Skips drawing while the game's hide-GUI option is set.
        if (mc.f_91066_.f_92062_) return;

        // 指令输入模式下不显示
        if (RVP_ClientHitlState.isDesignateMode()) return;

        // 制导中但激光关闭 → 在准心下方显示文字提示
        if (RVP_ClientSaclosState.isGuiding() && !RVP_ClientSaclosState.isLaserEnabled()) {
            Component hint = Component.m_237115_("overlay.ywzj_rvp.saclos.laser_off");
            int w = mc.f_91062_.m_92852_(hint);
            int cx = gg.m_280182_() / 2;
            int cy = gg.m_280206_() / 2;
            // Centred horizontally by half the text width and 18 units below the centre; the
            // colour has 0xDD alpha.
            gg.m_280614_(mc.f_91062_, hint, cx - w / 2, cy + 18, 0xDDFF0000, true);
            return;
        }
    }
}
