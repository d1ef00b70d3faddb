/*
 * Draws one vehicle's radar warning receiver panel onto a GUI canvas: a dark background, a
 * flashing headline when any threat is a missile launch or radar lock, the fixed title, centre dot
 * and two rings, then one text label per tracked threat. Each label sits on a ray from the centre
 * whose direction follows the threat's bearing relative to the vehicle and whose length grows with
 * distance, saturating at 512 units. Lock and launch threats also get a dashed line from the
 * centre and a square marker at its end. render is the entry point; anyWarn, resolveEntity and
 * font are helpers it calls every frame.
 */
package org.zenmerio.rvp.client.cockpit;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;
import org.zenmerio.vehicle.vehicle.LocalVehiclePlayer;
import org.zenmerio.vehicle.vehicle.passenger.WarningReceiver;
import org.zenmerio.vehicle.vehicle.pojo.WarnType;

/**
 * RVP 雷达告警接收机 (RWR) 屏幕渲染逻辑。
 * <p>
 * 威胁按相对方位与距离绘制标签; RADAR_LOCK / MISSILE_LAUNCH 额外绘制虚线方位线与角标,
 * 并在顶部闪烁警告; RADAR_SEARCH 标签收到后保持一段时间再渐隐。
 */
public final class RVP_RwrScreenRenderer {

    /**
     * Radar-search labels stay fully opaque for this many milliseconds after receivedTime, then
     * fade linearly over the next 1000 ms.
     */
    private static final float SEARCH_TEXT_STEADY_MS = 600f;

    private RVP_RwrScreenRenderer() {}

    public static void render(GuiGraphics gg, int width, int height, AbstractVehicle vehicle,
            float textScale, float elemScale) {
        gg.m_280509_(0, 0, width, height, 0xFF0A0C0E);
        int cx = width / 2;
        int cy = height / 2;
        // minLen is the radius unit for rings, markers, labels and the warning banner: 37.5% of
        // the shorter side, so a 200x160 canvas gives 60.
        int minLen = (int) (Math.min(width, height) * 0.375f);
        PoseStack ps = gg.m_280168_();
        WarningReceiver warningReceiver = vehicle.warningReceiver;
        if (warningReceiver != null) {
            boolean missileLaunch = anyWarn(warningReceiver, WarnType.MISSILE_LAUNCH);
            boolean radarLock = anyWarn(warningReceiver, WarnType.RADAR_LOCK);
            // 警告条：导弹来袭优先于被锁定，闪烁显示。
            long blink = System.currentTimeMillis() / 500L % 2;
            // blink flips every 500 ms, so the banner alternates bright and dark red; it sits 14
            // px above the outer radius.
            if (missileLaunch) {
                RVP_CockpitCanvas.drawScaledCenteredString(gg, ps,
                        Component.m_237115_("ui.missile_incoming").getString(), cx, cy - minLen - 14,
                        blink == 0 ? 0xDDFF0000 : 0xFF551410, textScale * 1.6f);
            } else if (radarLock) {
                RVP_CockpitCanvas.drawScaledCenteredString(gg, ps,
                        Component.m_237115_("ui.being_locked").getString(), cx, cy - minLen - 14,
                        blink == 0 ? 0xDDFF0000 : 0xFF551410, textScale * 1.6f);
            }
        }

        RVP_CockpitCanvas.drawScaledCenteredString(gg, ps, "RWR", cx, cy - minLen + 10, 0xDD00FF00,
                textScale * 1.6f);
        RVP_CockpitCanvas.drawDiscImmediate(ps, cx, cy, 3.0f, 0xDD00FF00);
        RVP_CockpitCanvas.drawRingImmediate(ps, cx, cy, minLen * 0.92f + 2.0f, minLen * 0.92f - 2.0f,
                0xDD00FF00);
        RVP_CockpitCanvas.drawRingImmediate(ps, cx, cy, minLen * 0.74f + 2.0f, minLen * 0.74f - 2.0f,
                0xDD00FF00);

        // The title and rings are still drawn without a receiver; only the threat labels are
        // skipped.
        if (warningReceiver == null) {
            return;
        }
        for (Map.Entry<Integer, WarningReceiver.WarnTarget> warnEntry : warningReceiver.targets
                .entrySet()) {
            // Threats whose id matches no entity in either lookup are skipped without drawing
            // anything.
            Entity entity = resolveEntity(vehicle, warnEntry.getKey());
            if (entity == null) {
                continue;
            }
            WarningReceiver.WarnTarget warnTarget = warnEntry.getValue();
            double distance = entity.m_20182_().m_82554_(vehicle.m_20182_());
            // Distance normalised to 0..1 with 512 as full range: a threat 256 away lands halfway
            // out, and anything past 512 clamps to the rim.
            double fixedDistance = Math.min(1, distance / 512.0);
            // The world offset is turned into the vehicle's frame, normalised and scaled by
            // -fixedDistance*minLen; its x and z are then used as screen x and y.
            Vec3 direction = vehicle.relativeRotDirection(
                    entity.m_20182_().m_82546_(vehicle.m_20182_()), true)
                    .m_82541_().m_82490_(fixedDistance * -minLen);
            // The pose is pushed so the translate and scale applied to this label are undone by
            // the pop at the end of the loop and never reach the next threat.
            ps.m_85836_();
            if (warnTarget.warnType() == WarnType.RADAR_LOCK
                    || warnTarget.warnType() == WarnType.MISSILE_LAUNCH) {
                // dxy is the on-screen length of the marker vector; the 0.0001 guard prevents a
                // divide by zero when the threat sits on the vehicle.
                float dxy = (float) Math.sqrt(
                        (float) direction.f_82479_ * (float) direction.f_82479_
                                + (float) direction.f_82481_ * (float) direction.f_82481_);
                if (dxy > 0.0001f) {
                    float ux = (float) direction.f_82479_ / dxy;
                    float uy = (float) direction.f_82481_ / dxy;
                    // Dashes are 8*elemScale long every 10*elemScale, with the last clamped to
                    // dxy: dxy 25 and elemScale 1 give 0–8, 10–18 and 20–25.
                    for (float q = 0; q < dxy; q += 10 * elemScale) {
                        RVP_CockpitCanvas.drawLineImmediate(ps, cx + ux * q, cy + uy * q,
                                cx + ux * Math.min(q + 8 * elemScale, dxy),
                                cy + uy * Math.min(q + 8 * elemScale, dxy), 4f * elemScale, 0xDD00FF00);
                    }
                    // A square of side 10*elemScale is centred on the end of the bearing line.
                    RVP_CockpitCanvas.fillRectImmediate(ps, cx + (float) direction.f_82479_ - 5 * elemScale,
                            cy + (float) direction.f_82481_ - 5 * elemScale,
                            cx + (float) direction.f_82479_ + 5 * elemScale,
                            cy + (float) direction.f_82481_ + 5 * elemScale, 0xDD00FF00);
                }
            }

            // Re-normalising and scaling by a positive factor keeps the same direction, placing
            // the label at 88% of the marker's radius.
            direction = direction.m_82541_().m_82490_(fixedDistance * minLen * 0.88f);
            ps.m_85837_(cx + direction.f_82479_, cy + direction.f_82481_, 0);
            ps.m_85841_(textScale * 1.3f, textScale * 1.3f, textScale * 1.3f);
            String text = warnTarget.info();
            int color = 0xDD00FF00;
            // Fade example: 1100 ms after receipt, alpha is 1 - 500/1000 = 0.5, giving alpha byte
            // 127; the floor of 4 stops the byte reaching zero once fully faded.
            if (warnTarget.warnType() == WarnType.RADAR_SEARCH) {
                float timeDiff = System.currentTimeMillis() - warnTarget.receivedTime();
                float alpha = timeDiff <= SEARCH_TEXT_STEADY_MS
                        ? 1f
                        : 1f - Math.min(1000f, timeDiff - SEARCH_TEXT_STEADY_MS) / 1000f;
                int alphaInt = Math.max(4, (int) (alpha * 255));
                color = alphaInt << 24 | 0x00FF00;
            }
            // A null or empty info string is shown as "?"; drawing at 0,0 works because the pose
            // is already translated and scaled.
            gg.m_280137_(font(), text == null || text.isEmpty() ? "?" : text, 0, 0, color);
            ps.m_85849_();
        }
    }

    /**
     * True when at least one target has the given type; an empty target map gives false.
     */
    private static boolean anyWarn(WarningReceiver warningReceiver, WarnType type) {
        return warningReceiver.targets.values().stream().anyMatch(t -> t.warnType() == type);
    }

    /**
     * Tries the vehicle's level first, then the local vehicle player's serverEntities map; null is
     * returned when there is no local instance, no entry, or neither lookup finds the id.
     */
    private static Entity resolveEntity(AbstractVehicle vehicle, int id) {
        Entity entity = vehicle.m_9236_().m_6815_(id);
        if (entity != null) {
            return entity;
        }
        var local = LocalVehiclePlayer.instance;
        var server = local == null ? null : local.serverEntities.get(id);
        return server == null ? null : server.entity;
    }

    private static Font font() {
        return Minecraft.m_91087_().f_91062_;
    }
}
