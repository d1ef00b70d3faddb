/*
 * Chooses at most eight lights to render from a candidate list. Each light must pass three checks
 * in order: it must have a visible radius or a sky intensity above 0.001, it must lie within a
 * distance allowance of the camera, and it must pass the caller's on-screen test. Survivors are
 * ranked with lights within 32 blocks first, then by descending score, and only the first
 * min(limit, 8) are kept. Every dropped light is reported with a reason through the optional
 * exclusions callback; the shorter overloads pass a sky distance of 0 and, in one case, no
 * callback.
 */
package org.zenmerio.rvp.client.light;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

import net.minecraft.world.phys.Vec3;

public final class RVP_ScreenLightBudget {
    /**
     * Hard ceiling applied on top of whatever limit the caller asks for.
     */
    public static final int MAX_LIGHTS = 8;

    private RVP_ScreenLightBudget() {
    }

    public static List<RVP_ScreenLight> collect(List<RVP_ScreenLight> source, Vec3 camera,
                                                double maxDistance, int limit,
                                                Predicate<RVP_ScreenLight> onScreen) {
        return collect(source, camera, maxDistance, 0.0, limit, onScreen, null);
    }

    public static List<RVP_ScreenLight> collect(List<RVP_ScreenLight> source, Vec3 camera,
                                                double maxDistance, int limit,
                                                Predicate<RVP_ScreenLight> onScreen,
                                                BiConsumer<RVP_ScreenLight, String> exclusions) {
        return collect(source, camera, maxDistance, 0.0, limit, onScreen, exclusions);
    }

    /**
     * Returns an unmodifiable list and leaves the source list untouched.
     */
    public static List<RVP_ScreenLight> collect(List<RVP_ScreenLight> source, Vec3 camera,
                                                double maxDistance, double skyDistance, int limit,
                                                Predicate<RVP_ScreenLight> onScreen,
                                                BiConsumer<RVP_ScreenLight, String> exclusions) {
        List<RVP_ScreenLight> survivors = new ArrayList<>(source.size());
        for (RVP_ScreenLight light : source) {
            if (light.visibleRadius() <= 0.0f && light.skyIntensity() <= 0.001f) {
                report(exclusions, light, "没有任何可见贡献（照亮半径、光晕半径与天空散射都为0）");
                continue;
            }
            // A sky-scattering light with a positive skyDistance uses that distance instead of the
            // local allowance, which can make its allowance larger or smaller. For example,
            // maxDistance 64 with visible radius 8 gives 72, but sky intensity 0.5 with
            // skyDistance 256 gives 256.
            double skyAllowance = light.skyIntensity() > 0.001f && skyDistance > 0.0 ? skyDistance : 0.0;
            double localAllowance = maxDistance + light.visibleRadius();
            double allowance = skyAllowance > 0.0 ? skyAllowance : localAllowance;
            // The distance stays squared and is compared against the squared allowance, so no
            // square root is needed unless a reason string is built.
            double squaredDistance = light.position().m_82557_(camera);
            if (squaredDistance > allowance * allowance) {
                report(exclusions, light, String.format(
                        Locale.ROOT, "超出距离预算 距相机=%.1f格 允许=%.1f格（%s）",
                        Math.sqrt(squaredDistance), allowance,
                        skyAllowance > 0.0
                                ? "天空专用预算=" + decimals(skyAllowance)
                                : "maxDistance=" + decimals(maxDistance)
                                + " + 可见半径=" + decimals(light.visibleRadius())));
                continue;
            }
            // The on-screen predicate runs only for lights already within distance.
            if (!onScreen.test(light)) {
                report(exclusions, light, "离屏（球体屏幕范围与视锥不相交）");
                continue;
            }
            survivors.add(light);
        }
        // Ranking has two tiers: squared distance up to 1024 (32 blocks) goes first, and higher
        // score wins within a tier. As a result, a dim light 20 blocks away outranks a bright one
        // 40 blocks away.
        List<RVP_ScreenLight> ranked = survivors.stream()
                .sorted(Comparator.comparingInt((RVP_ScreenLight light) ->
                                light.position().m_82557_(camera) <= 32.0 * 32.0 ? 0 : 1)
                        .thenComparing(Comparator.comparingDouble(
                                (RVP_ScreenLight light) -> score(light, camera)).reversed()))
                .toList();
        // A negative limit yields 0 slots, and anything above MAX_LIGHTS is cut to 8.
        int allowed = Math.max(0, Math.min(limit, MAX_LIGHTS));
        // Ranks in the messages are 1-based, so the first dropped light with 8 slots is reported
        // as ninth.
        for (int rank = allowed; rank < ranked.size(); rank++) {
            report(exclusions, ranked.get(rank), String.format(
                    Locale.ROOT, "八灯预算不足 名额=%d 排序第%d", allowed, rank + 1));
        }
        return List.copyOf(ranked.subList(0, Math.min(allowed, ranked.size())));
    }

    private static void report(BiConsumer<RVP_ScreenLight, String> exclusions,
                               RVP_ScreenLight light, String reason) {
        // The callback is optional, so every report is skipped when it is null.
        if (exclusions != null) {
            exclusions.accept(light, reason);
        }
    }

    private static String decimals(double value) {
        return String.format(Locale.ROOT, "%.1f", value);
    }

    /**
     * The score is the larger of intensity·radius² and haloIntensity·haloRadius², divided by
     * squared distance. For example, intensity 2 with radius 10 gives 200, which at distance 5
     * (squared 25) scores 8. The divisor is held at 1 or more so a light at the camera does not
     * divide by zero.
     */
    private static double score(RVP_ScreenLight light, Vec3 camera) {
        double reach = Math.max(light.intensity() * light.radius() * light.radius(),
                light.haloIntensity() * light.haloRadius() * light.haloRadius());
        return reach / Math.max(1.0, light.position().m_82557_(camera));
    }
}
