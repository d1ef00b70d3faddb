/*
 * Adds a tuning module for the vehicle explosion preview, registered on the mod event bus when
 * RVP_RegisterTuningModulesEvent fires. Each explosion settings group becomes a tuning group whose
 * options are that group's parameters, read and written through RVP_VehicleExplosionSettings.
 * Every group also carries the same two actions: one starts a preview at the point the player's
 * crosshair ray reaches, and one clears it.
 */
package org.zenmerio.rvp.client.tuning;

import java.util.Arrays;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.zenmerio.rvp.client.visual.explosion.RVP_VehicleExplosionPreview;
import org.zenmerio.rvp.client.visual.explosion.RVP_VehicleExplosionSettings;

@Mod.EventBusSubscriber(modid = "ywzj_rvp", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class RVP_VehicleExplosionTuningModule implements RVP_TuningModule {
    /**
     * Built once per module instance. Groups follow the settings Group enum order, and options
     * within a group follow the Parameter enum order. Each group gets its own pair of preview and
     * stop actions, so both are reachable from every group.
     */
    private final List<Group> groups = Arrays.stream(RVP_VehicleExplosionSettings.Group.values())
            .map(group -> new Group(group.id, group.title,
                    "仅本机无伤害预览；除放置距离外下一帧生效。右键组标题可预览或停止。",
                    Arrays.stream(RVP_VehicleExplosionSettings.Parameter.values())
                            .filter(parameter -> parameter.group == group)
                            .map(RVP_VehicleExplosionTuningModule::option)
                            .toList(),
                    List.of(new Action("在准星处预览 / 重播", "生成一团世界定位的程序爆炸，替换旧预览；不击毁车辆。",
                                    RVP_VehicleExplosionTuningModule::preview, true),
                            new Action("停止爆炸预览", "立即清除本地预览，保留当前调参值。",
                                    () -> {
                                        // Clearing leaves every tuning value as it was.
                                        RVP_VehicleExplosionPreview.INSTANCE.clear();
                                        return "已停止程序大爆炸预览。";
                                    }))))
            .toList();

    @SubscribeEvent
    public static void register(RVP_RegisterTuningModulesEvent event) {
        event.register(new RVP_VehicleExplosionTuningModule());
    }

    @Override public String id() { return "vehicle_explosion"; }
    @Override public String title() { return "程序大爆炸"; }
    @Override public String description() { return "屏幕空间体积火球、翻卷黑烟与热浪；当前仅F8手动预览。"; }
    @Override public List<Group> groups() { return groups; }

    /**
     * Passes the parameter through unscaled. Toggles become TOGGLE controls and everything else
     * NUMBER, with the parameter's own range and suppliers that read the default and current
     * override and that write or reset the setting.
     */
    private static RVP_TuningOption option(RVP_VehicleExplosionSettings.Parameter parameter) {
        return new RVP_TuningOption(parameter.id, parameter.title, parameter.description, parameter.unit,
                parameter.toggle() ? RVP_TuningOption.Control.TOGGLE : RVP_TuningOption.Control.NUMBER,
                parameter.min, parameter.max, 0.0, () -> parameter.defaultValue,
                () -> RVP_VehicleExplosionSettings.override(parameter),
                value -> RVP_VehicleExplosionSettings.set(parameter, value),
                () -> RVP_VehicleExplosionSettings.reset(parameter));
    }

    /**
     * Throws IllegalStateException when no level or player is loaded, and otherwise returns a
     * status message. DISTANCE is read at call time, so a changed value applies to the next
     * preview.
     */
    private static String preview() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null) throw new IllegalStateException("需要先进入世界才能预览大爆炸。");
        double distance = RVP_VehicleExplosionSettings.value(RVP_VehicleExplosionSettings.Parameter.DISTANCE);
        HitResult hit = mc.f_91074_.m_19907_(distance, 1.0F, false);
        Vec3 position = hit.m_82450_();
        // Nudge the explosion slightly out of the hit block face.
        if (hit instanceof BlockHitResult block && hit.m_6662_() == HitResult.Type.BLOCK) {
            // A miss keeps the raw hit location; a block hit is offset by 0.15 along the direction
            // of the struck face.
            position = position.m_82549_(Vec3.m_82528_(block.m_82434_().m_122436_()).m_82490_(0.15D));
        }
        // The time argument is m_46467_() divided by 20.0.
        RVP_VehicleExplosionPreview.INSTANCE.start(mc.f_91073_, position, mc.f_91073_.m_46467_() / 20.0D);
        return "已在准星方向预览程序大爆炸；F8返回调参，开启定格可逐阶段观察。";
    }
}
