/*
 * Caches the latest radar target-height snapshot from the server and answers per-target lookups.
 * receive stores a message only when its observer id matches the entity derived from the client
 * player and its dimension matches the client level. height returns NaN when there is no snapshot,
 * the level or observer changed, or the snapshot is older than MAX_AGE_TICKS. Otherwise it returns
 * the stored height for the target id, or NaN when that id is absent.
 */
package org.zenmerio.rvp.client.state;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.Nullable;
import org.zenmerio.rvp.network.S2CRadarTargetHeights;

/**
 * 缓存服务端下发的雷达目标相对高度快照。
 */
public final class RVP_ClientRadarTargetHeights {
    /**
     * Inclusive age limit: a snapshot received at time 100 answers up to time 115 and returns NaN
     * from 116.
     */
    private static final int MAX_AGE_TICKS = 15;
    private static @Nullable Snapshot snapshot;

    private RVP_ClientRadarTargetHeights() {
    }

    public static void receive(S2CRadarTargetHeights message) {
        var minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        Entity observer = minecraft.f_91074_ == null ? null : minecraft.f_91074_.m_20202_();
        if (level == null || observer == null
                || observer.m_19879_() != message.observerId()
                || !level.m_46472_().m_135782_().equals(message.dimension()))
            return;
        // Stamps the arrival with the level time so height can measure the age.
        snapshot = new Snapshot(level, observer.m_19879_(), level.m_46467_(), message);
    }

    public static double height(Entity target) {
        var data = snapshot;
        if (data == null || data.level() != target.m_9236_())
            return Double.NaN;
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        Entity observer = player == null ? null : player.m_20202_();
        // A negative age, such as after level time moved backwards, is treated as invalid as well.
        long age = data.level().m_46467_() - data.receivedAt();
        if (observer == null || observer.m_19879_() != data.observerId() || age < 0 || age > MAX_AGE_TICKS)
            return Double.NaN;
        return data.data().heights().getOrDefault(target.m_19879_(), Float.NaN);
    }

    public static void clear() {
        snapshot = null;
    }

    private record Snapshot(ClientLevel level, int observerId, long receivedAt,
                            S2CRadarTargetHeights data) {
    }
}
