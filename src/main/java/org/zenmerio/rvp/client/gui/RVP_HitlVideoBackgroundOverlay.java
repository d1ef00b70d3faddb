package org.zenmerio.rvp.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;

import org.zenmerio.rvp.client.state.RVP_ClientHitlState;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;

/**
 * Draws the video-loss snow over the screen while riding a vehicle in first person.
 */
public final class RVP_HitlVideoBackgroundOverlay implements IGuiOverlay {
	@Override
	public void render(final ForgeGui gui, final GuiGraphics graphics, final float partialTick, final int width, final int height) {
		final Minecraft minecraft = Minecraft.m_91087_();
		// Nothing is drawn while the GUI is hidden (F1).
		if (minecraft.f_91066_.f_92062_) return;
		// Only in first person while riding a vehicle.
		if (!minecraft.f_91066_.m_92176_().m_90612_()
				|| !(minecraft.f_91074_ != null && minecraft.f_91074_.m_20202_() instanceof AbstractVehicle)
				|| minecraft.f_91073_ == null) {
			return;
		}
		// Read once so the check and the draw use the same opacity.
		final float opacity = RVP_ClientHitlState.getSnowOpacity(minecraft.f_91073_);
		final boolean noImage = RVP_ClientHitlState.isNoImage(minecraft.f_91073_);
		if (needsSnow(RVP_ClientHitlState.isActive(), opacity, noImage)) {
			RVP_HitlVideoLossRenderer.drawSnow(graphics, opacity);
			if (noImage) RVP_HitlVideoLossRenderer.drawCaption(graphics, minecraft.f_91062_);
		}
	}

	/**
	 * Snow is shown when the opacity is above zero and either the hold is
	 * {@code active} or there is currently no image.
	 */
	public static boolean needsSnow(final boolean active, final float opacity, final boolean noImage) {
		// Zero opacity hides the snow even while active or without an image.
		return (active || noImage) && opacity > 0.0F;
	}
}
