/*
 * Logs each reported fire-support data problem as a warning tagged with the data key and the
 * field; nothing is kept or counted.
 */
package org.zenmerio.rvp.firesupport.api;

import com.mojang.logging.LogUtils;

import org.slf4j.Logger;

/**
 * Takes what is wrong in fire-support data while it is read; each problem is logged with the key
 * of the data it was found in.
 */
public final class RVP_FireSupportProblemCollector {
    private static final Logger LOGGER = LogUtils.getLogger();

    public void report(String key, String field, String message) {
        LOGGER.warn("火力支援数据问题 {}.{}: {}", key, field, message);
    }
}
