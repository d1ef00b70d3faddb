/*
 * Client screen that fills an HTML document with the vehicle's hull health and per-category part
 * lists. When the vehicle has maintenance, it also shows two drag-sortable repair queues, and it
 * draws the vehicle's skeleton natively over the document's skeleton canvas. m_7856_ binds
 * elements and listeners and does a full refresh, and m_86600_ repeats the refresh every fifth
 * call. Clicks, drags and the maintenance key edit a queue or send a maintenance request. Queue
 * edits are stored in RVP_ClientRepairOrderState and sent to the server as C2SSetRepairOrder. The
 * skeleton rectangle is measured before each document render, and nothing is drawn until one has
 * been accepted.
 */
package org.zenmerio.rvp.client.screen;

import com.mojang.blaze3d.vertex.PoseStack;
import com.sighs.apricityui.init.Document;
import com.sighs.apricityui.init.Element;
import com.sighs.apricityui.screen.ApricityScreen;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.language.I18n;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.zenmerio.rvp.client.RVP_Keys;
import org.zenmerio.rvp.client.state.RVP_ClientBoneModuleState;
import org.zenmerio.rvp.client.state.RVP_ClientMaintenanceState;
import org.zenmerio.rvp.client.state.RVP_ClientRepairOrderState;
import org.zenmerio.rvp.maintenance.RVP_RepairPlanner;
import org.zenmerio.rvp.maintenance.network.C2SSetRepairOrder;
import org.zenmerio.rvp.maintenance.network.C2SUseMaintenance;
import org.zenmerio.rvp.network.RVP_Network;
import org.zenmerio.rvp.util.RVP_VehicleSeatAccess;
import org.zenmerio.rvp.vehicle.BoneModuleType;
import org.zenmerio.rvp.weapon.damage.RVP_VehicleHitboxFactorManager;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;

/**
 * 装备面板：AUI 信息洁净画布 + 原生整车骨骼视图。
 *
 */
@OnlyIn(Dist.CLIENT)
public class RVP_EquipPanelScreen extends ApricityScreen {
    /**
     * The vehicle whose state every refresh, queue edit and network message refers to, by its
     * m_19879_ id.
     */
    private final AbstractVehicle vehicle;
    private Document document;
    private Element skeletonCanvas;
    private List<RVP_EquipPanelData.Category> categories = List.of();
    /**
     * The order last drawn by drawQueue; refresh compares against it to decide whether the queue
     * needs rebuilding.
     */
    private RVP_ClientRepairOrderState.Order displayedOrder;
    /**
     * Bones from the latest repair forecast, highlighted in the skeleton only while the pointer is
     * over the repair-preview element.
     */
    private Set<String> previewBones = Set.of();
    private String categoryTitle = "";
    private boolean showEra;
    /**
     * Maps each bone in the shown queue to its row element, in queue order; the drag code relies
     * on this order to count the drop position.
     */
    private final Map<String, Element> queueRows = new LinkedHashMap<>();
    /**
     * Non-null while a left-button press on a queue row is being tracked; it also pauses the
     * periodic refresh.
     */
    private String draggedBone;
    private boolean draggedEra;
    private boolean dragMoved;
    private double dragStartX;
    private double dragStartY;
    /**
     * Position among the queue rows other than the dragged one, computed on each drag event and
     * used when the button is released.
     */
    private int dropIndex;
    private int refreshTicks;
    /**
     * Accepted skeleton rectangle in screen pixels; it stays unused until skeletonRectValid is
     * set.
     */
    private int skeletonRectX0;
    private int skeletonRectY0;
    private int skeletonRectX1;
    private int skeletonRectY1;
    private boolean skeletonRectValid;
    /**
     * Raw canvas rectangle from the most recent query, in document units, kept so the next query
     * can tell whether the layout has settled.
     */
    private double skeletonRectFreshX;
    private double skeletonRectFreshY;
    private double skeletonRectFreshW;
    private double skeletonRectFreshH;
    private boolean skeletonRectFreshValid;

    public RVP_EquipPanelScreen(AbstractVehicle vehicle) {
        super("screens/rvp_equipment.html");
        this.vehicle = vehicle;
        setPauseGame(false);
        setShowDefaultBackground(false);
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        document = getLinkedDocument();
        if (document == null) return;
        // pixelScale combines the document render scale with f_96541_.m_91268_().m_85449_(); below
        // 0.90 the frame switches to the compact class.
        double pixelScale = document.getViewport().renderScale() * f_96541_.m_91268_().m_85449_();
        Element frame = el("equipment-frame");
        frame.setClassName(pixelScale < 0.90 ? "frame compact" : "frame");
        // Text variables grow only when pixelScale is under 0.94, for example pixelScale 0.5 gives
        // factor 1.88 and --eq-base becomes round(17 * 1.88) = 32px, while pixelScale 1.0 keeps
        // 17px.
        double factor = Math.max(1.0, 0.94 / pixelScale);
        frame.setInlineStyleProperty("--eq-base", Math.round(17 * factor) + "px");
        frame.setInlineStyleProperty("--eq-detail", Math.round(15 * factor) + "px");
        frame.setInlineStyleProperty("--eq-heading", Math.round(19 * factor) + "px");
        frame.setInlineStyleProperty("--eq-title", Math.round(22 * factor) + "px");
        // Re-running m_7856_ drops any drag in progress and forgets both skeleton rectangles, so
        // the canvas position is measured again from scratch.
        draggedBone = null;
        skeletonCanvas = el("skeleton-canvas");
        skeletonRectFreshValid = false;
        skeletonRectValid = false;
        el("vehicle-name").setTextContent(vehicle.m_5446_().getString());
        el("close-button").setAttribute("aria-label", I18n.m_118938_("gui.done"));
        el("close-button").addEventListener("click", event -> m_7379_());
        el("era-tab").addEventListener("click", event -> selectQueue(true));
        el("dev-tab").addEventListener("click", event -> selectQueue(false));
        el("repair-preview").addEventListener("click", event -> useMaintenance());
        // The mounted flag forces the category lists to be built even when the data equals the
        // initial empty list.
        refresh(true);
        // Sends a C2SSetRepairOrder carrying only the entity id, and only when the vehicle has
        // maintenance.
        if (RVP_EquipPanelData.hasMaintenance(vehicle))
            RVP_Network.CHANNEL.sendToServer(new C2SSetRepairOrder(vehicle.m_19879_()));
    }

    private Element el(String id) { return document == null ? null : document.getElementById(id); }

    @Override
    public void m_86600_() {
        super.m_86600_();
        // Returns before incrementing the counter, so counting pauses during a drag; otherwise a
        // refresh could rebuild the queue and clear the rows the drag is tracking.
        if (document == null || draggedBone != null || ++refreshTicks < 5) return;
        refreshTicks = 0;
        refresh(false);
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The canvas is measured before the document renders, so the native skeleton drawn
        // afterwards uses this frame's layout and appears on top of the document.
        if (document != null) querySkeletonCanvasRect();
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        // The forecast bones are highlighted only while the mouse is over the repair-preview
        // element.
        renderSkeletonNative(graphics, partialTick, over(el("repair-preview"), mouseX, mouseY));
    }

    private static void text(Element element, String value) {
        // Writes only when the text differs, so the frequent refreshes leave unchanged nodes
        // alone.
        if (!value.equals(element.getTextContent())) element.setTextContent(value);
    }

    private Element append(Element parent, String tag, String style, String value) {
        Element node = document.createElement(tag);
        node.setClassName(style);
        // An empty value leaves the node without text content, which lets callers create
        // containers such as buttons and rows.
        if (!value.isEmpty()) node.setTextContent(value);
        return parent.appendChild(node);
    }

    private String label(String key, Object... args) {
        // All screen strings live under the gui.ywzj_rvp.equipment. prefix, with args passed to
        // the format.
        return I18n.m_118938_("gui.ywzj_rvp.equipment." + key, args);
    }

    private void refresh(boolean mounted) {
        text(el("hp-text"), label("hull") + " " + (int) vehicle.getHealth() + "/" + (int) vehicle.getMaxHealth());
        // The width is a clamped percentage, and the maximum is floored at 1 to avoid division by
        // zero; for example, health 37.5 of 50 gives 75%.
        String width = Math.round(100 * Math.max(0f,
                Math.min(1f, vehicle.getHealth() / Math.max(1f, vehicle.getMaxHealth())))) + "%";
        Element bar = el("hp-fill");
        if (!width.equals(bar.getInlineStylePropertyValue("width"))) bar.setInlineStyleProperty("width", width);

        List<RVP_EquipPanelData.Category> next = RVP_EquipPanelData.buildCategories(vehicle);
        // Categories are compared by equals, so the lists are rebuilt only when the vehicle data
        // actually changed.
        boolean changed = mounted || !next.equals(categories);
        if (changed) {
            categories = next;
            // Keeps the selected tab if its title still exists; otherwise the first category is
            // selected, or the title becomes empty when there are none.
            if (categories.stream().noneMatch(category -> category.title().equals(categoryTitle)))
                categoryTitle = categories.isEmpty() ? "" : categories.get(0).title();
            drawCategories();
        }
        boolean repair = RVP_EquipPanelData.hasMaintenance(vehicle);
        String cls = repair ? "col repair" : "col repair hidden";
        if (!cls.equals(el("maint-panel").getAttribute("class"))) el("maint-panel").setClassName(cls);
        // Without maintenance the repair column is hidden, and the queue, forecast and status are
        // left as they were.
        if (!repair) return;

        RVP_ClientRepairOrderState.Order order = RVP_EquipPanelData.repairOrder(vehicle);
        // Each refresh copies the order from RVP_EquipPanelData into the client order state for
        // this entity.
        RVP_ClientRepairOrderState.set(vehicle.m_19879_(), order.eraBones(), order.deviceBones());
        if (changed || !order.equals(displayedOrder)) drawQueue(order);
        var forecast = RVP_EquipPanelData.repairForecast(vehicle);
        previewBones = forecast.bones();
        text(el("repair-forecast"), label("forecast", forecast.eraQuota(), forecast.deviceQuota()));

        var state = RVP_ClientMaintenanceState.get(vehicle.m_19879_());
        // Remaining ticks become whole seconds rounded up by (t + 19) / 20, so 21 ticks shows 2
        // and 20 ticks shows 1.
        String status = state == null ? label("repair_syncing")
                : state.isUsing() ? I18n.m_118938_("gui.ywzj_rvp.hud.value_repairing", (state.useRemain() + 19) / 20)
                : state.isCoolingDown() ? I18n.m_118938_("gui.ywzj_rvp.hud.value_cooling", (state.cooldownRemain() + 19) / 20)
                : maintenanceAvailable() ? I18n.m_118938_("gui.ywzj_rvp.hud.value_ready") : label("repair_unavailable");
        text(el("repair-state"), status);
        text(el("repair-key"), "[" + RVP_Keys.USE_MAINTENANCE.m_90863_().getString() + "]");
        boolean available = maintenanceAvailable();
        // The class and aria-disabled are rewritten on every refresh, so they follow availability
        // without a separate listener.
        el("repair-preview").setClassName(available ? "" : "unavailable");
        el("repair-preview").setAttribute("aria-disabled", Boolean.toString(!available));
    }

    private boolean maintenanceAvailable() {
        var state = RVP_ClientMaintenanceState.get(vehicle.m_19879_());
        // Maintenance needs a synced state that is neither in use nor cooling down, a vehicle that
        // is not destroyed, and isPrimaryPassenger accepting f_96541_.f_91074_.
        if (state == null || state.isUsing() || state.isCoolingDown() || vehicle.isDestroyed()
                || !RVP_VehicleSeatAccess.isPrimaryPassenger(f_96541_.f_91074_, vehicle)) return false;
        var binding = RVP_VehicleHitboxFactorManager.INSTANCE.resolveMaintenanceModule(vehicle);
        // A negative requireMaxAltitude means no limit; otherwise m_20186_ minus the level's
        // m_141937_ must not exceed it, so a limit of 10 passes at 8 and fails at 12.
        return binding != null
                && RVP_ClientBoneModuleState.isModuleActive(vehicle.m_19879_(), binding.bone(), BoneModuleType.MAINTENANCE)
                && (binding.config().requireMaxAltitude() < 0f
                || vehicle.m_20186_() - vehicle.m_9236_().m_141937_() <= binding.config().requireMaxAltitude());
    }

    private void useMaintenance() {
        // The same checks run before any packet is sent, so a click or key press while unavailable
        // sends nothing.
        if (maintenanceAvailable()) RVP_Network.CHANNEL.sendToServer(new C2SUseMaintenance(vehicle.m_19879_()));
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // The maintenance key is consumed here even when nothing is sent, so it never reaches the
        // default key handling.
        if (RVP_Keys.USE_MAINTENANCE.m_90832_(keyCode, scanCode)) {
            useMaintenance();
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    private void drawCategories() {
        Element nav = el("categories"), list = el("parts-list");
        // Both the tab bar and the parts list are rebuilt from scratch on every call.
        nav.replaceChildren();
        list.replaceChildren();
        if (categories.isEmpty()) append(list, "div", "empty", label("empty_parts"));
        for (RVP_EquipPanelData.Category category : categories) {
            boolean current = category.title().equals(categoryTitle);
            Element tab = append(nav, "button", current ? "category selected" : "category", "");
            tab.setAttribute("aria-pressed", Boolean.toString(current));
            append(tab, "span", "name", category.title());
            append(tab, "span", "summary", category.summary());
            // Each tab's handler captures its category, so switching tabs redraws and scrolls the
            // list back to the top without fetching the data again.
            tab.addEventListener("click", event -> {
                if (category.title().equals(categoryTitle)) return;
                categoryTitle = category.title();
                drawCategories();
                list.setScrollTop(0);
            });
            // Only the selected category contributes rows to the parts list.
            if (!current) continue;
            for (RVP_EquipPanelData.Row row : category.rows()) {
                // A row is clickable only when it names a queue and the vehicle has maintenance.
                boolean actionable = row.queueKey() != null && RVP_EquipPanelData.hasMaintenance(vehicle);
                Element item = append(list, actionable ? "button" : "div",
                        actionable ? "part action" : "part", "");
                append(item, "span", "idx", String.valueOf(row.index()));
                // The "__vehicle__" alias is shown as the category title instead.
                String alias = "__vehicle__".equals(row.alias()) ? category.title() : row.alias();
                String detail = row.extra() == null ? "" : row.extra();
                append(item, "span", "part-name", detail.isBlank() ? alias : alias + "\n" + detail);
                // Damaged takes precedence, so a damaged row shows as damaged even if it is also
                // active; an inactive, undamaged row shows as bad.
                String state = row.damaged() ? "damaged" : row.active() ? "ok" : "bad";
                append(item, "span", "status " + state, label("state_" + state));
                // Clicking moves the bone to position 0 of the era queue when queueKey is "era",
                // and of the device queue otherwise.
                if (actionable) item.addEventListener("click", event ->
                        editQueue("era".equals(row.queueKey()), row.boneName(), 0));
            }
        }
    }

    private void selectQueue(boolean era) {
        // Clicking the already selected tab does nothing, so the list keeps its scroll position.
        if (era == showEra) return;
        showEra = era;
        drawQueue(RVP_EquipPanelData.repairOrder(vehicle));
        el("queue-list").setScrollTop(0);
    }

    private void drawQueue(RVP_ClientRepairOrderState.Order order) {
        displayedOrder = order;
        el("era-tab").setClassName(showEra ? "tab selected" : "tab");
        el("dev-tab").setClassName(showEra ? "tab" : "tab selected");
        el("era-tab").setAttribute("aria-pressed", Boolean.toString(showEra));
        el("dev-tab").setAttribute("aria-pressed", Boolean.toString(!showEra));
        Element list = el("queue-list");
        list.replaceChildren();
        // The row map is cleared together with the DOM, so it never points at removed elements.
        queueRows.clear();
        List<String> bones = showEra ? order.eraBones() : order.deviceBones();
        if (bones.isEmpty()) append(list, "div", "empty", label("queue_empty"));
        for (int i = 0; i < bones.size(); i++) {
            String bone = bones.get(i);
            Element item = append(list, "div", "queue-row", "");
            item.setAttribute("data-bone", bone);
            queueRows.put(bone, item);
            // Queue positions are shown one-based.
            append(item, "span", "idx", Integer.toString(i + 1));
            // The matching part row, if any, supplies the "#index" prefix that links the queue
            // entry to the parts list.
            RVP_EquipPanelData.Row part = categories.stream().flatMap(category -> category.rows().stream())
                    .filter(row -> bone.equals(row.boneName())).findFirst().orElse(null);
            String name = RVP_VehicleHitboxFactorManager.INSTANCE.resolveHitboxDisplayNameLocalized(vehicle, bone);
            // When the resolver yields "__vehicle__", the title of the first category containing
            // that bone is used, and the raw value is kept if none contains it.
            if ("__vehicle__".equals(name))
                name = categories.stream().filter(category -> category.rows().stream().anyMatch(row -> bone.equals(row.boneName())))
                        .map(RVP_EquipPanelData.Category::title).findFirst().orElse(name);
            append(item, "span", "name", part == null ? name : "#" + part.index() + " " + name);
            int stage = RVP_EquipPanelData.boneStage(vehicle, bone);
            // Stage 1 shows as damaged and stage 2 or more as bad.
            String state = stage == 1 ? "damaged" : stage >= 2 ? "bad" : "ok";
            append(item, "span", "status " + state, label("state_" + state));
            append(item, "span", "drag-handle", "≡");
        }
    }

    private void editQueue(boolean eraQueue, String bone, int index) {
        // The order is read fresh rather than taken from displayedOrder, so a move applies to the
        // latest known queues.
        RVP_ClientRepairOrderState.Order order = RVP_EquipPanelData.repairOrder(vehicle);
        List<String> era = order.eraBones(), dev = order.deviceBones();
        if (eraQueue) era = RVP_RepairPlanner.move(era, bone, index);
        else dev = RVP_RepairPlanner.move(dev, bone, index);
        // After an edit the edited queue becomes the visible tab, which matters when a parts-list
        // click changes a queue that is not shown.
        showEra = eraQueue;
        drawQueue(saveOrder(era, dev));
        previewBones = RVP_EquipPanelData.repairForecast(vehicle).bones();
    }

    private RVP_ClientRepairOrderState.Order saveOrder(List<String> era, List<String> dev) {
        RVP_ClientRepairOrderState.set(vehicle.m_19879_(), era, dev);
        // The order is read back after being set, so both the packet and the redrawn queue use
        // what the state holds rather than the lists passed in.
        RVP_ClientRepairOrderState.Order order = RVP_ClientRepairOrderState.get(vehicle.m_19879_());
        RVP_Network.CHANNEL.sendToServer(new C2SSetRepairOrder(vehicle.m_19879_(),
                order.eraBones(), order.deviceBones()));
        return order;
    }

    private boolean over(Element node, double x, double y) {
        if (node == null || document == null) return false;
        Element.DOMRect box = node.getBoundingClientRect();
        double scale = document.getViewport().renderScale();
        // Bounding boxes are in document units and scaled by renderScale to match screen
        // coordinates; boxes are half-open, and zero-size elements never count as hit.
        return box.width > 0 && box.height > 0 && x >= box.x * scale && x < (box.x + box.width) * scale
                && y >= box.y * scale && y < (box.y + box.height) * scale;
    }

    @Override
    public boolean m_6375_(double x, double y, int button) {
        // A left press over the queue-list viewport that lands on a row starts a drag candidate
        // and is consumed.
        if (button == 0 && over(el("queue-list"), x, y))
            for (var row : queueRows.entrySet()) if (over(row.getValue(), x, y)) {
                draggedBone = row.getKey();
                draggedEra = showEra;
                dragStartX = x;
                dragStartY = y;
                dragMoved = false;
                return true;
            }
        return super.m_6375_(x, y, button);
    }

    @Override
    public boolean m_7979_(double x, double y, int button, double dx, double dy) {
        if (button == 0 && draggedBone != null) {
            // Movement latches once the pointer gets at least 3 pixels from the press point, and
            // smaller jitter is swallowed without any change.
            dragMoved |= Math.hypot(x - dragStartX, y - dragStartY) >= 3.0;
            if (!dragMoved) return true;
            dropIndex = 0;
            double scale = document.getViewport().renderScale();
            Element scroll = el("queue-list");
            Element.DOMRect viewport = scroll.getBoundingClientRect();
            double localY = y / scale;
            // Pointers within 22 document units of the list's top or bottom edge scroll it by 12
            // per drag event, and the scroll is clamped at 0 at the top.
            if (localY < viewport.y + 22) scroll.setScrollTop(Math.max(0, scroll.getScrollTop() - 12));
            else if (localY > viewport.y + viewport.height - 22) scroll.setScrollTop(scroll.getScrollTop() + 12);
            for (var row : queueRows.entrySet()) {
                row.getValue().setClassName(row.getKey().equals(draggedBone) ? "queue-row dragging" : "queue-row");
                if (row.getKey().equals(draggedBone)) continue;
                Element.DOMRect box = row.getValue().getBoundingClientRect();
                // dropIndex counts the other rows whose vertical midpoint is above the pointer; a
                // pointer below the first two rows' midpoints gives 2.
                if (y >= (box.y + box.height / 2) * scale) dropIndex++;
            }
            List<String> others = new ArrayList<>(queueRows.keySet());
            others.remove(draggedBone);
            // The marker goes before the row at dropIndex, or after the last row when the pointer
            // is below all of them.
            if (dropIndex < others.size()) queueRows.get(others.get(dropIndex)).setClassName("queue-row drop-before");
            else if (!others.isEmpty()) queueRows.get(others.get(others.size() - 1)).setClassName("queue-row drop-after");
            return true;
        }
        return super.m_7979_(x, y, button, dx, dy);
    }

    @Override
    public boolean m_6348_(double x, double y, int button) {
        if (button == 0 && draggedBone != null) {
            String bone = draggedBone;
            // draggedBone is cleared before the queue is rebuilt, which also lets the periodic
            // refresh resume.
            draggedBone = null;
            // The queue captured at press time is used even if the tab changed meanwhile; a press
            // without movement only redraws the current order, which removes any drag classes.
            if (dragMoved) editQueue(draggedEra, bone, dropIndex);
            else drawQueue(RVP_EquipPanelData.repairOrder(vehicle));
            return true;
        }
        return super.m_6348_(x, y, button);
    }

    private void renderSkeletonNative(GuiGraphics guiGraphics, float partialTick, boolean preview) {
        // Nothing is drawn until querySkeletonCanvasRect has accepted a rectangle.
        if (!skeletonRectValid) return;
        // m_280588_ here is paired with m_280618_ in the finally block, and m_85836_ with
        // m_85849_, so an exception during drawing still restores both.
        guiGraphics.m_280588_(skeletonRectX0, skeletonRectY0, skeletonRectX1, skeletonRectY1);
        PoseStack poseStack = guiGraphics.m_280168_();
        poseStack.m_85836_();
        try {
            // The skeleton is drawn 400 units further along z than the untranslated pose.
            poseStack.m_252880_(0, 0, 400);
            RVP_EquipSkeletonRenderer.render(guiGraphics, vehicle, skeletonRectX0, skeletonRectY0,
                    skeletonRectX1, skeletonRectY1, partialTick, preview ? previewBones : Set.of());
            guiGraphics.m_280262_();
        } finally {
            poseStack.m_85849_();
            guiGraphics.m_280618_();
        }
    }

    private void querySkeletonCanvasRect() {
        if (skeletonCanvas == null || document == null) return;
        Element.DOMRect rect = skeletonCanvas.getBoundingClientRect();
        // Rectangles of 8 units or less in either dimension are rejected, and an earlier accepted
        // rectangle is kept.
        boolean valid = rect.width > 8.0 && rect.height > 8.0;
        boolean stable = valid && skeletonRectFreshValid
                && Math.abs(rect.x - skeletonRectFreshX) <= 1.0
                && Math.abs(rect.y - skeletonRectFreshY) <= 1.0
                && Math.abs(rect.width - skeletonRectFreshW) <= 1.0
                && Math.abs(rect.height - skeletonRectFreshH) <= 1.0;
        skeletonRectFreshX = rect.x;
        skeletonRectFreshY = rect.y;
        skeletonRectFreshW = rect.width;
        skeletonRectFreshH = rect.height;
        skeletonRectFreshValid = valid;
        // 已有有效区域时，仅在前后两次查询一致后才更新，避免画布位置突跳。
        if (!valid || (!stable && skeletonRectValid)) return;
        double renderScale = document.getViewport().renderScale();
        // Flooring the start and ceiling the end ensures the pixel area covers the whole canvas; x
        // 10.4 and width 20 at scale 2 gives x0 20 and x1 ceil(60.8) = 61.
        skeletonRectX0 = (int) Math.floor(rect.x * renderScale);
        skeletonRectY0 = (int) Math.floor(rect.y * renderScale);
        skeletonRectX1 = (int) Math.ceil((rect.x + rect.width) * renderScale);
        skeletonRectY1 = (int) Math.ceil((rect.y + rect.height) * renderScale);
        skeletonRectValid = true;
    }
}
