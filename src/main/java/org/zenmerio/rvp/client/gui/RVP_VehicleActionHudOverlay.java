/*
 * Draws a row of key-hint cards for the vehicle the local player rides, with one card per action
 * that currently applies. render reads many client state holders to decide which prompts to show
 * and whether each is ready, and passes them to RVP_VehicleActionHudModel to build, sort and mark
 * the cards. It then patches or appends a few cards and draws them through drawBoundRow. TEXTURES,
 * LABELS and BINDINGS are read by Action ordinal, so their entries must stay in the same order as
 * the Action enum. The public static row helpers reuse the same card drawing for other views.
 */
package org.zenmerio.rvp.client.gui;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;

import org.zenmerio.rvp.client.RVP_Keys;
import org.zenmerio.rvp.client.firecontrol.RVP_LaserRangefinderClient;
import org.zenmerio.rvp.client.lead.RVP_MachinegunLeadSolver;
import org.zenmerio.rvp.client.state.RVP_ClientAuxiliaryHudState;
import org.zenmerio.rvp.client.state.RVP_ClientFcsState;
import org.zenmerio.rvp.client.state.RVP_ClientGPSState;
import org.zenmerio.rvp.client.state.RVP_ClientGPSUtil;
import org.zenmerio.rvp.client.state.RVP_ClientHitlState;
import org.zenmerio.rvp.client.state.RVP_ClientHmdState;
import org.zenmerio.rvp.client.state.RVP_ClientInfraredSearch;
import org.zenmerio.rvp.client.state.RVP_ClientLoiterState;
import org.zenmerio.rvp.client.state.RVP_ClientLoiterSupport;
import org.zenmerio.rvp.client.state.RVP_ClientOpticalState;
import org.zenmerio.rvp.client.state.RVP_ClientRotaryFlightModeState;
import org.zenmerio.rvp.client.state.RVP_EodasState;
import org.zenmerio.rvp.client.state.RVP_FireControlStabilizerState;
import org.zenmerio.rvp.client.state.RVP_NvgState;
import org.zenmerio.rvp.client.util.RVP_LangHelper;
import org.zenmerio.rvp.config.RVP_VehicleExtendedConfigManager;
import org.zenmerio.rvp.event.RVP_RotaryFlightMode;
import org.zenmerio.rvp.ext.WeaponUnitDataExt;
import org.zenmerio.rvp.uav.RVP_AuxiliaryHudSnapshot;
import org.zenmerio.rvp.util.RVP_WeaponResolveHelper;
import org.zenmerio.rvp.weapon.core.RVP_FocusLockSnapState;
import org.zenmerio.rvp.weapon.core.RVP_WeaponBase;
import org.zenmerio.rvp.weapon.data.RVP_TargetingPodData;
import org.zenmerio.rvp.weapon.data.RVP_WeaponData;
import org.zenmerio.rvp.weapon.fuse.RVP_AirburstRangeStore;
import org.zenmerio.rvp.weapon.util.RVP_WeaponLeafResolver;
import org.zenmerio.vehicle.all.AllKeys;
import org.zenmerio.vehicle.custom.weapon.data.VehicleMissileWeaponData;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;
import org.zenmerio.vehicle.entity.vehicle.RotaryWingVehicle;
import org.zenmerio.vehicle.vehicle.LocalVehiclePlayer;
import org.zenmerio.vehicle.vehicle.part.WeaponUnit;
import org.zenmerio.vehicle.vehicle.weapon.AbstractVehicleWeapon;
import org.zenmerio.vehicle.vehicle.weapon.VehicleMissile;

public final class RVP_VehicleActionHudOverlay implements IGuiOverlay {
    private static ResourceLocation texture(String name) {
        return new ResourceLocation("ywzj_rvp", "textures/gui/actions/" + name + ".png");
    }
    /**
     * Indexed by Action ordinal, so several actions share one texture, such as focus_lock for the
     * redesignate card. Inserting an entry shifts every later action's icon.
     */
    private static final ResourceLocation[] TEXTURES = {
            texture("deploy_auxiliary"), texture("switch_auxiliary"),
            texture("tactical_map"), texture("vehicle_status"), texture("seeker"),
            texture("fire_control_stable"), texture("fire_control_semi_auto"), texture("fire_control_off"),
            texture("quick_lock"), texture("loiter"), texture("rotary_normal"), texture("rotary_auto_collective"),
            texture("rotary_hover"), texture("gps_mark"), texture("gps_single"), texture("gps_multi"),
            texture("gps_fast"), texture("gps_radar"),
            texture("airburst"), texture("vision_white"), texture("vision_night"), texture("vision_thermal"),
            texture("fire_support_bind"), texture("artillery_map"), texture("focus_lock"), texture("focus_lock"), texture("switch_auxiliary"),
            texture("airburst"), texture("switch_auxiliary"), texture("switch_auxiliary"), texture("focus_lock"), texture("laser_rangefinder"), texture("vision_thermal")
    };
    /**
     * Used in place of the action's own texture whenever a card is in the DEPLOYED phase.
     */
    private static final ResourceLocation DEPLOYED_TEXTURE = texture("deployed_auxiliary");
    /**
     * Each entry is the suffix of a "hud.ywzj_rvp.action." translation key and sits at the same
     * ordinal as its texture and binding.
     */
    private static final String[] LABELS = {
            "deploy_auxiliary", "switch_auxiliary", "tactical_map", "vehicle_status",
            "seeker", "fire_control_stable", "fire_control_semi_auto", "fire_control_off",
            "quick_lock", "loiter", "rotary_normal", "rotary_auto_collective", "rotary_hover", "gps_mark",
            "gps_single", "gps_multi", "gps_fast", "gps_radar",
            "airburst", "vision_white", "vision_night", "vision_thermal",
            "fire_support_bind", "artillery_map", "focus_lock", "hitl_redesignate",
            "hitl_exit", "hitl_detonate", "hitl_view", "optical_exit", "optical_lock",
            "laser_rangefinder", "vision_eodas"
    };
    /**
     * Parallel to LABELS by ordinal, so one key can drive several cards. For example, the three
     * fire-control modes and all four GPS modes (ordinals 14 to 17) show the
     * FIRE_CONTROL_STABILIZER hint.
     */
    private static final KeyMapping[] BINDINGS = {
            RVP_Keys.DEPLOY_DEPLOYABLE_UAV, RVP_Keys.SWITCH_DEPLOYABLE_UAV, RVP_Keys.OPEN_GPS_PANEL, RVP_Keys.OPEN_EQUIP_PANEL,
            AllKeys.TOGGLE_SEEKER, RVP_Keys.FIRE_CONTROL_STABILIZER, RVP_Keys.FIRE_CONTROL_STABILIZER, RVP_Keys.FIRE_CONTROL_STABILIZER,
            RVP_Keys.HMD_TOGGLE, RVP_Keys.TOGGLE_UAV_LOITER, AllKeys.TOGGLE_HOVER_MODE, AllKeys.TOGGLE_HOVER_MODE,
            AllKeys.TOGGLE_HOVER_MODE, AllKeys.FIRE_CONTROL_LOCK, RVP_Keys.FIRE_CONTROL_STABILIZER, RVP_Keys.FIRE_CONTROL_STABILIZER,
            RVP_Keys.FIRE_CONTROL_STABILIZER, RVP_Keys.FIRE_CONTROL_STABILIZER, AllKeys.FIRE_CONTROL_LOCK,
            AllKeys.TOGGLE_THERMAL_IMAGING, AllKeys.TOGGLE_THERMAL_IMAGING, AllKeys.TOGGLE_THERMAL_IMAGING,
            RVP_Keys.OPEN_GPS_PANEL, RVP_Keys.OPEN_GPS_PANEL, AllKeys.FIRE_CONTROL_LOCK,
            RVP_Keys.HITL_REDESIGNATE, RVP_Keys.HITL_EXIT, RVP_Keys.HITL_EXIT,
            RVP_Keys.OPTICAL_MISSILE_VIEW, RVP_Keys.OPTICAL_MISSILE_VIEW,
            AllKeys.TOGGLE_SEEKER, AllKeys.TOGGLE_SEEKER, AllKeys.TOGGLE_THERMAL_IMAGING
    };

    @Override
    public void render(ForgeGui gui, GuiGraphics graphics, float partialTick, int width, int height) {
        Minecraft mc = Minecraft.m_91087_();
        // Draws nothing unless all four conditions hold: f_92062_ is false, f_91080_ is null, and
        // both f_91074_ and f_91073_ are present.
        if (mc.f_91066_.f_92062_ || mc.f_91080_ != null || mc.f_91074_ == null || mc.f_91073_ == null) {
            return;
        }
        if (!(mc.f_91074_.m_20202_() instanceof AbstractVehicle vehicle)) {
            return;
        }
        // The HITL view draws its own row through drawHitlRow, so this overlay stays hidden while
        // that state is active or has no image.
        if (RVP_ClientHitlState.isActive() || RVP_ClientHitlState.isNoImage(mc.f_91073_)) {
            return;
        }

        RVP_AuxiliaryHudSnapshot state = RVP_ClientAuxiliaryHudState.get(vehicle.m_20148_(), mc.f_91073_.m_46467_());
        LocalVehiclePlayer local = LocalVehiclePlayer.instance;
        // Weapon prompts apply only when LocalVehiclePlayer is on this same vehicle. Otherwise
        // weaponUnit stays null, and every weapon-based check below falls through to "not shown".
        WeaponUnit weaponUnit = local.onVehicle() && local.vehicle == vehicle ? local.getWeaponUnit() : null;
        boolean fcsDestroyed = weaponUnit != null && RVP_ClientFcsState.isDestroyed(weaponUnit);
        RVP_VehicleActionHudModel.Action seekerAction = null;
        boolean seekerReady = false;
        if (weaponUnit != null) {
            // The laser rangefinder takes the seeker slot ahead of a real seeker. It only does so
            // for aim-rotated units that pass the m_92176_ check and use rangefinder mode, and it
            // counts as ready once a measurement exists.
            if (weaponUnit.rotByAim && mc.f_91066_.m_92176_().m_90612_() && RVP_LaserRangefinderClient.usesMode(weaponUnit)) {
                seekerAction = RVP_VehicleActionHudModel.Action.LASER_RANGEFINDER;
                seekerReady = RVP_LaserRangefinderClient.hasMeasurement(weaponUnit);
            } else if (supportsSeeker(weaponUnit)) {
                seekerAction = RVP_VehicleActionHudModel.Action.SEEKER;
                seekerReady = weaponUnit.isSeekerOn();
            }
        }
        RVP_VehicleActionHudModel.Action fcsAction = null;
        boolean fcsReady = false;
        // The fire-control card appears only for an RVP machine gun that has more than one mode,
        // and it is suppressed while a GPS bomb is selected because those modes reuse the same
        // key.
        if (weaponUnit != null && RVP_MachinegunLeadSolver.isCurrentRvpMachinegun(weaponUnit)
                && RVP_FireControlStabilizerState.hasMultipleFireControlModes(weaponUnit)
                && !RVP_ClientGPSUtil.isGPSBombSelected()) {
            // A destroyed fire-control system always shows the OFF card as not ready, whatever
            // mode is stored.
            if (fcsDestroyed) {
                fcsAction = RVP_VehicleActionHudModel.Action.FIRE_CONTROL_OFF;
            } else {
                RVP_FireControlStabilizerState.Mode fcsMode = RVP_FireControlStabilizerState.getMode(weaponUnit);
                fcsAction = switch (fcsMode) {
                    case STABLE -> RVP_VehicleActionHudModel.Action.FIRE_CONTROL_STABLE;
                    case SEMI_AUTO -> RVP_VehicleActionHudModel.Action.FIRE_CONTROL_SEMI_AUTO;
                    case OFF -> RVP_VehicleActionHudModel.Action.FIRE_CONTROL_OFF;
                };
                fcsReady = fcsMode != RVP_FireControlStabilizerState.Mode.OFF;
            }
        }
        boolean optical = RVP_ClientOpticalState.isOpticalWeapon(weaponUnit);
        boolean quickLock = !optical && weaponUnit != null && RVP_ClientHmdState.supportsQuickLock(weaponUnit);
        RVP_ClientHmdState quickLockState = RVP_ClientHmdState.getInstance();
        // A unit without a radar HMD relies on the EO path alone. Destroyed fire control then
        // makes quick lock not ready, while a unit with a radar HMD stays ready. Example: with
        // fcsDestroyed true and no radar unit, (!true || !true) gives false.
        boolean quickLockEoOnly = quickLock && quickLockState.getRadarHmdUnit(weaponUnit) == null;
        boolean quickLockReady = quickLock
                && (!fcsDestroyed || !quickLockEoOnly)
                && (quickLockState.isRadarHmd() || quickLockState.isEoHmd());
        boolean gpsBomb = weaponUnit != null && RVP_ClientGPSUtil.isGPSBombSelected();
        RVP_ClientGPSState.Mode gpsMode = RVP_ClientGPSState.getMode();
        // FAST mode has no mark step, so the mark card is shown for the other three GPS modes
        // only.
        boolean gpsMark = gpsBomb && gpsMode != RVP_ClientGPSState.Mode.FAST;
        boolean gpsMarkActive = gpsMark && RVP_ClientGPSState.isActive();
        RVP_VehicleActionHudModel.Action gpsModeAction = !gpsBomb ? null : switch (gpsMode) {
            case SINGLE -> RVP_VehicleActionHudModel.Action.GPS_SINGLE;
            case MULTI -> RVP_VehicleActionHudModel.Action.GPS_MULTI;
            case FAST -> RVP_VehicleActionHudModel.Action.GPS_FAST;
            case RADAR -> RVP_VehicleActionHudModel.Action.GPS_RADAR;
        };
        boolean airburst = false;
        boolean airburstReady = false;
        if (weaponUnit != null) {
            AbstractVehicleWeapon<?> currentWeapon = RVP_WeaponLeafResolver.resolveLeaf(weaponUnit).orElse(null);
            // Airburst is offered only for programmable fuses not in "ahead" mode. It is ready
            // once a range greater than 0 has been stored for this vehicle, unit and weapon index.
            if (currentWeapon instanceof RVP_WeaponBase rvpWeapon
                    && rvpWeapon.getData().getFuseData().isProgrammableAirburst()
                    && !rvpWeapon.getData().getFuseData().isAheadEnabled()) {
                airburst = true;
                airburstReady = RVP_AirburstRangeStore.get(vehicle, weaponUnit, rvpWeapon.getIndex()) > 0;
            }
        }
        RVP_VehicleActionHudModel.Action visionAction = null;
        boolean visionReady = false;
        // EODAS cockpit mode takes the vision slot before any weapon sensor. Otherwise thermal or
        // night vision is judged from the weapon unit.
        if (RVP_EodasState.isCockpitMode(local)) {
            visionAction = RVP_VehicleActionHudModel.Action.VISION_EODAS;
            visionReady = RVP_EodasState.activeAircraft() != null;
        } else if (weaponUnit != null) {
            boolean thermal = weaponUnit.withThermalImager();
            boolean eo = weaponUnit.getData() instanceof WeaponUnitDataExt ext && ext.ywzj_rvp$withNightVision();
            if (thermal || eo) {
                boolean scope = local.viewType == LocalVehiclePlayer.ViewType.SCOPE;
                // Damaged fire control still shows which sensor exists, thermal before night, but
                // leaves it not ready.
                if (fcsDestroyed) {
                    visionAction = thermal ? RVP_VehicleActionHudModel.Action.VISION_THERMAL : RVP_VehicleActionHudModel.Action.VISION_NIGHT;
                } else if (scope && thermal) {
                    // In scope view, thermal units report the thermal-imaging toggle. Without
                    // thermal, the scope NVG flag is used, and outside scope view the third-person
                    // NVG flag is used.
                    visionAction = local.thermalImaging ? RVP_VehicleActionHudModel.Action.VISION_THERMAL : RVP_VehicleActionHudModel.Action.VISION_WHITE;
                    visionReady = local.thermalImaging;
                } else if (scope && eo) {
                    visionAction = RVP_NvgState.isScopeEnabled() ? RVP_VehicleActionHudModel.Action.VISION_NIGHT : RVP_VehicleActionHudModel.Action.VISION_WHITE;
                    visionReady = RVP_NvgState.isScopeEnabled();
                } else {
                    visionAction = RVP_NvgState.isThirdPersonEnabled() && (eo || thermal)
                            ? RVP_VehicleActionHudModel.Action.VISION_NIGHT : RVP_VehicleActionHudModel.Action.VISION_WHITE;
                    visionReady = RVP_NvgState.isThirdPersonEnabled() && (eo || thermal);
                }
            }
        }

        boolean loiter = RVP_ClientLoiterSupport.applicable(vehicle);
        boolean loitering = RVP_ClientLoiterState.isVehicleLoitering(vehicle.m_19879_());
        RVP_RotaryFlightMode rotaryMode = null;
        // A rotary card appears only for rotary-wing vehicles whose config has an auto-collective
        // entry. For any other vehicle rotaryMode stays null.
        if (vehicle instanceof RotaryWingVehicle) {
            if (RVP_VehicleExtendedConfigManager.hasAutoCollectiveConfig(vehicle.getVehicleId())) {
                rotaryMode = RVP_ClientRotaryFlightModeState.get(vehicle.m_19879_());
            }
        }

        RVP_WeaponBase selectedRvpWeapon = RVP_WeaponResolveHelper.currentPrimaryRvp(weaponUnit);
        boolean showMapBtn = false;
        boolean mapReady = false;
        if (selectedRvpWeapon != null) {
            RVP_TargetingPodData podData = selectedRvpWeapon.getData().getTargetingPodData();
            // The map button needs a targeting pod with at least one fire-support entry. mapReady
            // comes separately from the misc data, and the model decides from both which map
            // action, if any, to show.
            showMapBtn = podData != null && !podData.getFireSupportEntries().isEmpty();
            mapReady = selectedRvpWeapon.getData().getMiscData().isArtilleryMap();
        }
        RVP_VehicleActionHudModel.Action mapAction = RVP_VehicleActionHudModel.mapAction(showMapBtn, mapReady);

        boolean scopeFocus = LocalVehiclePlayer.instance.viewType == LocalVehiclePlayer.ViewType.SCOPE;
        // Focus lock is offered only in scope view. It is ready when fire control is intact and
        // either a lock position exists or the snap state holds.
        boolean focusLock = !optical && weaponUnit != null && weaponUnit.withFocusLocker() && scopeFocus;
        boolean focusLockReady = focusLock && !fcsDestroyed && (weaponUnit.getFocusLockPos() != null || RVP_FocusLockSnapState.isSnapped(weaponUnit));
        // The model builds the cards, sorts them, then marks fire-control-dependent cards damaged.
        // The EO-only quick-lock flag is set only when fire control is destroyed.
        List<RVP_VehicleActionHudModel.Card> cards = RVP_VehicleActionHudModel.markFcsDamaged(
                RVP_VehicleActionHudModel.sortForDisplay(RVP_VehicleActionHudModel.cards(state,
                new RVP_VehicleActionHudModel.WeaponPrompts(seekerAction, seekerReady, fcsAction, fcsReady,
                        quickLock, quickLockReady, gpsMark, gpsMarkActive, gpsModeAction,
                        airburst, airburstReady, visionAction, visionReady),
                new RVP_VehicleActionHudModel.FlightPrompts(loiter, loitering, rotaryMode),
                mapAction, focusLock, focusLockReady)),
                fcsDestroyed, fcsDestroyed && quickLockEoOnly);
        // When no EODAS is active on the vehicle, the EODAS card is replaced by a disabled DAMAGED
        // card with zero cooldown, while keeping its sorted position.
        if (visionAction == RVP_VehicleActionHudModel.Action.VISION_EODAS
                && !RVP_ClientInfraredSearch.hasActiveEodas(vehicle)) {
            cards = cards.stream()
                    .map(card -> card.action() == RVP_VehicleActionHudModel.Action.VISION_EODAS
                            ? new RVP_VehicleActionHudModel.Card(card.action(), RVP_VehicleActionHudModel.Phase.DAMAGED, false, 0)
                            : card)
                    .toList();
        }
        boolean opticalLockReady = RVP_ClientOpticalState.canDesignate();
        boolean opticalViewReady = RVP_ClientOpticalState.canOpenView(mc);
        // When the view cannot open but the optical weapon's guidance allows missile view, the
        // card is still shown, but DISABLED and not enabled.
        boolean showOpticalView = opticalViewReady
                || optical && selectedRvpWeapon.getData().getGuidanceData().allowsMissileView();
        if (opticalLockReady || showOpticalView) {
            // The list is copied into an ArrayList before adding, because Stream.toList above
            // returns an unmodifiable list. The optical cards added here are not sorted and always
            // end the row.
            cards = new ArrayList<>(cards);
            if (opticalLockReady) {
                cards.add(new RVP_VehicleActionHudModel.Card(RVP_VehicleActionHudModel.Action.OPTICAL_LOCK,
                        RVP_ClientOpticalState.hasLock() ? RVP_VehicleActionHudModel.Phase.ACTIVE : RVP_VehicleActionHudModel.Phase.READY,
                        true, 0));
            }
            if (showOpticalView) {
                cards.add(new RVP_VehicleActionHudModel.Card(RVP_VehicleActionHudModel.Action.HITL_VIEW,
                        opticalViewReady ? RVP_VehicleActionHudModel.Phase.READY : RVP_VehicleActionHudModel.Phase.DISABLED,
                        opticalViewReady, 0));
            }
        }
        drawBoundRow(graphics, cards);
    }

    /**
     * Draws a single ready exit card with the OPTICAL_EXIT key hint, through the same binding
     * lookup as the main row.
     */
    public static void drawOpticalObserverRow(GuiGraphics graphics) {
        drawBoundRow(graphics, java.util.List.of(new RVP_VehicleActionHudModel.Card(
                RVP_VehicleActionHudModel.Action.OPTICAL_EXIT,
                RVP_VehicleActionHudModel.Phase.READY,
                true,
                0
        )));
    }

    /**
     * Fills hint and held arrays sized to BINDINGS at each shown card's ordinal. The other slots
     * stay null or false, and drawRow reads only the slots of cards it draws.
     */
    private static void drawBoundRow(GuiGraphics graphics, java.util.List<RVP_VehicleActionHudModel.Card> cards) {
        String[] keys = new String[BINDINGS.length];
        boolean[] pressed = new boolean[BINDINGS.length];
        for (RVP_VehicleActionHudModel.Card card : cards) {
            int index = card.action().ordinal();
            keys[index] = keyHint(BINDINGS[index]);
            // The m_90857_ result of the binding becomes the card's held flag, which drawCard uses
            // for highlighting.
            pressed[index] = BINDINGS[index].m_90857_();
        }
        drawRow(graphics, cards, keys, pressed);
    }

    /**
     * RVP weapons answer through withSeeker. Base missiles count only with HOMING guidance and an
     * infrared or radar homing mode, and anything else, including a null weapon, returns false.
     */
    private static boolean supportsSeeker(WeaponUnit weaponUnit) {
        AbstractVehicleWeapon<?> weapon = RVP_WeaponResolveHelper.currentPrimary(weaponUnit);
        if (weapon instanceof RVP_WeaponBase rvpWeapon) {
            return rvpWeapon.withSeeker();
        }
        return weapon instanceof VehicleMissile missile
                && missile.getData().getGuidance() == VehicleMissileWeaponData.Guidance.HOMING
                && switch (missile.getData().getHomingMode()) {
                    case INFRARED, SEMI_ACTIVE_RADAR, ACTIVE_RADAR -> true;
                    default -> false;
                };
    }

    public static String keyHint(KeyMapping key) {
        // An m_90862_ binding shows "--" instead of a key name.
        if (key.m_90862_()) return "--";
        InputConstants.Key bound = key.getKey();
        // Mouse buttons are shown as "M" plus the zero-based button code plus one, so code 0 shows
        // as "M1". Any modifier name outside the three listed adds no prefix.
        String name = bound.m_84868_() == InputConstants.Type.MOUSE ? "M" + (bound.m_84873_() + 1) : bound.m_84875_().getString();
        String modifier = switch (key.getKeyModifier().name()) {
            case "CONTROL" -> "Ctrl+";
            case "SHIFT" -> "Shift+";
            case "ALT" -> "Alt+";
            default -> "";
        };
        return modifier + name;
    }

    public static void drawRow(GuiGraphics graphics, java.util.List<RVP_VehicleActionHudModel.Card> cards,
                               String[] hints, boolean[] pressed) {
        // The model computes the row's placement and one scale for all cards from the two graphics
        // values and the card count. A scale of 0 or less means nothing is drawn.
        RVP_VehicleActionHudModel.Layout layout = RVP_VehicleActionHudModel.layout(
                graphics.m_280182_(), graphics.m_280206_(), cards.size());
        if (layout.scale() <= 0.0f) return;
        PoseStack pose = graphics.m_280168_();
        pose.m_85836_();
        pose.m_252880_(layout.left(), layout.top(), 0.0f);
        pose.m_85841_(layout.scale(), layout.scale(), 1.0f);
        for (int i = 0; i < cards.size(); i++) {
            RVP_VehicleActionHudModel.Card card = cards.get(i);
            pose.m_85836_();
            // Each card is laid out 96 units to the right of the previous one before scaling. With
            // 88-unit cards this leaves an 8-unit gap, and the third card, with i=2, starts at
            // x=192.
            pose.m_252880_(i * 96, 0.0f, 0.0f);
            // Hints and pressed are looked up by ordinal, so callers must pass arrays at least
            // BINDINGS.length long.
            drawCard(graphics, card, hints[card.action().ordinal()], pressed[card.action().ordinal()]);
            pose.m_85849_();
        }
        pose.m_85849_();
    }

    /**
     * Builds HITL cards from the model and the redesignate state, then fills hints like
     * drawBoundRow. The redesignate key can be lit by a tick-based blink as well as by its
     * binding.
     */
    public static void drawHitlRow(GuiGraphics graphics, boolean designate, boolean airburst,
                                   boolean urgentDesignate, boolean nearby) {
        java.util.List<RVP_VehicleActionHudModel.Card> cards = RVP_VehicleActionHudModel.hitlCards(
                designate, RVP_ClientHitlState.canRedesignate(), airburst, nearby);
        String[] hints = new String[BINDINGS.length];
        boolean[] pressed = new boolean[BINDINGS.length];
        for (RVP_VehicleActionHudModel.Card card : cards) {
            int index = card.action().ordinal();
            hints[index] = keyHint(BINDINGS[index]);
            // An urgent redesignate prompt blinks its key every 5 ticks
            pressed[index] = BINDINGS[index].m_90857_()
                    || card.action() == RVP_VehicleActionHudModel.Action.HITL_REDESIGNATE
                    && urgentDesignate
                    && Minecraft.m_91087_().f_91073_ != null
                    && Minecraft.m_91087_().f_91073_.m_46467_() / 5L % 2L == 0L;
        }
        drawRow(graphics, cards, hints, pressed);
    }

    private static void drawCard(GuiGraphics graphics, RVP_VehicleActionHudModel.Card card, String key, boolean held) {
        // ALERT is drawn the same as DAMAGED. DEPLOYED and ACTIVE cards count as enabled even if
        // the card's own flag is false.
        boolean deployed = card.phase() == RVP_VehicleActionHudModel.Phase.DEPLOYED;
        boolean active = card.phase() == RVP_VehicleActionHudModel.Phase.ACTIVE;
        boolean damaged = card.phase() == RVP_VehicleActionHudModel.Phase.DAMAGED
                || card.phase() == RVP_VehicleActionHudModel.Phase.ALERT;
        boolean enabled = card.enabled() || deployed || active;
        int size = 88;
        // Border colour is chosen in order: damaged first, then a held key on an enabled card,
        // then deployed, active and the default.
        int border = damaged ? 0xC4FF4040 : held && card.enabled() ? 0xFFE2C774 : deployed ? 0xC477A68A : active ? 0xC400E5FF : 0xA0526068;
        int fill = damaged ? 0xB33A1518 : active ? 0xB3122A30 : 0xB3172127;
        graphics.m_280509_(0, 0, size, 104, fill);
        graphics.m_280637_(0, 0, size, 104, border);
        graphics.m_280509_(1, 1, size - 1, 22,
                held && card.enabled() ? 0xDC5C563C : 0xD734424B);
        // The key hint sits centred in the 22-unit header strip and is shrunk to fit within size -
        // 6 units.
        text(graphics, key, size / 2.0f, 3.0f, 1.9f, damaged ? 0xFFFF6060 : card.enabled() ? 0xFFE0C66D : 0xFF727A80, size - 6);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // Disabled icons are dimmed on all channels and damaged icons keep full red with reduced
        // green and blue.
        float tint = damaged ? 1.0f : enabled ? 1.0f : 0.38f;
        graphics.m_280246_(tint, damaged ? 0.28f : enabled ? 1.0f : 0.41f, damaged ? 0.28f : enabled ? 1.0f : 0.43f, 1.0f);
        float iconSize = 62.0f;
        // A 32-pixel texture is scaled to 62 units (factor 1.9375) and centred horizontally: (88 -
        // 62) / 2 = 13 units in from the left, just below the header.
        float iconScale = iconSize / 32.0f;
        PoseStack pose = graphics.m_280168_();
        pose.m_85836_();
        pose.m_252880_((size - iconSize) / 2.0f, 22.0f, 0.0f);
        pose.m_85841_(iconScale, iconScale, 1.0f);
        graphics.m_280163_(deployed ? DEPLOYED_TEXTURE : TEXTURES[card.action().ordinal()],
                0, 0, 0.0f, 0.0f, 32, 32, 32, 32);
        pose.m_85849_();
        // The shader colour is reset after the icon so the tint does not carry into the text or
        // later cards.
        graphics.m_280246_(1.0f, 1.0f, 1.0f, 1.0f);

        // The cooldown seconds are drawn over the middle of the icon only in the COOLING phase.
        if (card.phase() == RVP_VehicleActionHudModel.Phase.COOLING) {
            text(graphics, card.cooldownSeconds() + "s", size / 2.0f, 49.0f, 2.0f, 0xFFFF6060, size - 6);
        }
        // A deployed card and an active loiter card use their own label keys. Every other card
        // uses its ordinal's entry in LABELS.
        String label = actionLabel(deployed ? "deployed_auxiliary"
                : active && card.action() == RVP_VehicleActionHudModel.Action.LOITER
                ? "loiter_active" : LABELS[card.action().ordinal()]);
        text(graphics, label, size / 2.0f, 84.0f, 2.1f,
                damaged ? 0xFFFF5050 : deployed ? 0xFFA2D5AF : active ? 0xFF7FF2FF : enabled ? 0xFFE4E8E8 : 0xFF7A8080,
                size - 4);
    }

    private static String actionLabel(String labelKey) {
        String key = "hud.ywzj_rvp.action." + labelKey;
        boolean chinese = RVP_LangHelper.isChineseUi();
        // Only the optical and HITL labels carry built-in fallback text in two languages. Every
        // other label passes a null fallback.
        String fallback = switch (labelKey) {
            case "optical_lock" -> chinese ? "\u9501\u5b9a\u76ee\u6807" : "Lock target";
            case "optical_exit" -> chinese ? "\u9000\u51fa\u89c6\u89d2" : "Exit view";
            case "hitl_view" -> chinese ? "\u5f39\u5934\u89c6\u89d2" : "Missile view";
            case "hitl_redesignate" -> chinese ? "\u91cd\u65b0\u9501\u5b9a" : "Redesignate";
            case "hitl_exit" -> chinese ? "\u9000\u51fa" : "Exit";
            case "hitl_detonate" -> chinese ? "\u7a7a\u7206" : "Airburst";
            default -> null;
        };
        return Component.m_264568_(key, fallback).getString();
    }

    private static void text(GuiGraphics graphics, String value, float x, float y, float scale, int color, int maxWidth) {
        Font font = Minecraft.m_91087_().f_91062_;
        int width = font.m_92895_(value);
        // The text is drawn at the requested scale unless that would exceed maxWidth. Example:
        // width 100, maxWidth 84 and scale 2.1 give factor 0.84. Math.max keeps an empty string
        // from dividing by zero.
        float factor = Math.min(scale, (float) maxWidth / Math.max(1, width));
        PoseStack pose = graphics.m_280168_();
        pose.m_85836_();
        pose.m_252880_(x, y, 0.0f);
        pose.m_85841_(factor, factor, 1.0f);
        // Drawing at minus half the unscaled width centres the text on x after scaling. Integer
        // division can shift odd widths by half a unit.
        graphics.m_280056_(font, value, -width / 2, 0, color, true);
        pose.m_85849_();
    }
}
