/*
 * Warms up UI resources a little at a time so the workshop screens do not stall on first open. As
 * a resource reload listener, it loads the workshop backdrop image in the prepare step and
 * installs it in the apply step. The apply step also resets every warm-up flag, so all warm-up
 * work is redone after a reload. On each rendered frame, onFrame does at most one bounded piece of
 * work. Outside a world it warms fonts, then one changed HTML template, then the tactical map
 * screen. Inside a world it readies map frost and hit-indicator buffers, scans for a nearby
 * vehicle every 20 level ticks, and queues that vehicle's weapon icons for asynchronous loading,
 * one icon per frame.
 */
package org.zenmerio.rvp.client.screen;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.logging.LogUtils;
import com.sighs.apricityui.init.Document;
import com.sighs.apricityui.parser.HTML;
import com.sighs.apricityui.resource.async.image.ImageAsyncHandler;
import com.sighs.apricityui.style.Text;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ReceivingLevelScreen;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.zenmerio.rvp.client.gui.RVP_HitIndicatorOverlay;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;

/** 分帧预热 UI 资源，减少首次打开界面时的卡顿。 */
@Mod.EventBusSubscriber(value = Dist.CLIENT, modid = "ywzj_rvp")
public final class RVP_UiResources
        extends SimplePreparableReloadListener<NativeImage> {

    /**
     * Shared instance to register as the reload listener; all other state is static, so
     * registering a second instance would share it.
     */
    public static final RVP_UiResources INSTANCE = new RVP_UiResources();
    private static final String[] TEMPLATES = {
            "screens/rvp_variants.html",
            "screens/rvp_equipment.html"
    };
    /**
     * Template path to the HTML text last warmed; a template is only rebuilt when its text differs
     * from this entry.
     */
    private static final Map<String, String> preparedTemplates = new HashMap<>();
    /**
     * Icon paths still waiting to be requested; one is taken per frame.
     */
    private static final ArrayDeque<String> icons = new ArrayDeque<>();
    /**
     * Every icon path ever queued since the last reset, so an icon shared by several vehicles is
     * requested only once.
     */
    private static final Set<String> requestedIcons = new HashSet<>();
    /**
     * Vehicle whose icons were last queued, so the same vehicle is not rescanned every 20 ticks.
     */
    private static UUID lastVehicle;
    private static long nextVehicleCheck;
    private static boolean fontsPrepared;
    private static boolean mapPrepared;

    private RVP_UiResources() {
    }

    @Override
    protected NativeImage m_5944_(ResourceManager manager, ProfilerFiller profiler) {
        try {
            // Returning null when loading fails still lets the apply step run, with a null
            // backdrop.
            return RVP_WorkshopPreview.prepareBackdrop(manager);
        } catch (IOException exception) {
            LogUtils.getLogger().warn("[RVP] 无法预加载改装背景", exception);
            return null;
        }
    }

    @Override
    protected void m_5787_(NativeImage background, ResourceManager manager, ProfilerFiller profiler) {
        RVP_WorkshopPreview.installBackdrop(background);
        preparedTemplates.clear();
        // Clearing these flags together with the template map restarts the whole template warm-up
        // chain after a reload.
        mapPrepared = false;
        fontsPrepared = false;
        clearWorldResources();
    }

    @SubscribeEvent
    public static void onFrame(TickEvent.RenderTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.m_91265_() != null) {
            return;
        }
        // 分阶段预热，避免一帧内同时执行文档构造、纹理上传和载具扫描
        if (minecraft.f_91073_ == null || minecraft.f_91080_ instanceof ReceivingLevelScreen) {
            prepareTemplate();
            return;
        }
        if (minecraft.f_91074_ == null || minecraft.f_91080_ != null) {
            return;
        }
        // Buffers are prepared before any vehicle scan; the short-circuit means the glass buffers
        // are only tried once prepareOne reports true, and scanning waits until both do.
        if (!RVP_MapFrost.prepareOne() || !RVP_HitIndicatorOverlay.prepareGlassBuffers()) {
            return;
        }

        long tick = minecraft.f_91073_.m_46467_();
        if (tick >= nextVehicleCheck) {
            // Scanning at most once per 20 level ticks keeps the entity search off most frames; a
            // reset sets nextVehicleCheck to 0 so the next frame scans at once.
            nextVehicleCheck = tick + 20L;
            // Preference order: the vehicle the player is riding, then the vehicle under the
            // crosshair hit, then the closest vehicle in a box grown by 16 around the player.
            AbstractVehicle vehicle = minecraft.f_91074_.m_20202_() instanceof AbstractVehicle riding
                    ? riding
                    : minecraft.f_91077_ instanceof EntityHitResult hit
                    && hit.m_82443_() instanceof AbstractVehicle aimed
                    ? aimed : null;
            if (vehicle == null) {
                vehicle = minecraft.f_91073_.m_45976_(AbstractVehicle.class,
                                minecraft.f_91074_.m_20191_().m_82400_(16.0)).stream()
                        .min(Comparator.comparingDouble(minecraft.f_91074_::m_20280_))
                        .orElse(null);
            }
            // A new vehicle's icons are only queued when its UUID differs from the last one
            // scanned.
            if (vehicle != null && !vehicle.m_20148_().equals(lastVehicle)) {
                lastVehicle = vehicle.m_20148_();
                for (RVP_WorkshopStation station : RVP_WorkshopStation.collect(vehicle)) {
                    for (int i = 0; i < station.size(); i++) {
                        ResourceLocation id = station.weapon(i).getData().getWeaponId();
                        // For a weapon id "ns:gun" this yields "icons/workshop/ns/gun.png", looked
                        // up as "apricityui:apricity/icons/workshop/ns/gun.png". Only icons whose
                        // resource exists are queued, and the set add keeps duplicates out.
                        String path = "icons/workshop/" + id.m_135827_()
                                + "/" + id.m_135815_() + ".png";
                        if (minecraft.m_91098_().m_213713_(
                                new ResourceLocation(
                                        "apricityui", "apricity/" + path)).isPresent()
                                && requestedIcons.add(path)) {
                            icons.add(path);
                        }
                    }
                }
            }
        }
        if (!icons.isEmpty()) {
            // Only one asynchronous image request is issued per frame to spread texture loading.
            ImageAsyncHandler.INSTANCE.request(icons.removeFirst());
        }
    }

    private static void prepareTemplate() {
        // The first call only warms the font family and returns, so the font work and the template
        // builds fall on different frames.
        if (!fontsPrepared) {
            fontsPrepared = true;
            Text.warmUpFontFamily("\"Microsoft YaHei\",\"Segoe UI\",sans-serif");
            return;
        }
        for (String path : TEMPLATES) {
            String html = HTML.getTemple(path);
            // Templates with no HTML, or with text unchanged since their last warm-up, are
            // skipped.
            if (html == null || html.equals(preparedTemplates.get(path))) {
                continue;
            }
            // The text is recorded before building, so a template that throws is not retried every
            // frame until its text changes.
            preparedTemplates.put(path, html);
            Document document = null;
            try {
                document = Document.create(path);
                document.setManuallyRendered(true);
                document.commitRenderState();
            } catch (RuntimeException exception) {
                LogUtils.getLogger().warn("[RVP] 无法预热界面模板 {}", path, exception);
            } finally {
                if (document != null) {
                    // The throwaway document is removed whether or not building succeeded; only
                    // the warm-up side effects are kept.
                    document.remove();
                }
            }
            // At most one template is built per call.
            return;
        }
        // Reached only once no template needs rebuilding; the map screen is then constructed once
        // and discarded to warm its setup.
        if (!mapPrepared) {
            mapPrepared = true;
            new RVP_TacticalMapScreen();
        }
    }

    /** 登出世界时释放与世界相关的资源。 */
    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        clearWorldResources();
    }

    /** 清理世界或资源重载带来的状态；背景纹理仍属于常驻 UI 资源。 */
    private static void clearWorldResources() {
        RVP_MapFrost.release();
        RVP_HitIndicatorOverlay.releaseGlassBuffers();
        icons.clear();
        // Clearing the dedupe set and lastVehicle lets icons be queued again for the same vehicle
        // after a logout or a reload.
        requestedIcons.clear();
        lastVehicle = null;
        nextVehicleCheck = 0L;
    }
}
