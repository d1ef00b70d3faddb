/*
 * Runs a vehicle workshop screen on an ApricityUI document. It has slot rows for weapon stations,
 * paint, smoke colour and auxiliary options, a list of choices for the open panel, and a detail
 * column of stats, a flight-speed chart and damage tables, all drawn over a preview camera. Setup
 * in m_7856_ builds the slot rows and calls open, which rebuilds the choice buttons and then calls
 * refreshRows and refreshDetails; refreshDetails clears and rebuilds every fact from the current
 * RVP_WorkshopData snapshot. Weapon and paint choices take effect at once and show as pending
 * until the vehicle reports them or a 40-count runs out. The periodic override m_86600_ advances
 * trajectory sampling, scrolls labels, expires pending choices and refreshes every fifth vehicle
 * count; mouse overrides steer the active camera when the pointer is not over the interface.
 */
package org.zenmerio.rvp.client.screen;

import com.google.gson.JsonObject;
import com.sighs.apricityui.element.Canvas;
import com.sighs.apricityui.element.Select;
import com.sighs.apricityui.init.Document;
import com.sighs.apricityui.init.Element;
import com.sighs.apricityui.layout.Box;
import com.sighs.apricityui.screen.ApricityScreen;
import com.sighs.apricityui.style.Text;

import java.awt.image.BufferedImage;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.TreeSet;
import java.util.function.Function;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraftforge.common.ForgeConfigSpec;

import org.zenmerio.rvp.config.RVP_DeployableUavCatalog;
import org.zenmerio.rvp.config.RVP_VehicleExtendedConfigManager;
import org.zenmerio.rvp.config.RVP_WorkshopBallistics;
import org.zenmerio.rvp.config.RVP_WorkshopDamage;
import org.zenmerio.rvp.config.RVP_WorkshopData;
import org.zenmerio.rvp.entity.projectile.RVP_WorkshopTrajectory;
import org.zenmerio.rvp.weapon.data.RVP_EnumWeaponKind;
import org.zenmerio.rvp.weapon.data.RVP_Range;
import org.zenmerio.rvp.weapon.data.RVP_WeaponData;
import org.zenmerio.rvp.weapon.submunition.RVP_SubmunitionSpawner;
import org.zenmerio.vehicle.all.AllConfigs;
import org.zenmerio.vehicle.client.resource.ClientAssetsManager;
import org.zenmerio.vehicle.client.resource.vehicle.BaseDisplay;
import org.zenmerio.vehicle.custom.part.data.WeaponUnitData;
import org.zenmerio.vehicle.custom.weapon.data.BaseVehicleWeaponData;
import org.zenmerio.vehicle.custom.weapon.data.VehicleMissileWeaponData;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;
import org.zenmerio.vehicle.entity.vehicle.FixedWingVehicle;
import org.zenmerio.vehicle.entity.vehicle.RotaryWingVehicle;
import org.zenmerio.vehicle.network.Channel;
import org.zenmerio.vehicle.network.message.ClientVehicleChangeDisplay;
import org.zenmerio.vehicle.util.AuiTextHelper;
import org.zenmerio.vehicle.vehicle.part.PartUnit;
import org.zenmerio.vehicle.vehicle.part.WeaponUnit;
import org.zenmerio.vehicle.vehicle.weapon.AbstractVehicleWeapon;

/**
 * Keeps one panel open at a time and rebuilds the document's facts list each time refreshDetails
 * runs. Damage and speed selects live inside that list, so popups are closed before each rebuild.
 */
public class RVP_AuiVariantScreen extends ApricityScreen {
    /**
     * PROFILE shows vehicle stats with no choice list. The other four values are equipment panels
     * that the equipment tab can reopen.
     */
    private enum Panel {
        PROFILE, WEAPON, PAINT, SMOKE, AUXILIARY
    }

    private final AbstractVehicle vehicle;
    private final Screen parent;
    private final RVP_WorkshopPreview preview;
    private final RVP_WorkshopAuxiliary auxiliary;
    /**
     * Separate camera for the auxiliary preview vehicle. It is replaced each time the focused
     * auxiliary option changes, so zoom and drag reset per option.
     */
    private RVP_WorkshopPreview auxiliaryCamera;
    private SlotRow auxiliaryRow;
    /**
     * Applied auxiliary index seen at the last refresh. Setting it to -1 on entering the panel
     * makes the next periodic pass compare against a fresh value.
     */
    private int lastAppliedAuxiliary = -1;
    /**
     * Labels inside slot rows and the vehicle title; they are rebuilt during setup and scrolled on
     * every periodic call.
     */
    private final List<ScrollingLabel> slotLabels = new ArrayList<>();
    /**
     * Labels inside the current choice buttons; cleared whenever open or buildPaints rebuilds the
     * choices list.
     */
    private final List<ScrollingLabel> optionLabels = new ArrayList<>();
    /**
     * Weapon stations collected from the vehicle during setup. The position in this list is the
     * station index used by stationRows, stationIndex and pendingStation.
     */
    private List<RVP_WorkshopStation> stations = List.of();
    private final List<SlotRow> stationRows = new ArrayList<>();
    private List<ResourceLocation> paints = List.of();
    /**
     * WEAPON is the starting panel; setup switches to PROFILE when the vehicle has no stations,
     * because the weapon panel reads stations.get(stationIndex).
     */
    private Panel panel = Panel.WEAPON;
    /**
     * Equipment panel reopened by the equipment tab. It is updated whenever any non-profile panel
     * opens.
     */
    private Panel lastEquipment = Panel.WEAPON;
    /**
     * Icon path per weapon id. An empty string is cached too, so a weapon with no icon is not
     * looked up again until setup clears the map.
     */
    private final Map<ResourceLocation, String> weaponArt = new HashMap<>();
    private int stationIndex;
    private String filter = "";
    /**
     * Choice buttons in display order; a button's index here is the index passed to inspect and
     * compared with the selected index.
     */
    private final List<Element> optionRows = new ArrayList<>();
    /**
     * Paints that passed the current search filter, in the same order as optionRows while the
     * paint panel is open.
     */
    private final List<ResourceLocation> visiblePaints = new ArrayList<>();
    // Optimistic selection shown until the server confirms it or the tick countdown runs out
    private int pendingStation = -1;
    /**
     * pendingWeapon and pendingWeaponTicks only count while pendingStation is 0 or more; -1 means
     * no weapon choice is awaiting confirmation.
     */
    private int pendingWeapon = -1;
    private int pendingWeaponTicks;
    private ResourceLocation pendingPaint;
    private int pendingPaintTicks;
    /**
     * -2 differs from every value refreshDetails stores, including -1, so the first comparison
     * against it always differs.
     */
    private int lastEquipped = -2;
    /**
     * Index of the choice under the pointer or focus, or -1 when details should follow the
     * selected choice.
     */
    private int hovered = -1;
    /**
     * Mouse button that started a camera drag over the scene, or -1 when no drag is active.
     */
    private int dragButton = -1;
    private Document doc;
    /**
     * Snapshot from RVP_WorkshopData.current(), taken in refreshDetails. The periodic pass
     * compares its identity to notice a replaced snapshot.
     */
    private RVP_WorkshopData stats;
    /**
     * Damage target key used for every damage lookup. It stays the same across weapons, but falls
     * back to vehicle_default when the new weapon's target list lacks it.
     */
    private String damageTarget = "vehicle_default";
    /**
     * Weapon whose damage section was built last; when the weapon changes, the context and
     * expanded state reset.
     */
    private ResourceLocation damageWeapon;
    private RVP_WorkshopDamage.Context damageContext;
    private boolean damageExpanded;
    /**
     * Finished speed curves keyed by curveKey, valid only for flightWeapon and flightData.
     */
    private final Map<Integer, RVP_WorkshopTrajectory.Curve> curves = new HashMap<>();
    /**
     * Curve last painted to the chart canvas, used to skip repainting an unchanged chart.
     */
    private RVP_WorkshopTrajectory.Curve drawnCurve;
    private RVP_WeaponData flightWeapon;
    private RVP_WorkshopData flightData;
    /**
     * Trajectory simulation in progress for the current curve key, or null when none is running.
     */
    private RVP_WorkshopTrajectory sampling;
    private boolean speedExpanded;
    /**
     * True only while the last built facts include a speed panel; sampling and painting stop
     * otherwise.
     */
    private boolean speedVisible;
    /**
     * Starts at 100, one of LAUNCH_ALTITUDES, so the altitude select always has a matching option.
     */
    private int launchAltitude = 100;
    /**
     * Carrier speed step from 0 to MAX_CARRIER_STEP; step n means n thirds of carrierMaxSpeed.
     */
    private int carrierStep;
    private double carrierMaxSpeed;

    private static final List<Integer> LAUNCH_ALTITUDES =
            List.of(10, 100, 500, 1000, 1500, 2000, 2500);
    private static final int MAX_CARRIER_STEP = 3;
    /**
     * Damage stages shown before the source list is expanded.
     */
    private static final int COLLAPSED_SOURCES = 2;
    /**
     * DISTANCES and ANGLES form the impact table: one row per distance in metres, one cell per
     * angle in degrees, giving 6 by 4 cells.
     */
    private static final int[] DISTANCES = {10, 100, 500, 1000, 1500, 2000};
    private static final int[] ANGLES = {0, 30, 60, 80};
    /**
     * Key prefix for field labels; for example numeric("rpm", …) looks up FIELD + "rpm".
     */
    private static final String FIELD = "gui.ywzj_rvp.workshop.field.";
    /**
     * paintRow is built in every setup pass; smokeRow stays null unless the vehicle is a
     * FixedWingVehicle, and updateSwatch relies on that null check.
     */
    private SlotRow paintRow;
    private SlotRow smokeRow;

    public RVP_AuiVariantScreen(AbstractVehicle vehicle, Screen parent) {
        this(vehicle, parent, false);
    }

    /**
     * openAuxiliary only chooses the auxiliary panel when the vehicle has auxiliary options.
     * Otherwise the screen starts on the weapon panel.
     */
    RVP_AuiVariantScreen(AbstractVehicle vehicle, Screen parent, boolean openAuxiliary) {
        super("screens/rvp_variants.html");
        // The main preview is created with false and the auxiliary camera with true, so the flag
        // differs between the two previews.
        this.preview = new RVP_WorkshopPreview(vehicle, false);
        this.auxiliary = new RVP_WorkshopAuxiliary(vehicle);
        if (openAuxiliary && !auxiliary.options.isEmpty()) panel = Panel.AUXILIARY;
        this.vehicle = vehicle;
        this.parent = parent;
        this.setPauseGame(false);
        this.setShowDefaultBackground(false);
    }

    @Override
    protected void m_7856_() {
        // Builds the interface once the linked document exists. Every step below reads elements by
        // id, so a null document stops setup and later overrides also check for it.
        super.m_7856_();
        doc = this.getLinkedDocument();
        if (doc == null) return;
        // Adds the compact class when either value read here falls below 1080 or 600.
        if (f_96541_.m_91268_().m_85441_() < 1080 || f_96541_.m_91268_().m_85442_() < 600)
            el("workshop").setClassName("compact");
        stations = RVP_WorkshopStation.collect(vehicle);
        // Collects every variable display from the display groups of the vehicle's displays,
        // removes duplicate ids and sorts by full id text, so choice indexes stay stable between
        // builds.
        paints = ClientAssetsManager.INSTANCE.getVehicleDisplay(vehicle.getDisplayId()).stream()
                .flatMap(display -> ClientAssetsManager.INSTANCE.getVariableDisplay(display.getDisplayGroup()).stream())
                .map(BaseDisplay::getDisplayId).distinct()
                .sorted(Comparator.comparing(ResourceLocation::toString)).toList();
        // A stored station index can fall out of range when setup runs again with fewer stations.
        // Reset it, and on an empty station list move away from the weapon panel, which would
        // otherwise index an empty list.
        if (stationIndex >= stations.size()) {
            stationIndex = 0;
            if (stations.isEmpty()) {
                if (panel == Panel.WEAPON) panel = Panel.PROFILE;
                if (lastEquipment == Panel.WEAPON) lastEquipment = Panel.PAINT;
            }
        }
        // Icons are looked up again each setup pass, so newly added icon resources are found.
        weaponArt.clear();
        // Drops a pending choice whose station no longer exists, which equipped() and the periodic
        // pass would otherwise read out of range.
        if (pendingStation >= stations.size()) pendingStation = -1;
        stationRows.clear();
        slotLabels.clear();
        Element slots = el("slots");
        for (int i = 0; i < stations.size(); i++) {
            // Copy of the loop index for the lambda; each row opens the weapon panel on its own
            // station.
            final int station = i;
            stationRows.add(row(slots, stations.get(i).title(), () -> {
                stationIndex = station;
                open(Panel.WEAPON);
            }));
        }
        paintRow = row(slots, I18n.m_118938_("gui.ywzj_rvp.workshop.paint"), () -> open(Panel.PAINT));
        if (vehicle instanceof FixedWingVehicle) {
            // Only fixed-wing vehicles get the smoke row and colour bindings; the r, g and b
            // sliders and number fields are bound to the common smoke config values.
            smokeRow = row(slots, I18n.m_118938_("ui.aerobatic_smoke"), () -> open(Panel.SMOKE));
            bindColor("r", AllConfigs.common.aerobaticSmokeR);
            bindColor("g", AllConfigs.common.aerobaticSmokeG);
            bindColor("b", AllConfigs.common.aerobaticSmokeB);
        }
        if (!auxiliary.options.isEmpty()) {
            // open calls enter for the auxiliary panel itself, so it is called here only when
            // setup will not open that panel.
            if (panel != Panel.AUXILIARY) auxiliary.enter();
            auxiliaryRow = row(slots, I18n.m_118938_("gui.ywzj_rvp.auxiliary.entry"),
                    () -> open(Panel.AUXILIARY));
        }
        el("profile-tab").addEventListener("click", event -> open(Panel.PROFILE));
        el("equipment-tab").addEventListener("click", event -> open(lastEquipment));
        Element title = el("vehicle-title");
        Element name = child(title, "span", "ticker-text", vehicle.m_5446_().getString());
        // The title is both frame and button of its label, so short titles are centred instead of
        // left-aligned.
        slotLabels.add(new ScrollingLabel(title, name, title));
        title.addEventListener("click", event -> open(Panel.PROFILE));
        el("reset-view").addEventListener("click", event -> camera().reset());
        el("close-button").addEventListener("click", event -> m_7379_());
        Element search = el("paint-search");
        search.setAttribute("placeholder", I18n.m_118938_("screen.search"));
        // Restores the previous filter text when setup runs again; buildPaints reads the same
        // filter field.
        search.setValue(filter);
        // Both input and change fire on edits; filterPaint ignores a value equal to the current
        // filter, so the second event does nothing.
        search.addEventListener("input", event -> filterPaint(search.getValue()));
        search.addEventListener("change", event -> filterPaint(search.getValue()));
        // Reopens the remembered panel, which builds the choices and fills rows and details.
        open(panel);
    }

    private Element el(String id) {
        return doc.getElementById(id);
    }

    /**
     * Creates an element with a class, sets text only when it is non-empty, and appends it to
     * parent.
     */
    private Element child(Element parent, String tag, String className, String text) {
        Element element = doc.createElement(tag);
        element.setClassName(className);
        if (!text.isEmpty()) element.setTextContent(text);
        return parent.appendChild(element);
    }

    /**
     * Builds a slot button: a scrolling caption, a load area holding a scrolling value label and a
     * bay for art, and a plaque. The returned record keeps the pieces setRow updates.
     */
    private SlotRow row(Element parent, String label, Runnable action) {
        Element button = child(parent, "button", "slot", "");
        button.setAttribute("type", "button");
        scrollingLabel(button, "caption", label, slotLabels, button);
        Element load = child(button, "span", "load", "");
        Element value = scrollingLabel(load, "value", "", slotLabels, button);
        Element bay = child(load, "span", "bay", "");
        Element plaque = child(button, "span", "plaque", "");
        button.addEventListener("click", event -> action.run());
        return new SlotRow(button, value, bay, plaque);
    }

    private record SlotRow(Element button, Element label, Element bay, Element plaque) {
    }

    /**
     * Writes text and class only when they change. The plaque shows art only on the active row,
     * and stays as it was when the row is inactive.
     */
    private void setRow(SlotRow row, String label, String art, boolean active) {
        if (!label.equals(row.label().getTextContent())) row.label().setTextContent(label);
        String className = active ? "slot active" : "slot";
        if (!className.equals(row.button().getClassName())) row.button().setClassName(className);
        art(row.bay(), art);
        if (active) art(row.plaque(), art);
    }

    /**
     * Returns "" for an index out of range, which art draws as the placeholder mark. Otherwise it
     * tries the weapon's custom icon path first, then icons/workshop/<namespace>/<path>.png, and
     * returns the first that exists with a leading slash.
     */
    private String artwork(RVP_WorkshopStation station, int index) {
        if (index < 0 || index >= station.size()) return "";
        AbstractVehicleWeapon<?> weapon = station.weapon(index);
        BaseVehicleWeaponData data = weapon.getData();
        return weaponArt.computeIfAbsent(data.getWeaponId(), key -> {
            String custom = data instanceof RVP_WeaponData rvp ? rvp.getWorkshopIcon() : "";
            String path = workshopIconPath(custom);
            if (!path.isEmpty() && workshopIconExists(path)) return "/" + path;
            path = "icons/workshop/" + key.m_135827_() + "/" + key.m_135815_() + ".png";
            return workshopIconExists(path) ? "/" + path : "";
        });
    }

    /**
     * Normalises a custom icon value. For example " \\tank\\gun.png" becomes "tank/gun.png", then
     * "icons/workshop/tank/gun.png"; a value already under icons/ is kept, and null, empty or
     * anything containing a colon gives "".
     */
    private static String workshopIconPath(String raw) {
        String value = raw == null ? "" : raw.trim().replace('\\', '/');
        while (value.startsWith("/")) value = value.substring(1);
        if (value.isEmpty() || value.contains(":")) return "";
        return value.startsWith("icons/") ? value : "icons/workshop/" + value;
    }

    private boolean workshopIconExists(String path) {
        // Icon paths are checked under the apricityui namespace with an apricity/ prefix; the
        // resource exists when the lookup returns a present Optional.
        var resource = new net.minecraft.resources.ResourceLocation("apricityui", "apricity/" + path);
        return f_96541_.m_91098_().m_213713_(resource).isPresent();
    }

    /**
     * Chooses the art by prefix: "/" gives an image, "#" a colour chip, and anything else,
     * including "", a two-layer placeholder mark. It skips rebuilding when children exist and
     * data-art already holds the same value.
     */
    private void art(Element parent, String value) {
        if (parent.getChildren().size() > 0 && value.equals(parent.getAttribute("data-art"))) return;
        parent.setAttribute("data-art", value);
        parent.setTextContent("");
        if (value.startsWith("/")) {
            Element image = child(parent, "img", "art-image", "");
            image.setAttribute("src", value);
            image.setAttribute("alt", "");
        } else if (value.startsWith("#")) {
            child(parent, "span", "art-chip", "").setInlineStyleProperty("background-color", value);
        } else {
            Element mark = child(parent, "span", "art-mark", "");
            child(mark, "span", "mark-back", "");
            child(mark, "span", "mark-front", "");
        }
    }

    /**
     * Wraps text in a frame span and an inner span, and registers them with the list that update
     * walks. Returns the inner span so callers can change its text later.
     */
    private Element scrollingLabel(Element parent, String className, String text,
                                   List<ScrollingLabel> labels, Element button) {
        Element frame = child(parent, "span", className + " ticker-frame", "");
        Element ink = child(frame, "span", "ticker-text", text);
        labels.add(new ScrollingLabel(frame, ink, button));
        return ink;
    }

    private static final class ScrollingLabel {
        final Element frame;
        final Element ink;
        final Element button;
        /**
         * Pixels the text overflows its frame; 0 means no scrolling and no hover tooltip.
         */
        int travel;
        /**
         * Last translateX written. MIN_VALUE forces the first update to write a style.
         */
        int previousX = Integer.MIN_VALUE;
        long started;
        long hoveredSince;
        String previousText = "";

        ScrollingLabel(Element frame, Element ink, Element button) {
            this.frame = frame;
            this.ink = ink;
            this.button = button;
        }

        // Scrolls overflowing text back and forth, pausing at each end
        void update(long now) {
            // Skips frames not laid out yet. travel is recomputed from the measured line on every
            // call.
            double viewport = Box.of(frame).innerSize().width();
            if (viewport <= 0) return;
            String text = ink.getTextContent();
            double measured = Text.measureLine(Text.of(ink), text);
            int nextTravel = Math.max(0, (int) Math.ceil(measured - viewport));
            // A change in overflow or text restarts the scroll cycle and the hover delay.
            if (travel != nextTravel || !text.equals(previousText)) {
                travel = nextTravel;
                previousText = text;
                started = now;
                hoveredSince = 0;
            }
            // Centres text that fits when the frame is its own button, as with the vehicle title;
            // when travel is positive the scroll offset below replaces this value.
            int x = frame == button ? (int) Math.round((viewport - measured) / 2.0) : 0;
            // Cycle: 1000 ms paused at the start, 24 ms per pixel moving, 1000 ms paused at the
            // end, then the way back. For travel 48 the motion is 1152 ms and the cycle 4304 ms;
            // at phase 1576, offset 576 gives x = -24.
            if (travel > 0) {
                long pause = 1000;
                long motion = Math.max(1, travel * 24L);
                long phase = (now - started) % (pause * 2 + motion * 2);
                // On the way out the offset is phase minus pause; on the way back it counts down
                // from the cycle's end. Clamping to 0..motion turns the excess into the two
                // pauses.
                long offset = phase < pause + motion
                        ? phase - pause : pause * 2 + motion * 2 - phase;
                x = -(int) Math.round((double) (travel
                        * Math.max(0, Math.min(motion, offset))) / motion);
            }
            if (x != previousX) {
                ink.setInlineStyleProperty("transform", "translateX(" + x + "px)");
                previousX = x;
            }
        }

        /**
         * Caller passes coordinates already divided by the render scale. Returns true once the
         * label has overflowed and been hovered or its button focused for at least 650 ms.
         */
        boolean hint(double mouseX, double mouseY, long now) {
            Element.DOMRect box = frame.getBoundingClientRect();
            boolean hovering = frame.isHover && mouseX >= box.x && mouseX < box.x + box.width
                    && mouseY >= box.y && mouseY < box.y + box.height;
            // A label that fits, or one neither hovered nor focused, clears its timer so the delay
            // starts over next time.
            if (travel <= 0 || !hovering && !button.isFocus) {
                hoveredSince = 0;
                return false;
            }
            if (hoveredSince == 0) hoveredSince = now;
            return now - hoveredSince >= 650;
        }
    }

    /**
     * options, choices and detail-art use flex layout when shown; other ids use block.
     */
    private void show(String id, boolean visible) {
        el(id).setInlineStyleProperty("display", visible ? switch (id) {
            case "options", "choices", "detail-art" -> "flex";
            default -> "block";
        } : "none");
    }

    /**
     * Switches panels and rebuilds the choices list from scratch. The scroll position, hover and
     * filtered paint list are cleared, and rows and details are refreshed to match the new panel.
     */
    private void open(Panel target) {
        if (target == Panel.AUXILIARY) {
            // Entering the auxiliary panel calls enter() each time, and resetting
            // lastAppliedAuxiliary makes the next periodic pass refresh rows and details.
            auxiliary.enter();
            lastAppliedAuxiliary = -1;
        }
        panel = target;
        // The profile panel is never stored, so the equipment tab always reopens an equipment
        // panel.
        if (target != Panel.PROFILE) lastEquipment = target;
        el("profile-tab").setClassName(target == Panel.PROFILE ? "tab current" : "tab");
        el("equipment-tab").setClassName(target == Panel.PROFILE ? "tab" : "tab current");
        el("profile-tab").setAttribute("aria-pressed", Boolean.toString(target == Panel.PROFILE));
        el("equipment-tab").setAttribute("aria-pressed", Boolean.toString(target != Panel.PROFILE));
        hovered = -1;
        lastEquipped = -2;
        show("options", target != Panel.PROFILE);
        show("choices", target == Panel.WEAPON || target == Panel.PAINT
                || target == Panel.AUXILIARY);
        show("aux-actions", target == Panel.AUXILIARY);
        show("options-title", target == Panel.PAINT || target == Panel.SMOKE);
        show("paint-search", target == Panel.PAINT);
        show("smoke", target == Panel.SMOKE);
        show("no-results", false);
        el("choices").setTextContent("");
        el("choices").setScrollTop(0);
        optionRows.clear();
        optionLabels.clear();
        visiblePaints.clear();
        if (target == Panel.WEAPON) {
            // Relies on stations being non-empty; setup moves the weapon panel to profile when
            // they are empty.
            RVP_WorkshopStation station = stations.get(stationIndex);
            for (int i = 0; i < station.size(); i++) {
                int weapon = i;
                option(station.weapon(i).getDisplayName().getString(), artwork(station, i),
                        () -> equipWeapon(weapon));
            }
        } else if (target == Panel.AUXILIARY) {
            for (int i = 0; i < auxiliary.options.size(); i++) {
                int index = i;
                // Auxiliary choices have no art. Clicking one chooses it through the auxiliary
                // helper, then refreshes details; the periodic pass refreshes rows once the
                // applied index changes.
                option(RVP_WorkshopAuxiliary.resolveOptionName(auxiliary.options.get(i)), "", () -> {
                    auxiliary.choose(index);
                    clickSound();
                    refreshDetails();
                });
            }
        } else if (target == Panel.PAINT) {
            el("options-title").setTextContent(I18n.m_118938_("screen.vehicle_modding_tool.catalog"));
            buildPaints();
        } else if (target == Panel.SMOKE) {
            el("options-title").setTextContent(I18n.m_118938_("ui.aerobatic_smoke"));
        }
        refreshRows();
        refreshDetails();
    }

    /**
     * Appends a choice button whose index is its position in optionRows. Hover and focus show its
     * details; leaving or blurring returns details to the selected choice.
     */
    private void option(String name, String art, Runnable action) {
        int index = optionRows.size();
        Element button = child(el("choices"), "button", "option", "");
        button.setAttribute("type", "button");
        art(child(button, "span", "option-art", ""), art);
        scrollingLabel(button, "option-name", name, optionLabels, button);
        button.addEventListener("mouseenter", event -> inspect(index));
        button.addEventListener("focus", event -> inspect(index));
        button.addEventListener("mouseleave", event -> inspect(-1));
        button.addEventListener("blur", event -> inspect(-1));
        button.addEventListener("click", event -> action.run());
        optionRows.add(button);
    }

    private void inspect(int index) {
        if (hovered == index) return;
        hovered = index;
        refreshDetails();
    }

    /**
     * Rebuilds only the paint choices, not the whole panel, and clears hover so details follow the
     * selected paint.
     */
    private void filterPaint(String value) {
        if (filter.equals(value)) return;
        filter = value;
        hovered = -1;
        buildPaints();
        refreshDetails();
    }

    private void buildPaints() {
        el("choices").setTextContent("");
        optionRows.clear();
        optionLabels.clear();
        visiblePaints.clear();
        // Matching ignores case and uses the full namespace:path text, while buttons show only the
        // path. An empty filter matches every paint.
        String needle = filter.strip().toLowerCase(Locale.ROOT);
        for (ResourceLocation paint : paints) {
            if (!paint.toString().toLowerCase(Locale.ROOT).contains(needle)) continue;
            visiblePaints.add(paint);
            option(paint.m_135815_(), "", () -> {
                // Sends a ClientVehicleChangeDisplay for this vehicle and paint, then shows the
                // paint as pending for 40 periodic calls or until the vehicle reports it.
                Channel.CHANNEL.sendToServer(new ClientVehicleChangeDisplay(
                        vehicle.m_19879_(), paint));
                pendingPaint = paint;
                pendingPaintTicks = 40;
                clickSound();
                refreshRows();
                refreshDetails();
            });
        }
        // Shows the empty-results note when no paint matches.
        show("no-results", visiblePaints.isEmpty());
    }

    /**
     * Switches the weapon on the current station. A station with one or no weapons has nothing to
     * switch to, and a vehicle that cannot be modded gets the blocked message instead; the message
     * is shown only when f_91074_ is set.
     */
    private void equipWeapon(int index) {
        RVP_WorkshopStation station = stations.get(stationIndex);
        if (station.size() <= 1) return;
        if (!RVP_VehicleExtendedConfigManager.INSTANCE.canModVehicle(vehicle)) {
            if (f_96541_.f_91074_ != null) {
                f_96541_.f_91074_.m_5661_(Component.m_237115_(
                        "message.ywzj_rvp.modding_blocked"), true);
            }
            return;
        }
        // equip runs before the pending fields are set, and the pending weapon is shown until the
        // station reports it or 40 periodic calls pass.
        station.equip(vehicle, index);
        pendingStation = stationIndex;
        pendingWeapon = index;
        pendingWeaponTicks = 40;
        clickSound();
        refreshRows();
        refreshDetails();
    }

    private static void clickSound() {
        Minecraft.m_91087_().m_91106_().m_120367_(
                SimpleSoundInstance.m_263171_(SoundEvents.f_12490_, 1.0F));
    }

    /**
     * Pending choice for this station if one exists, otherwise the weapon the station reports.
     */
    private int equipped(int station) {
        return pendingStation == station ? pendingWeapon : stations.get(station).equipped();
    }

    /**
     * Pending paint while one is set, otherwise the vehicle's current display id.
     */
    private ResourceLocation paint() {
        return pendingPaint != null ? pendingPaint : vehicle.getDisplayId();
    }

    private void refreshRows() {
        for (int i = 0; i < stations.size(); i++) {
            RVP_WorkshopStation station = stations.get(i);
            // An equipped index out of range shows "—", and artwork gives "" for it, so the bay
            // shows the placeholder mark.
            int weapon = equipped(i);
            setRow(stationRows.get(i), weapon >= 0 && weapon < station.size()
                    ? station.weapon(weapon).getDisplayName().getString() : "—",
                    artwork(station, weapon), panel == Panel.WEAPON && stationIndex == i);
        }
        setRow(paintRow, paint().m_135815_(), "", panel == Panel.PAINT);
        // Until an auxiliary option is applied, the row shows the configure prompt, except while
        // its own panel is open, where it shows the applied name.
        if (auxiliaryRow != null) setRow(auxiliaryRow,
                auxiliary.appliedIndex() < 0 && panel != Panel.AUXILIARY
                        ? I18n.m_118938_("gui.ywzj_rvp.workshop.configure")
                        : auxiliary.appliedName(), "", panel == Panel.AUXILIARY);
        updateSwatch();
    }

    /**
     * Creates a new preview camera only when focus moves to a different option, so camera moves
     * persist while the same option stays focused.
     */
    private void focusAuxiliary(int index) {
        if (index == auxiliary.focusedIndex) return;
        auxiliary.focus(index);
        auxiliaryCamera = new RVP_WorkshopPreview(auxiliary.previewVehicle, true);
    }

    /**
     * Uses the auxiliary camera only on the auxiliary panel after one exists; otherwise uses the
     * main vehicle preview.
     */
    private RVP_WorkshopPreview camera() {
        return panel == Panel.AUXILIARY && auxiliaryCamera != null ? auxiliaryCamera : preview;
    }

    private void updateAuxiliaryStatus() {
        Element element = el("aux-state");
        String text = auxiliary.status();
        if (!text.equals(element.getTextContent())) element.setTextContent(text);
    }

    /**
     * Marks the selected choice, then rebuilds the detail column for the hovered choice, or the
     * selected one when nothing valid is hovered. On the weapon and paint panels, -1 from a
     * missing selection falls back to the current item.
     */
    private void refreshDetails() {
        int selected = switch (panel) {
            case WEAPON -> equipped(stationIndex);
            case PAINT -> visiblePaints.indexOf(paint());
            case AUXILIARY -> auxiliary.selectedIndex();
            default -> -1;
        };
        // Records what was selected so the periodic pass can refresh when the server-reported
        // selection moves.
        lastEquipped = selected;
        for (int i = 0; i < optionRows.size(); i++) {
            optionRows.get(i).setClassName(i == selected ? "option active" : "option");
            optionRows.get(i).setAttribute("aria-pressed", Boolean.toString(i == selected));
            if (panel == Panel.AUXILIARY) optionRows.get(i).setAttribute(
                    "aria-current", Boolean.toString(i == auxiliary.appliedIndex()));
        }
        int inspect = hovered >= 0 && hovered < optionRows.size() ? hovered : selected;
        // Refreshed on each rebuild; speedDetails compares this reference to decide whether cached
        // curves still apply.
        stats = RVP_WorkshopData.current();
        // The selects are children of facts, which is cleared just below; closing their popups
        // first keeps no popup open over removed elements.
        if (el("damage-target") instanceof Select targetSelect) targetSelect.closePopup();
        if (el("damage-context") instanceof Select contextSelect) contextSelect.closePopup();
        if (el("speed-altitude") instanceof Select altitudeSelect) altitudeSelect.closePopup();
        if (el("speed-carrier") instanceof Select carrierSelect) carrierSelect.closePopup();
        // speedDetails sets this again only if it builds a speed panel; otherwise sampling and
        // chart painting stop.
        speedVisible = false;
        el("facts").setTextContent("");
        show("detail-art", panel == Panel.WEAPON && inspect >= 0
                && inspect < stations.get(stationIndex).size());
        if (panel == Panel.WEAPON && inspect >= 0
                && inspect < stations.get(stationIndex).size()) {
            RVP_WorkshopStation station = stations.get(stationIndex);
            AbstractVehicleWeapon<?> weapon = station.weapon(inspect);
            art(el("detail-art"), artwork(station, inspect));
            weaponDetails(weapon);
        } else if (panel == Panel.AUXILIARY) {
            // Focuses the hovered option, or keeps the previous focus, with 0 when nothing was
            // focused. This also keeps the options.get call below in range.
            focusAuxiliary(inspect >= 0 ? inspect : Math.max(0, auxiliary.focusedIndex));
            RVP_DeployableUavCatalog.Option option = auxiliary.options.get(auxiliary.focusedIndex);
            vehicleDetails(RVP_WorkshopAuxiliary.resolveOptionName(option),
                    auxiliary.previewVehicle);
            // Shows the unavailable note when the focused option has no preview vehicle;
            // vehicleDetails handles the null by showing only the title.
            show("aux-unavailable", auxiliary.previewVehicle == null);
            updateAuxiliaryStatus();
        } else if (panel == Panel.PAINT) {
            // Shows details of the hovered paint, or of the current paint when no valid choice is
            // hovered.
            ResourceLocation paint = inspect >= 0 && inspect < visiblePaints.size()
                    ? visiblePaints.get(inspect) : paint();
            detail(paint.m_135815_(), ClientAssetsManager.INSTANCE.getVehicleDisplay(paint));
            fact("gui.ywzj_rvp.workshop.vehicle", vehicle.m_5446_().getString());
        } else if (panel == Panel.SMOKE) {
            detail(I18n.m_118938_("ui.aerobatic_smoke"), Optional.empty());
            fact("gui.ywzj_rvp.workshop.color", rgbText());
        } else vehicleDetails(vehicle.m_5446_().getString(), vehicle);
    }

    private void detail(String title, Optional<? extends BaseDisplay> display) {
        detail(title, display, "", "");
    }

    /**
     * Chooses the Chinese description when it is non-empty and the selected language is zh_cn,
     * else the English one, then the display's own description. The result goes through the I18n
     * lookup, so it may be a key or plain text.
     */
    private void detail(String title, Optional<? extends BaseDisplay> display,
                        String descriptionEN, String descriptionZH) {
        el("detail-title").setTextContent(title);
        String description = !descriptionZH.isEmpty()
                && f_96541_.m_91102_().m_264236_().equals("zh_cn") ? descriptionZH : descriptionEN;
        if (description.isEmpty()) description = display
                .map(BaseDisplay::getDescription).orElse("");
        if (!description.isBlank()) description = I18n.m_118938_(description);
        AuiTextHelper.setDescription(el("detail-copy"), description);
        show("detail-copy", !description.isBlank());
    }

    private void fact(String key, String value) {
        Element row = child(el("facts"), "div", "fact", "");
        child(row, "span", "fact-name", I18n.m_118938_(key));
        child(row, "span", "fact-value", value);
    }

    /**
     * Shows vehicle stats from the data snapshot. A null vehicle or missing data leaves only the
     * title and the display description, with no facts.
     */
    private void vehicleDetails(String title, AbstractVehicle vehicle) {
        RVP_WorkshopData.Vehicle data = vehicle == null ? null :
                stats.vehicle(vehicle.getVehicleId());
        Optional<? extends BaseDisplay> display = vehicle == null ? Optional.empty() :
                ClientAssetsManager.INSTANCE.getVehicleDisplay(vehicle.getDisplayId());
        detail(title, display, data == null ? "" : data.description(),
                data == null ? "" : data.descriptionCN());
        if (data == null) return;
        if (data.hasParts()) fact("gui.ywzj_rvp.workshop.field.crew",
                String.valueOf(vehicle.passengerCapacity()));
        numeric("health", data.health(), "");
        if (!data.mobility().isEmpty()) {
            child(el("facts"), "div", "fact-heading",
                    I18n.m_118938_("gui.ywzj_rvp.workshop.field.mobility"));
            data.mobility().forEach((key, value) -> {
                Element row = child(el("facts"), "div", "mobility-row", "");
                child(row, "span", "mobility-label", I18n.m_118938_(FIELD + key));
                Element track = child(row, "span", "meter-track", "");
                double maximum = stats.maximum(data, key);
                // Meter width is the absolute value as a percentage of stats.maximum for that key;
                // a non-positive maximum gives 0%.
                double percentage = maximum > 0 ? 100 * Math.abs(value) / maximum : 0;
                child(track, "span", "meter-fill", "").setInlineStyleProperty("width",
                        format(percentage) + "%");
                // Unit conversions: forward 0.5 gives 0.5 × 72 = 36 km/h. Airspeed 1.25 gives
                // round(900)/10 = 90 km/h, prefixed ≈ for fixed-wing types. Climb 0.3 gives ≈6
                // m/s, and turret 4.5 gives 4.5 × 20 = 90 °/s.
                String mobilityValue = switch (key) {
                    case "forward", "reverse" -> format(Math.abs(value) * 72) + " km/h";
                    case "airspeed" -> (data.type().endsWith(":fixed_wing_vehicle") ? "≈" : "")
                            + format(Math.round(value * 720) / 10.0) + " km/h";
                    case "climb" -> "≈" + format(Math.round(value * 200) / 10.0) + " m/s";
                    case "ceiling" -> format(value) + " m";
                    case "turret" -> format(value * 20.0) + " °/s";
                    default -> format(value);
                };
                child(row, "span", "meter-value", mobilityValue);
            });
        }
        String armor = RVP_WorkshopData.armorGrade(data.armor());
        if (!armor.isEmpty()) fact("gui.ywzj_rvp.workshop.field.armor",
                I18n.m_118938_(FIELD + "armor." + armor));
        // Largest zoom over seated weapon units that have an optical sight and data, using the
        // larger of min and max zoom. It stays null, and numeric skips the fact, when no unit
        // qualifies.
        Double zoom = null;
        for (PartUnit<?> part : vehicle.getPartUnits()) {
            if (!(part instanceof WeaponUnit weaponUnit) || !weaponUnit.isSeat()
                    || weaponUnit.getOpticalSightType() == WeaponUnitData.OpticalSightType.NONE
                    || weaponUnit.getData() == null) continue;
            double candidate = Math.max(weaponUnit.getData().getZoomMin(),
                    weaponUnit.getData().getZoomMax());
            if (zoom == null || candidate > zoom) zoom = candidate;
        }
        numeric("zoom", zoom, "×");
    }

    /**
     * Builds a weapon's details from its JSON entry in the snapshot. Without that entry only the
     * title and description show; otherwise facts, speed details and, when anything is worth
     * showing, the damage section are added.
     */
    private void weaponDetails(AbstractVehicleWeapon<?> weapon) {
        ResourceLocation id = weapon.getData().getWeaponId();
        JsonObject json = stats.weapon(id);
        detail(weapon.getDisplayName().getString(),
                ClientAssetsManager.INSTANCE.getWeaponDisplay(id),
                RVP_WorkshopData.text(json, "description"),
                RVP_WorkshopData.text(json, "description_CN"));
        if (json == null) return;
        RVP_WorkshopData.Weapon resolved = RVP_WorkshopData.weapon(json, weapon.getData());
        int capacity = weapon.getMaxCapacity();
        // Capacity is shown when the data defines one or the weapon unit's ammo capacity is not
        // -1.
        weaponFacts(resolved, capacity, resolved.capacity() != null
                || weapon.getWeaponUnit().getAmmoCapacity() != -1);
        speedDetails(json, weapon.getData(), stats.vehicle(vehicle.getVehicleId()));
        RVP_WorkshopDamage.Projectile projectile = new RVP_WorkshopDamage.Projectile(json,
                weapon.getData() instanceof RVP_WeaponData rvp ? rvp : null);
        // Submunitions are resolved by id through the same snapshot and the submunition spawner's
        // weapon data.
        Function<ResourceLocation, RVP_WorkshopDamage.Projectile> subproject = child ->
                new RVP_WorkshopDamage.Projectile(stats.weapon(child),
                        RVP_SubmunitionSpawner.loadWeaponData(child));
        List<RVP_WorkshopDamage.Scenario> scenarios = RVP_WorkshopDamage.read(
                id, projectile, subproject);
        List<RVP_WorkshopDamage.Scenario> blockScenarios = RVP_WorkshopDamage.read(
                id, projectile, subproject, true);
        // The damage section appears when entity scenarios exist or any block scenario has power,
        // a radius or effects. This is also what keeps damageDetails from reading an empty list.
        if (!scenarios.isEmpty() || blockScenarios.stream().anyMatch(scenario ->
                scenario.shot().hasPower() || scenario.shot().radius() != null
                        || !scenario.shot().effects().isEmpty()))
            damageDetails(id, scenarios, blockScenarios);
    }

    /**
     * Guided weapons list their guidance stages, such as "A → B". Unguided weapons list caliber,
     * and fire mode and RPM only when capacity is not 1.
     */
    private void weaponFacts(RVP_WorkshopData.Weapon weapon, int capacity, boolean hasCapacity) {
        if (weapon.guided()) {
            ArrayList<String> stages = new ArrayList<>();
            if (!weapon.guidance().isBlank()) stages.add(enumLabel("guidance", weapon.guidance()));
            if (!weapon.terminalGuidance().isBlank())
                stages.add(enumLabel("guidance", weapon.terminalGuidance()));
            if (!stages.isEmpty()) fact(FIELD + "guidance", String.join(" → ", stages));
        } else {
            numeric("caliber", weapon.caliber(), " mm");
            if (capacity != 1) {
                if (!weapon.fireMode().isBlank())
                    fact(FIELD + "mode", enumLabel("mode", weapon.fireMode()));
                numeric("rpm", weapon.rpm(), " RPM");
            }
        }
        if (hasCapacity) numeric("capacity", (double) capacity, "");
        numeric("reload", weapon.reloadSeconds(), " s");
    }

    /**
     * Looks up FIELD + group + "." + lowercased value, and shows the raw value when the key check
     * fails.
     */
    private String enumLabel(String group, String value) {
        String key = FIELD + group + "." + value.toLowerCase(Locale.ROOT);
        return I18n.m_118936_(key) ? I18n.m_118938_(key) : value;
    }

    /**
     * Skips null values, so optional stats simply leave no row.
     */
    private void numeric(String key, Double value, String unit) {
        if (value == null) return;
        fact(FIELD + key, format(value) + unit);
    }

    /**
     * Rounds half up to two decimals and drops trailing zeros: 1.005 gives "1.01", 2.50 gives
     * "2.5", and 100.0 gives "100" instead of "1E+2".
     */
    private static String format(double value) {
        return BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP)
                .stripTrailingZeros().toPlainString();
    }

    /**
     * Adds muzzle speed, forces, lock range and field of view, and max G, and builds the
     * collapsible flight-speed panel for weapons that use propulsion or are air-only missiles.
     */
    private void speedDetails(JsonObject raw, BaseVehicleWeaponData weapon,
                              RVP_WorkshopData.Vehicle carrier) {
        RVP_WeaponData rvp = weapon instanceof RVP_WeaponData data ? data : null;
        // A missile here is either missile weapon data or RVP data of kind MISSILE; it decides
        // between KPH and m/s.
        boolean missile = weapon instanceof VehicleMissileWeaponData
                || rvp != null && rvp.getWeaponKind() == RVP_EnumWeaponKind.MISSILE;
        Double muzzle = RVP_WorkshopBallistics.muzzle(raw, weapon);
        if (muzzle != null) fact(FIELD + "muzzle", speedText(muzzle, missile));
        // Cached flight curves only stay valid for the same weapon and data snapshot
        if (flightWeapon != rvp || flightData != stats) {
            flightWeapon = rvp;
            flightData = stats;
            curves.clear();
            sampling = null;
            launchAltitude = 100;
            carrierStep = 0;
            // Carrier speed counts only when the weapon inherits vehicle velocity and the carrier
            // has data; its airspeed, or 0, sets the carrier select's top step.
            carrierMaxSpeed = rvp != null && rvp.isInheritVehicleVelocity() && carrier != null
                    ? carrier.mobility().getOrDefault("airspeed", 0.0) : 0;
            // Air-only missiles start with the speed panel expanded.
            speedExpanded = RVP_WorkshopDamage.isAirOnlyMissile(rvp);
        }
        if (rvp != null && rvp.usesPropulsion()) {
            // Propulsion forces depend on launch altitude, so this row gets an id and updateForces
            // fills and refills it.
            Element row = child(el("facts"), "div", "fact", "");
            child(row, "span", "fact-name", I18n.m_118938_(FIELD + "forces"));
            child(row, "span", "fact-value", "").setAttribute("id", "speed-forces");
            updateForces();
        } else {
            RVP_WorkshopBallistics.Forces forces = RVP_WorkshopBallistics.baseForces(raw, weapon);
            if (forces != null) fact(FIELD + "forces", forceText(forces));
        }
        String lock = "";
        String fov = "";
        JsonObject guidance = RVP_WorkshopData.object(raw, "guidance_data");
        if (rvp != null && guidance != null) {
            RVP_Range<Float> range = rvp.getGuidanceData().getLockTargetDistanceRange();
            // Each lock interval becomes "from–to", with a missing lower bound shown as 0 and a
            // missing upper as ∞; for example "0–500, 800–∞ m".
            if (guidance.has("lock_target_distance_range") && range != null) {
                ArrayList<String> intervals = new ArrayList<>();
                for (RVP_Range.Interval<Float> interval : range.intervals()) {
                    String from = interval.lower() == null ? "0" :
                            format(interval.lower());
                    String to = interval.upper() == null ? "∞" :
                            format(interval.upper());
                    intervals.add(from + "–" + to);
                }
                if (!intervals.isEmpty()) lock = String.join(", ", intervals) + " m";
            }
            // Only written when the JSON has max_lock_angle; the angle is printed as the raw
            // float, not through format.
            if (RVP_WorkshopData.number(guidance, "max_lock_angle") != null)
                fov = rvp.getGuidanceData().getMaxLockAngle() + "°";
        } else if (weapon instanceof VehicleMissileWeaponData missileData
                && RVP_WorkshopData.number(raw, "seeker_fov") != null) {
            fov = format(missileData.getSeekerFov()) + "°";
        }
        // Combines lock range and field of view into one fact when both exist, else shows
        // whichever exists.
        if (!lock.isEmpty() && !fov.isEmpty()) fact(FIELD + "lock_fov", lock + " / " + fov);
        else if (!lock.isEmpty()) fact(FIELD + "lock_range", lock);
        else if (!fov.isEmpty()) fact(FIELD + "fov", fov);
        Double maxG = RVP_WorkshopBallistics.maxG(raw, weapon);
        // Rounds to one decimal before formatting, so 7.46 G shows as 7.5 G.
        if (maxG != null) numeric("max_g", Math.round(maxG * 10) / 10.0, " G");
        if (rvp != null && (rvp.usesPropulsion() || RVP_WorkshopDamage.isAirOnlyMissile(rvp))) {
            speedVisible = true;
            Element toggle = child(el("facts"), "button", "fact speed-toggle", "");
            toggle.setAttribute("id", "speed-toggle");
            toggle.setAttribute("type", "button");
            toggle.setAttribute("aria-controls", "speed-panel");
            Element label = child(toggle, "span", "speed-label", "");
            child(label, "span", "fact-name",
                    I18n.m_118938_(FIELD + "flight_speed"));
            child(label, "span", "damage-chevron", "").setAttribute("aria-hidden", "true");
            child(toggle, "span", "fact-value speed-range", "").setAttribute("id", "speed-range");
            // Local element named panel; inside this block it shadows the panel field.
            Element panel = child(el("facts"), "div", "speed-panel", "");
            panel.setAttribute("id", "speed-panel");
            Element options = child(panel, "div", "speed-selects", "");
            String unit = I18n.m_118938_(FIELD + "speed.altitude");
            Select altitude = nativeSelect(options, "speed-altitude", unit);
            for (int altitudeOption : LAUNCH_ALTITUDES) damageOption(altitude,
                    Integer.toString(altitudeOption), unit + " " + altitudeOption + " m");
            altitude.setValue(Integer.toString(launchAltitude));
            // A new altitude changes the curve key and forces, so the running simulation is
            // dropped and updateSpeedPlot starts one for the new key unless a curve is cached.
            altitude.addEventListener("change", event -> {
                launchAltitude = Integer.parseInt(altitude.getValue());
                sampling = null;
                updateForces();
                updateSpeedPlot();
            });
            // The carrier select appears only when carrierMaxSpeed is positive. Its options are
            // steps 0 to 3, always labelled in KPH.
            if (carrierMaxSpeed > 0) {
                Select carrierChoice = nativeSelect(options, "speed-carrier",
                        I18n.m_118938_(FIELD + "speed.carrier"));
                String platform = I18n.m_118938_(FIELD + "speed.platform");
                for (int step = 0; step <= MAX_CARRIER_STEP; step++)
                    damageOption(carrierChoice, Integer.toString(step), platform + " "
                            + speedText(carrierSpeed(step), true));
                carrierChoice.setValue(Integer.toString(carrierStep));
                carrierChoice.addEventListener("change", event -> {
                    carrierStep = Integer.parseInt(carrierChoice.getValue());
                    sampling = null;
                    updateSpeedPlot();
                });
            }
            Canvas chart = (Canvas) panel.appendChild(new Canvas(doc));
            chart.setClassName("speed-chart");
            chart.setAttribute("id", "speed-chart");
            chart.setAttribute("role", "img");
            chart.setAttribute("aria-label", I18n.m_118938_(FIELD + "speed.distance") + " / "
                    + I18n.m_118938_(FIELD + "speed.axis"));
            drawnCurve = null;
            // Collapsing closes any open select popup first, because the panel holding the selects
            // is hidden.
            toggle.addEventListener("click", event -> {
                if (speedExpanded) {
                    altitude.closePopup();
                    if (el("speed-carrier") instanceof Select carrierSelect)
                        carrierSelect.closePopup();
                }
                speedExpanded = !speedExpanded;
                updateSpeedPlot();
            });
            updateSpeedPlot();
        }
    }

    /**
     * Missile speeds are labelled KPH and others m/s, using the scaling in speedNumber.
     */
    private static String speedText(double speed, boolean missile) {
        return speedNumber(speed, missile) + (missile ? " KPH" : " m/s");
    }

    /**
     * Missiles scale by 72 and others by 20, rounded to one decimal: 10 gives "720" for a missile
     * and "200" otherwise.
     */
    private static String speedNumber(double speed, boolean missile) {
        return format(Math.round(speed * (missile ? 72 : 20) * 10.0) / 10.0);
    }

    /**
     * Only propulsion weapons have the speed-forces element, so other weapons return before
     * looking it up.
     */
    private void updateForces() {
        if (flightWeapon == null || !flightWeapon.usesPropulsion()) return;
        var forces = RVP_WorkshopBallistics.forces(flightWeapon, launchAltitude);
        el("speed-forces").setTextContent(forceText(forces));
    }

    /**
     * Shows the first force, an optional second force after an arrow, and drag, all rounded to
     * whole newtons, such as "1200 → 800 / 35 N".
     */
    private static String forceText(RVP_WorkshopBallistics.Forces forces) {
        return Math.round(forces.first()) + (forces.second() == null ? "" :
                " → " + Math.round(forces.second())) + " / " + Math.round(forces.drag()) + " N";
    }

    // One cached curve per launch altitude and carrier speed step
    private int curveKey() {
        // Steps stay below MAX_CARRIER_STEP + 1, so keys never collide: altitude 500 with step 2
        // gives 500 × 4 + 2 = 2002.
        return launchAltitude * (MAX_CARRIER_STEP + 1) + carrierStep;
    }

    private double carrierSpeed(int step) {
        // Linear steps: a maximum of 30 at step 2 gives 30 × 2 / 3 = 20.
        return carrierMaxSpeed * step / MAX_CARRIER_STEP;
    }

    /**
     * Called only after speedDetails set flightWeapon to non-null RVP data. Shows the cached
     * curve's range from the first sampled speed to the peak, or "…" while missing, and starts a
     * simulation for the current key when none runs.
     */
    private void updateSpeedPlot() {
        el("speed-toggle").setAttribute("aria-expanded", Boolean.toString(speedExpanded));
        show("speed-panel", speedExpanded);
        var curve = curves.get(curveKey());
        boolean missile = flightWeapon.getWeaponKind() == RVP_EnumWeaponKind.MISSILE;
        el("speed-range").setTextContent(curve == null ? "…" :
                speedNumber(curve.points().get(0).speed(), missile)
                        + "～" + speedText(curve.peak(), missile));
        show("speed-chart", curve != null);
        if (curve == null && sampling == null) sampling = new RVP_WorkshopTrajectory(
                vehicle.m_9236_(), flightWeapon, launchAltitude, carrierSpeed(carrierStep));
    }

    /**
     * Paints only when the panel is visible and expanded and a curve exists. The pixel size is the
     * layout box times the scissor scale.
     */
    private void paintSpeedPlot() {
        if (!speedVisible || !speedExpanded) return;
        var curve = curves.get(curveKey());
        if (curve == null) return;
        Canvas plot = (Canvas) el("speed-chart");
        var box = plot.getBoundingClientRect();
        if (box.width < 1 || box.height < 1) return;
        double scale = doc.getViewport().scissorScale();
        int width = Math.max(1, (int) Math.round(box.width * scale));
        int height = Math.max(1, (int) Math.round(box.height * scale));
        BufferedImage image = plot.getSurface();
        // Skips repainting when the same curve is already drawn on a surface within one pixel of
        // the wanted size.
        if (drawnCurve == curve && Math.abs(image.getWidth() - width) <= 1
                && Math.abs(image.getHeight() - height) <= 1) return;
        RVP_WorkshopSpeedPlot.draw(plot, curve, flightWeapon.getWeaponKind()
                        == RVP_EnumWeaponKind.MISSILE,
                (int) Math.round(box.width), (int) Math.round(box.height), width, height);
        drawnCurve = curve;
    }

    /**
     * Builds the damage section for one weapon: target and context selects, total power, damage
     * sources, radius, effects and the impact table. Switching between entity and block targets
     * rebuilds the section, because each side has its own scenario list.
     */
    private void damageDetails(ResourceLocation weapon,
                               List<RVP_WorkshopDamage.Scenario> definitions,
                               List<RVP_WorkshopDamage.Scenario> blockDefinitions) {
        if (!weapon.equals(damageWeapon)) {
            damageWeapon = weapon;
            damageContext = null;
            damageExpanded = false;
        }
        // With no entity scenarios only the block target exists; the caller then guarantees that
        // block scenarios are present.
        if (definitions.isEmpty()) damageTarget = "block";
        boolean blocks = "block".equals(damageTarget);
        List<RVP_WorkshopDamage.Scenario> scenarios = blocks ? blockDefinitions : definitions;
        // orElse evaluates scenarios.get(0) eagerly, so the chosen list must not be empty. The
        // stored context is kept if the list has it; otherwise the first scenario's context is
        // used.
        RVP_WorkshopDamage.Scenario first = scenarios.stream().filter(
                scenario -> scenario.context() == damageContext).findFirst().orElse(scenarios.get(0));
        damageContext = first.context();
        Element section = child(el("facts"), "section", "damage-details", "");
        section.setAttribute("aria-label", I18n.m_118938_(FIELD + "damage_details"));
        Element controls = damageElement(section, "div", "damage-controls", "controls", "");
        Element labels = child(controls, "div", "damage-control-labels", "");
        Element selectors = child(controls, "div", "damage-control-selects", "");
        damageElement(labels, "span", "fact-name", "power-name", I18n.m_118938_(FIELD + "power"));
        Select target = damageSelect(selectors, "target", I18n.m_118938_(FIELD + "target"));
        Element power = damageElement(controls, "span", "fact-value damage-total",
                "power-value", "");
        power.setAttribute("aria-live", "polite");
        power.setAttribute("aria-label", I18n.m_118938_(FIELD + "current_power"));
        // Target types come from the snapshot and from the shots, sorted and without duplicates;
        // only valid namespaced ids are offered.
        TreeSet<String> types = new TreeSet<>(stats.vehicleTypes());
        scenarios.forEach(scenario -> types.addAll(scenario.shot().vehicleTypes()));
        ArrayList<String> targets = new ArrayList<>();
        if (!definitions.isEmpty()) {
            targets.addAll(List.of("vehicle_default", "player", "living"));
            types.stream().filter(type -> type.contains(":") && ResourceLocation.m_135820_(type) != null)
                    .forEach(targets::add);
        }
        targets.add("block");
        for (String value : targets) {
            // Label key replaces ':' and '/' with '.', so "a:b/c" looks up FIELD + "target.a.b.c";
            // the raw value is shown when the key check fails.
            String key = FIELD + "target." + value.replace(':', '.').replace('/', '.');
            damageOption(target, value, I18n.m_118936_(key) ? I18n.m_118938_(key) : value);
        }
        // A target left over from another weapon that this list lacks falls back to
        // vehicle_default.
        if (!targets.contains(damageTarget)) damageTarget = "vehicle_default";
        target.setValue(damageTarget);
        // The context select appears only when there is more than one scenario to choose from.
        if (scenarios.size() > 1) {
            String contextLabel = I18n.m_118938_(FIELD + "context");
            child(labels, "span", "fact-name", contextLabel);
            Select context = damageSelect(selectors, "context", contextLabel);
            for (RVP_WorkshopDamage.Scenario scenario : scenarios) {
                RVP_WorkshopDamage.Context value = scenario.context();
                String option = I18n.m_118938_(FIELD + "context." + value.key());
                // Threshold unit is metres for the DISTANCE context and seconds for others.
                if (scenario.threshold() != null) option += " " + format(scenario.threshold()) + (value
                        == RVP_WorkshopDamage.Context.DISTANCE ? " m" : " s");
                damageOption(context, value.key(), option);
            }
            context.setValue(damageContext.key());
            context.addEventListener("change", event -> {
                // Maps the selected key back to a context, falling back to the first scenario's.
                // The source list collapses because it belongs to the new context.
                damageContext = scenarios.stream().map(
                                RVP_WorkshopDamage.Scenario::context)
                        .filter(value -> value.key().equals(context.getValue()))
                        .findFirst().orElse(first.context());
                damageExpanded = false;
                updateDamage(scenarios);
            });
        }
        Element sources = damageElement(section, "div", "damage-sources", "sources", "");
        sources.setAttribute("aria-label", I18n.m_118938_(FIELD + "sources"));
        Element toggle = damageElement(section, "button", "damage-more", "more", "");
        toggle.setAttribute("type", "button");
        toggle.setAttribute("aria-controls", "damage-sources");
        child(toggle, "span", "damage-chevron", "").setAttribute("aria-hidden", "true");
        toggle.addEventListener("click", event -> {
            damageExpanded = !damageExpanded;
            updateDamageSources(currentShot(scenarios));
        });
        damageFact(section, "radius");
        damageFact(section, "effects");
        damageElement(section, "div", "penetration", "grid", "")
                .setAttribute("aria-label", I18n.m_118938_(FIELD + "impact_table"));
        target.addEventListener("change", event -> {
            damageTarget = target.getValue();
            // Switching between entity and block targets needs a different scenario list
            if (blocks != "block".equals(damageTarget)) {
                if (el("damage-context") instanceof Select contextSelect) contextSelect.closePopup();
                section.remove();
                damageExpanded = false;
                damageDetails(weapon, definitions, blockDefinitions);
            } else updateDamage(scenarios);
        });
        updateDamage(scenarios);
    }

    /**
     * Gives the element the id "damage-" + suffix, which updateDamage and updateDamageSources look
     * up later.
     */
    private Element damageElement(Element parent, String tag, String className,
                                  String suffix, String text) {
        Element element = child(parent, tag, className, text);
        element.setAttribute("id", "damage-" + suffix);
        return element;
    }

    private Select damageSelect(Element parent, String suffix, String label) {
        return nativeSelect(parent, "damage-" + suffix, label);
    }

    /**
     * Select ids are later found with el() to close popups or read values, so each must be unique
     * within the document.
     */
    private Select nativeSelect(Element parent, String id, String label) {
        Select select = new Select(doc);
        select.setClassName("damage-select");
        select.setAttribute("id", id);
        select.setAttribute("aria-label", label);
        return (Select) parent.appendChild(select);
    }

    private void damageOption(Select select, String value, String label) {
        child(select, "option", "", label).setAttribute("value", value);
    }

    private void damageFact(Element section, String key) {
        Element row = damageElement(section, "div", "fact damage-stat", key + "-row", "");
        // The radius row is labelled block_radius when the section was built for the block target.
        String label = key.equals("radius") && "block".equals(damageTarget) ? "block_radius" : key;
        child(row, "span", "fact-name", I18n.m_118938_(FIELD + label));
        damageElement(row, "span", "fact-value", key, "");
    }

    /**
     * damageDetails always sets damageContext to a context in this list, and the change listener
     * maps only from the same list.
     */
    private RVP_WorkshopDamage.Shot currentShot(List<RVP_WorkshopDamage.Scenario> scenarios) {
        return scenarios.stream().filter(scenario -> scenario.context() == damageContext)
                .findFirst().orElseThrow().shot();
    }

    /**
     * Refreshes values for the current context and target without rebuilding the controls. Power
     * is shown only for shots with power.
     */
    private void updateDamage(List<RVP_WorkshopDamage.Scenario> scenarios) {
        RVP_WorkshopDamage.Shot shot = currentShot(scenarios);
        boolean hasDamage = shot.hasPower();
        el("damage-controls").setClassName("damage-controls");
        show("damage-power-name", true);
        show("damage-target", true);
        show("damage-power-value", hasDamage);
        el("damage-power-value").setTextContent(hasDamage ? format(
                shot.power(damageTarget)) : "");
        updateDamageSources(shot);
        Double radius = shot.radius(damageTarget);
        updateDamageFact("radius", radius == null ? "" : format(radius) + " m");
        updateDamageFact("effects", String.join(
                I18n.m_118938_(FIELD + "effects.separator"),
                shot.effects().stream()
                        .map(effect -> I18n.m_118938_(FIELD + "effects." + effect))
                        .toList()));
        Element grid = el("damage-grid");
        // The impact table is hidden for blocks and shown only when the shot has table damage,
        // with a flag that is true for fixed-wing and rotary-wing vehicles.
        boolean showGrid = !"block".equals(damageTarget)
                && shot.hasTableDamage(vehicle instanceof FixedWingVehicle
                || vehicle instanceof RotaryWingVehicle);
        show("damage-grid", showGrid);
        if (showGrid) damageTable(grid, shot);
        else grid.setTextContent("");
    }

    /**
     * Empty values hide the whole row through the hidden class instead of leaving a blank fact.
     */
    private void updateDamageFact(String key, String value) {
        el("damage-" + key + "-row").setClassName(
                "fact damage-stat" + (value.isEmpty() ? " hidden" : ""));
        el("damage-" + key).setTextContent(value);
    }

    /**
     * Lists damage stages that have damage, showing COLLAPSED_SOURCES of them until expanded; the
     * more toggle is hidden when nothing is left to expand.
     */
    private void updateDamageSources(RVP_WorkshopDamage.Shot shot) {
        Element sources = el("damage-sources");
        sources.setTextContent("");
        List<RVP_WorkshopDamage.Stage> stages = shot.stages().stream()
                .filter(RVP_WorkshopDamage.Stage::hasDamage).toList();
        int visibleCount = damageExpanded ? stages.size() : Math.min(
                COLLAPSED_SOURCES, stages.size());
        for (int visibleIndex = 0; visibleIndex < visibleCount; visibleIndex++) {
            RVP_WorkshopDamage.Stage stage = stages.get(visibleIndex);
            Element row = child(sources, "div", "damage-source", "");
            Element label = child(row, "span", "damage-source-label", "");
            // "└─" marks only the last stage overall. With three stages collapsed, both visible
            // rows show "├─" because more follow.
            child(label, "span", "damage-source-branch", visibleIndex + 1 == stages.size()
                    ? "└─" : "├─").setAttribute("aria-hidden", "true");
            String source = stage.source() == RVP_WorkshopDamage.Source.ROOT
                    ? "" : I18n.m_118938_(FIELD + "source."
                    + stage.source().key()) + " ";
            boolean hasDirect = stage.direct() != null;
            boolean hasExplosion = stage.explosion() != null;
            // Proximity stages keep their own label; others are both, direct or blast, depending
            // on which parts exist.
            String type = stage.source() == RVP_WorkshopDamage.Source.PROXIMITY ? "proximity"
                    : hasDirect && hasExplosion ? "both" : hasDirect ? "direct" : "blast";
            child(label, "span", "damage-source-name", source + I18n.m_118938_(
                    FIELD + "damage_type." + type));
            // Direct and blast values are joined with " / ", and a count above one is appended, as
            // in "120 / 80 ×4".
            String damage = hasDirect ? format(stage.directFor(damageTarget)) : "";
            if (hasExplosion) damage += (hasDirect ? " / " : "") + format(
                    stage.explosionFor(damageTarget));
            if (stage.count().compareTo(BigInteger.ONE) > 0) damage += " ×" + stage.count();
            child(row, "span", "damage-source-value", damage);
        }
        Element toggle = el("damage-more");
        toggle.setClassName("damage-more" + (stages.size() > COLLAPSED_SOURCES ? "" : " hidden"));
        toggle.setAttribute("aria-expanded", Boolean.toString(
                damageExpanded && stages.size() > COLLAPSED_SOURCES));
        toggle.setAttribute("aria-label", I18n.m_118938_(FIELD + (
                damageExpanded ? "collapse" : "expand")));
    }

    /**
     * Builds a header of angles and one row per distance; a null impact for a distance and angle
     * shows as a ricochet cell.
     */
    private void damageTable(Element parent, RVP_WorkshopDamage.Shot shot) {
        parent.setTextContent("");
        Element header = child(parent, "div", "damage-row damage-header", "");
        child(header, "span", "damage-distance", I18n.m_118938_(FIELD + "distance"));
        for (int angle : ANGLES) child(header, "span", "damage-cell", angle + "°");
        for (int distance : DISTANCES) {
            Element row = child(parent, "div", "damage-row", "");
            child(row, "span", "damage-distance", distance + " m");
            for (int angle : ANGLES) {
                Double damage = shot.impact(damageTarget, distance, angle);
                child(row, "span", damage == null ? "damage-cell ricochet"
                                : "damage-cell",
                        damage == null ? I18n.m_118938_(FIELD + "ricochet")
                                : format(damage));
            }
        }
    }

    /**
     * Ties a slider and a number field to one config value. Slider events normalise the slider
     * itself, while number input is normalised only on change, so partial typing is not
     * overwritten.
     */
    private void bindColor(String channelName, ForgeConfigSpec.ConfigValue<Integer> value) {
        Element slider = el(channelName + "-range");
        Element number = el(channelName + "-value");
        slider.setValue(value.get().toString());
        number.setValue(slider.getValue());
        for (String event : List.of("input", "change")) {
            slider.addEventListener(event, listener ->
                    changeColor(slider, number, value, true));
            number.addEventListener(event, listener ->
                    changeColor(number, slider, value, event.equals("change")));
        }
    }

    private void changeColor(Element source, Element peer, ForgeConfigSpec.ConfigValue<Integer> value,
                             boolean normalizeSource) {
        // Values are clamped to 0..255; typing 300 sets the slider and config to 255, and the
        // number field shows 255 after its change event.
        int parsed;
        try {
            parsed = Mth.m_14045_(Integer.parseInt(source.getValue()), 0, 255);
        } catch (NumberFormatException invalid) {
            // Text that does not parse, such as "", is reset to the stored config value only when
            // normalising; otherwise the edit is ignored for now.
            if (normalizeSource) source.setValue(value.get().toString());
            return;
        }
        String normalized = Integer.toString(parsed);
        if (normalizeSource && !normalized.equals(source.getValue())) source.setValue(normalized);
        if (!normalized.equals(peer.getValue())) peer.setValue(normalized);
        // Writes the config only when the value differs, then refreshes the swatch and the smoke
        // details.
        if (value.get() != parsed) value.set(parsed);
        updateSwatch();
        if (panel == Panel.SMOKE) refreshDetails();
    }

    /**
     * Formats the three config channels as uppercase hex; 255, 128, 0 gives "#FF8000".
     */
    private String rgbText() {
        AllConfigs.CommonConfig common = AllConfigs.common;
        return String.format(Locale.ROOT, "#%02X%02X%02X", common.aerobaticSmokeR.get(),
                common.aerobaticSmokeG.get(), common.aerobaticSmokeB.get());
    }

    private void updateSwatch() {
        // Only vehicles with a smoke row have a swatch to update.
        if (smokeRow == null) return;
        String color = rgbText();
        setRow(smokeRow, color, color, panel == Panel.SMOKE);
        el("swatch").setInlineStyleProperty("background-color", color);
    }

    // Advances the trajectory simulation a bounded amount per tick
    private void tickSpeed() {
        // sampling.advance returns null while the simulation is unfinished; the result is stored
        // under the current key, which matches the simulation because every key change drops and
        // restarts it.
        if (!speedVisible || sampling == null) return;
        var loaded = sampling.advance(1500000);
        if (loaded == null) return;
        curves.put(curveKey(), loaded);
        sampling = null;
        updateSpeedPlot();
    }

    @Override
    public void m_86600_() {
        // Periodic pass: stops without a document, then handles sampling, auxiliary state, label
        // scrolling and pending choices, with a broader refresh on every fifth vehicle count.
        super.m_86600_();
        if (doc == null) return;
        tickSpeed();
        if (!auxiliary.options.isEmpty()) {
            // On the auxiliary panel the screen closes when vehicle.m_213877_() is true or
            // vehicle.m_9236_() differs from f_96541_.f_91073_.
            if (panel == Panel.AUXILIARY && (vehicle.m_213877_()
                    || vehicle.m_9236_() != f_96541_.f_91073_)) {
                m_7379_();
                return;
            }
            auxiliary.tick(panel == Panel.AUXILIARY);
            if (panel == Panel.AUXILIARY) {
                int applied = auxiliary.appliedIndex();
                // Refreshes when the applied option changes or the helper's selected index differs
                // from the one last shown.
                if (applied != lastAppliedAuxiliary
                        || auxiliary.selectedIndex() != lastEquipped) {
                    lastAppliedAuxiliary = applied;
                    refreshRows();
                    refreshDetails();
                }
                updateAuxiliaryStatus();
            }
        }
        long now = Util.m_137550_();
        slotLabels.forEach(label -> label.update(now));
        optionLabels.forEach(label -> label.update(now));
        // A pending weapon clears as soon as the station reports it; otherwise the countdown only
        // decreases on passes where it still differs, so it clears after 40 such passes.
        if (pendingStation >= 0 && (stations.get(pendingStation).equipped() == pendingWeapon
                || --pendingWeaponTicks <= 0)) pendingStation = -1;
        if (pendingPaint != null && (pendingPaint.equals(vehicle.getDisplayId())
                || --pendingPaintTicks <= 0)) pendingPaint = null;
        // Every fifth vehicle count: rebuilds details if a new data snapshot appeared, refreshes
        // rows, and rebuilds details if the selected weapon or paint moved. Auxiliary selection is
        // handled above.
        if (vehicle.f_19797_ % 5 == 0) {
            if (stats != RVP_WorkshopData.current()) refreshDetails();
            refreshRows();
            int current = panel == Panel.WEAPON ? equipped(stationIndex)
                    : panel == Panel.PAINT ? visiblePaints.indexOf(paint()) : -1;
            if (panel != Panel.AUXILIARY && current != lastEquipped) refreshDetails();
        }
    }

    /**
     * Layout boxes are in document units; multiplying by the render scale compares them with raw
     * screen coordinates. Boxes with no size, such as hidden elements, never match.
     */
    private boolean over(String id, double x, double y) {
        Element.DOMRect box = el(id).getBoundingClientRect();
        double scale = doc.getViewport().renderScale();
        return box.width > 0 && box.height > 0
                && x >= box.x * scale && x < (box.x + box.width) * scale
                && y >= box.y * scale && y < (box.y + box.height) * scale;
    }

    /**
     * The pointer counts as over the 3D scene unless a select popup is open or it is over
     * navigation, details, title, reset or close. The options area counts only when it is shown,
     * so not on the profile panel.
     */
    private boolean overScene(double x, double y) {
        return doc != null && !(el("damage-target") instanceof Select targetSelect
                && targetSelect.isPopupOpen())
                && !(el("damage-context") instanceof Select contextSelect
                && contextSelect.isPopupOpen())
                && !(el("speed-altitude") instanceof Select altitudeSelect
                && altitudeSelect.isPopupOpen())
                && !(el("speed-carrier") instanceof Select carrierSelect
                && carrierSelect.isPopupOpen())
                && !over("navigation", x, y) && (panel == Panel.PROFILE
                || !over("options", x, y)) && !over("detail", x, y)
                && !over("vehicle-title", x, y) && !over("reset-view", x, y)
                && !over("close-button", x, y);
    }

    @Override
    public boolean m_6050_(double x, double y, double scrollY) {
        // Scrolling over the scene zooms the active camera unless Screen.m_96637_() is true;
        // otherwise the document handles the scroll.
        if (!Screen.m_96637_() && overScene(x, y)) {
            camera().zoom(scrollY);
            return true;
        }
        return super.m_6050_(x, y, scrollY);
    }

    @Override
    public boolean m_6375_(double x, double y, int button) {
        // Left or right button over the scene starts a camera drag and keeps the document from
        // handling the press.
        if ((button == 0 || button == 1) && overScene(x, y)) {
            dragButton = button;
            return true;
        }
        return super.m_6375_(x, y, button);
    }

    @Override
    public boolean m_7979_(double x, double y, int button, double deltaX, double deltaY) {
        // Drags follow the button that started them, even after the pointer leaves the scene.
        if (dragButton == button) {
            camera().drag(button, deltaX, deltaY, f_96543_, f_96544_);
            return true;
        }
        return super.m_7979_(x, y, button, deltaX, deltaY);
    }

    @Override
    public boolean m_6348_(double x, double y, int button) {
        if (dragButton == button) {
            dragButton = -1;
            return true;
        }
        return super.m_6348_(x, y, button);
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The preview is drawn first so the document renders on top; the auxiliary panel shows its
        // preview vehicle instead of the real one.
        camera().render(graphics, panel == Panel.AUXILIARY
                ? auxiliary.previewVehicle : vehicle, f_96543_, f_96544_);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        if (doc == null) return;
        // Chart painting and tooltips need the document, so they stop when it is null.
        paintSpeedPlot();
        long now = Util.m_137550_();
        double scale = doc.getViewport().renderScale();
        // Tooltip checks use document coordinates; the first label ready to hint draws its full
        // text, wrapped to a width between 32 and 215, and stops the search.
        for (List<ScrollingLabel> labels : List.of(optionLabels, slotLabels))
            for (ScrollingLabel label : labels) if (label.hint(mouseX / scale, mouseY / scale, now)) {
                List<FormattedCharSequence> lines = f_96547_.m_92923_(Component.m_237113_(
                        label.ink.getTextContent()), Math.max(32, Math.min(215, f_96543_ - 18)));
                graphics.m_280245_(f_96547_, lines, mouseX, mouseY);
                return;
            }
    }

    @Override
    public void m_7379_() {
        // After the base call, returns to the parent screen when there is one.
        super.m_7379_();
        if (parent != null) Minecraft.m_91087_().m_91152_(parent);
    }
}
