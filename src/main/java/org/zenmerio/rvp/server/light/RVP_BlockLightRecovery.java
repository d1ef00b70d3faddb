/*
 * Decides, without touching the world, what to do with one recorded light block. The checks run in
 * a fixed order: an unloaded chunk waits, a changed block is released, an unexpired record stays,
 * and an expired one calls the supplied restore. Result tells the caller whether to drop its
 * record.
 */
package org.zenmerio.rvp.server.light;

import java.util.Objects;
import java.util.function.Predicate;

/**
 * 纯决策边界：只有确认世界仍保留 RVP 放置的状态且本批过期，
 * 才允许恢复写入；区块未载入时保留档案，其他模组或玩家改动该位置时直接释放档案而不写回。
 */
public final class RVP_BlockLightRecovery {
    private RVP_BlockLightRecovery() {
    }

    public static <S> Result recover(
            boolean chunkLoaded,
            boolean expired,
            S placed,
            S original,
            S current,
            Predicate<S> restore
    ) {
        if (!chunkLoaded) {
            return Result.WAIT_FOR_CHUNK;
        }
        if (!Objects.equals(placed, current)) {
            return Result.EXTERNAL_CHANGE;
        }
        if (!expired) {
            return Result.ACTIVE;
        }
        // A false from restore gives RETRY, which keeps the record so a later pass writes the
        // original again.
        return restore.test(original) ? Result.RESTORED : Result.RETRY;
    }

    /**
     * For example, created 100, expires 130, now 125, duration 20: min(140, min(145, 132)) gives
     * 132.
     */
    public static long renewedExpiry(long created, long currentExpiry, long now, int duration) {
        // 续期不超过创建后 40 tick，也不超过当前到期时间后 2 tick。
        return Math.min(
                created + 40L,
                Math.min(now + duration, currentExpiry + 2L)
        );
    }

    public enum Result {
        WAIT_FOR_CHUNK(false),
        ACTIVE(false),
        RETRY(false),
        RESTORED(true),
        EXTERNAL_CHANGE(true);

        private final boolean release;

        Result(boolean release) {
            this.release = release;
        }

        public boolean release() {
            return release;
        }
    }
}
