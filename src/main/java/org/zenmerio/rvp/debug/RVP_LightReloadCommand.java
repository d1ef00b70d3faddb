/*
 * Registers a "reload" command that reloads the vehicle data managers from the server's resources,
 * and also from the client's resources when running on a client. It then syncs the results to all
 * players and rebuilds every loaded vehicle entity from its own saved state. Finally it reports
 * how long the work took and loads external configs.
 */
package org.zenmerio.rvp.debug;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.registries.ForgeRegistries;

import org.apache.commons.lang3.time.StopWatch;
import org.zenmerio.rvp.config.RVP_VehicleExtendedConfigManager;
import org.zenmerio.rvp.config.RVP_VehicleSupplementListener;
import org.zenmerio.rvp.config.RVP_WingSweepConfigManager;
import org.zenmerio.rvp.network.RVP_VehicleConfigSyncHandler;
import org.zenmerio.rvp.weapon.damage.RVP_VehicleHitboxFactorManager;
import org.zenmerio.vehicle.all.AllConfigs;
import org.zenmerio.vehicle.custom.CommonAssetsManager;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;

public final class RVP_LightReloadCommand {

    private RVP_LightReloadCommand() {
    }

    /**
     * Builds a literal "reload" node that runs reload only for sources that pass the level-2 check
     * in requires.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> get() {
        return Commands.m_82127_("reload")
                .requires(src -> src.m_6761_(2))
                .executes(RVP_LightReloadCommand::reload);
    }

    /**
     * Returns 1, the success count Brigadier expects from a command that ran once.
     */
    private static int reload(CommandContext<CommandSourceStack> ctx) {
        StopWatch sw = StopWatch.createStarted();

        // DistExecutor runs this block only on the client side. The nested supplier keeps the
        // client-only Minecraft class from loading on a dedicated server.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
            ResourceManager rm = Minecraft.m_91087_().m_91098_();
            RVP_VehicleExtendedConfigManager.INSTANCE.reloadFrom(rm);
            RVP_VehicleHitboxFactorManager.INSTANCE.reloadFrom(rm);
            RVP_WingSweepConfigManager.INSTANCE.reloadFrom(rm);
        });

        // Each manager below reloads from the same server resource manager before syncToAll, so
        // players receive the freshly loaded values.
        MinecraftServer server = ctx.getSource().m_81377_();
        CommonAssetsManager.INSTANCE.reload(server.m_177941_());
        RVP_VehicleSupplementListener.INSTANCE.reloadFrom(server.m_177941_());
        RVP_VehicleExtendedConfigManager.INSTANCE.reloadFrom(server.m_177941_());
        RVP_VehicleHitboxFactorManager.INSTANCE.reloadFrom(server.m_177941_());
        RVP_WingSweepConfigManager.INSTANCE.reloadFrom(server.m_177941_());
        RVP_VehicleConfigSyncHandler.syncToAll();

        // Runs after every manager has reloaded, so the respawned vehicles are built while the new
        // data is in place.
        reloadAllVehicles(ctx.getSource());

        sw.stop();
        // Reading microseconds and dividing by 1000.0 keeps sub-millisecond precision; for
        // example, 1530 µs is shown as 1.530 ms.
        double ms = sw.getTime(TimeUnit.MICROSECONDS) / 1000.0;
        // The message says that only data and structure models were reloaded, and that models,
        // textures, animations and sounds need the full vehicle reload command.
        ctx.getSource().m_288197_(
                () -> Component.m_237113_(String.format(
                        "[RVP] 轻量重载完成，耗时 %.3f ms（仅数据+结构模型；改模型/贴图/动画/音效请用 /ywzj_vehicle reload）", ms)),
                false);

        // Runs after the stopwatch stops, so its cost is not included in the reported time.
        AllConfigs.loadExternal();
        return 1;
    }

    // Saves and removes every vehicle, then respawns each one from its saved data.
    private static void reloadAllVehicles(CommandSourceStack src) {
        MinecraftServer server = src.m_81377_();
        // Stores the level with each snapshot so every copy is respawned in the dimension it came
        // from.
        record VehicleSnapshot(ResourceLocation type, CompoundTag nbt, ServerLevel level) {}
        List<VehicleSnapshot> snapshots = new ArrayList<>();

        for (ServerLevel lvl : server.m_129785_()) {
            // Copies the entity view into a list first, so removing vehicles does not change the
            // collection being iterated.
            List<Entity> entities = new ArrayList<>();
            lvl.m_8583_().forEach(entities::add);
            for (Entity e : entities) {
                if (e instanceof AbstractVehicle av) {
                    CompoundTag tag = new CompoundTag();
                    av.m_20240_(tag);
                    snapshots.add(new VehicleSnapshot(
                            EntityType.m_20613_(av.m_6095_()), tag, lvl));
                    // Removed before any respawn, so the old and new copies never exist at the
                    // same time.
                    av.m_146870_();
                }
            }
        }
        for (VehicleSnapshot s : snapshots) {
            // If the type is no longer registered, or creating the entity fails, that vehicle is
            // skipped and lost, because the original was already removed.
            EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(s.type());
            if (type == null) continue;
            Entity e = type.m_20615_(s.level());
            if (e == null) continue;
            e.m_20258_(s.nbt());
            s.level().m_7967_(e);
        }
    }
}
