/*
 * Builds the immutable Card records (action, phase, enabled flag, cooldown seconds) behind the
 * action-card HUD. A base list comes from the auxiliary HUD snapshot's role; the full cards
 * overload then appends weapon and flight cards in a fixed insertion order. sortForDisplay
 * reorders them by a fixed priority, markFcsDamaged can turn fire-control-dependent cards into
 * disabled DAMAGED cards, and layout centres a row of cards near the bottom of the GUI using a
 * 1920x1080 reference size.
 */
package org.zenmerio.rvp.client.gui;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.jetbrains.annotations.Nullable;
import org.zenmerio.rvp.event.RVP_RotaryFlightMode;
import org.zenmerio.rvp.uav.RVP_AuxiliaryHudSnapshot;

/** 车载动作卡片 HUD 的数据模型。 */
public final class RVP_VehicleActionHudModel {
    public enum Action { DEPLOY, SWITCH, MAP, STATUS, SEEKER, FIRE_CONTROL_STABLE, FIRE_CONTROL_SEMI_AUTO,
        FIRE_CONTROL_OFF, QUICK_LOCK, LOITER, ROTARY_NORMAL, ROTARY_AUTO_COLLECTIVE, ROTARY_HOVER,
        GPS_MARK, GPS_SINGLE, GPS_MULTI, GPS_FAST, GPS_RADAR, AIRBURST,
        VISION_WHITE, VISION_NIGHT, VISION_THERMAL,
        FIRE_SUPPORT_BIND, ARTILLERY_MAP, FOCUS_LOCK,
        HITL_REDESIGNATE, HITL_EXIT, HITL_DETONATE, HITL_VIEW,
        OPTICAL_EXIT, OPTICAL_LOCK,
        LASER_RANGEFINDER, VISION_EODAS }
    public enum Phase { READY, DISABLED, COOLING, DEPLOYED, ACTIVE, DAMAGED, ALERT }
    /**
     * Sizes are in 1920x1080 reference units and are multiplied by Layout.scale.
     */
    public static final int CARD_WIDTH=88, CARD_HEIGHT=104, GAP=8, BOTTOM_MARGIN=24;

    private RVP_VehicleActionHudModel() {}
    /**
     * Shorter overloads default to the plain MAP action and no focus-lock card.
     */
    public static List<Card> cards(RVP_AuxiliaryHudSnapshot state, WeaponPrompts weapon, FlightPrompts flight) {
        return cards(state, weapon, flight, Action.MAP);
    }

    public static List<Card> cards(RVP_AuxiliaryHudSnapshot state, WeaponPrompts weapon, FlightPrompts flight, Action mapAction) {
        return cards(state, weapon, flight, mapAction, false, false);
    }

    public static List<Card> cards(RVP_AuxiliaryHudSnapshot state, WeaponPrompts weapon, FlightPrompts flight,
                                        Action mapAction, boolean focusLock, boolean focusLockActive) {
        // Copied into an ArrayList because the base list is built with List.of and cannot be added
        // to.
        List<Card> cards = new ArrayList<>(cards(state, mapAction));
        if (flight.loiterApplicable()) cards.add(toggle(Action.LOITER, flight.loitering()));
        if (flight.rotaryMode() != null) {
            // The switch has no default, so a new rotary mode constant will not compile until a
            // case is added here.
            Action action = switch (flight.rotaryMode()) {
                case NORMAL -> Action.ROTARY_NORMAL;
                case AUTO_COLLECTIVE -> Action.ROTARY_AUTO_COLLECTIVE;
                case HOVER -> Action.ROTARY_HOVER;
            };
            cards.add(ready(action));
        }
        if (weapon.seekerKeyAction() != null) cards.add(toggle(weapon.seekerKeyAction(), weapon.seekerKeyActive()));
        if (weapon.fireControlAction() != null) cards.add(toggle(weapon.fireControlAction(), weapon.fireControlActive()));
        if (weapon.quickLock()) cards.add(toggle(Action.QUICK_LOCK, weapon.quickLockActive()));
        if (focusLock) cards.add(toggle(Action.FOCUS_LOCK, focusLockActive));
        if (weapon.gpsMark()) cards.add(toggle(Action.GPS_MARK, weapon.gpsMarkActive()));
        // The GPS mode card is always READY; it has no active state.
        if (weapon.gpsModeAction() != null) cards.add(ready(weapon.gpsModeAction()));
        if (weapon.airburst()) cards.add(toggle(Action.AIRBURST, weapon.airburstActive()));
        if (weapon.visionAction() != null) cards.add(toggle(weapon.visionAction(), weapon.visionActive()));
        return cards;
    }

    /** 按显示优先级从小到大排列卡片。 */
    public static List<Card> sortForDisplay(List<Card> cards) {
        List<Card> sorted = new ArrayList<>(cards);
        // List.sort is stable, so cards with equal priority, such as SEEKER and LASER_RANGEFINDER
        // at 10, keep their insertion order.
        sorted.sort(Comparator.comparingInt(card -> displayPriority(card.action())));
        return sorted;
    }

    /**
     * Returns the input list itself when not damaged or when it is empty; otherwise a new list in
     * which each affected card becomes DAMAGED, disabled and with no cooldown, while QUICK_LOCK is
     * affected only when eoQuickLockDamaged is true.
     */
    public static List<Card> markFcsDamaged(List<Card> cards, boolean damaged, boolean eoQuickLockDamaged) {
        if (!damaged || cards.isEmpty()) return cards;
        List<Card> out = new ArrayList<>(cards.size());
        for (Card card : cards) {
            boolean affected = switch (card.action()) {
                case FIRE_CONTROL_STABLE, FIRE_CONTROL_SEMI_AUTO, FIRE_CONTROL_OFF, FOCUS_LOCK,
                     VISION_WHITE, VISION_NIGHT, VISION_THERMAL, VISION_EODAS, LASER_RANGEFINDER -> true;
                case QUICK_LOCK -> eoQuickLockDamaged;
                default -> false;
            };
            out.add(affected ? new Card(card.action(), Phase.DAMAGED, false, 0) : card);
        }
        return out;
    }

    /**
     * Lower values sort first; the switch has no default, so every new Action needs a case here.
     */
    private static int displayPriority(Action action) {
        return switch (action) {
            case VISION_WHITE, VISION_NIGHT, VISION_THERMAL, VISION_EODAS -> 90;
            case FIRE_CONTROL_STABLE, FIRE_CONTROL_SEMI_AUTO, FIRE_CONTROL_OFF -> 60;
            case GPS_MARK, GPS_SINGLE, GPS_MULTI, GPS_FAST, GPS_RADAR -> 70;
            case AIRBURST -> 80;
            case QUICK_LOCK -> 20;
            case FOCUS_LOCK -> 30;
            case SEEKER, LASER_RANGEFINDER -> 10;
            case LOITER, ROTARY_NORMAL, ROTARY_AUTO_COLLECTIVE, ROTARY_HOVER -> 100;
            case DEPLOY -> 40;
            case SWITCH -> 50;
            case MAP, FIRE_SUPPORT_BIND, ARTILLERY_MAP -> 110;
            case STATUS -> 120;
            case HITL_REDESIGNATE, OPTICAL_LOCK -> 10;
            case HITL_EXIT, HITL_DETONATE, HITL_VIEW, OPTICAL_EXIT -> 20;
        };
    }

    /** HITL 制导时的卡片：可选的重新指定，以及引爆或退出。 */
    public static List<Card> hitlCards(boolean designate, boolean canDesignate,
                                        boolean airburst, boolean nearby) {
        List<Card> result = new ArrayList<>();
        if (designate) result.add(available(Action.HITL_REDESIGNATE, canDesignate));
        result.add(airburst ? new Card(Action.HITL_DETONATE, nearby ? Phase.ALERT : Phase.READY, true, 0)
                            : ready(Action.HITL_EXIT));
        return result;
    }

    public static List<Card> cards(RVP_AuxiliaryHudSnapshot state){return cards(state,Action.MAP);}
    /**
     * A null snapshot or the ORDINARY role gives only map and status; CHILD adds a switch card in
     * front.
     */
    public static List<Card> cards(RVP_AuxiliaryHudSnapshot state, Action mapAction){
        Card map=ready(mapAction), status=ready(Action.STATUS);
        if(state==null||state.role()==RVP_AuxiliaryHudSnapshot.Role.ORDINARY) return List.of(map,status);
        if(state.role()==RVP_AuxiliaryHudSnapshot.Role.CHILD) return List.of(available(Action.SWITCH,state.switchAllowed()),map,status);
        // Rounds cooldown ticks up to whole seconds at 20 ticks per second: 21 ticks give 2, 20
        // give 1, and negative values give 0.
        int seconds=(int)((Math.max(0L,state.cooldownTicks())+19L)/20L);
        // During cooldown both deploy and switch show COOLING, whatever the deployed state.
        if(seconds>0) return List.of(new Card(Action.DEPLOY,Phase.COOLING,false,seconds),
                new Card(Action.SWITCH,Phase.COOLING,false,seconds),map,status);
        // A deployed unit shows a disabled DEPLOYED card instead of checking deployAllowed.
        Card deploy=state.deployed()?new Card(Action.DEPLOY,Phase.DEPLOYED,false,0):
                available(Action.DEPLOY,state.deployAllowed());
        return List.of(deploy,available(Action.SWITCH,state.switchAllowed()),map,status);
    }

    public static Action mapAction(boolean fireSupportBind, boolean artilleryMap) {
        // The fire-support bind takes precedence over the artillery map.
        if (fireSupportBind) return Action.FIRE_SUPPORT_BIND;
        return artilleryMap ? Action.ARTILLERY_MAP : Action.MAP;
    }

    private static Card ready(Action action){return new Card(action,Phase.READY,true,0);}

    private static Card toggle(Action action, boolean active) {
        return active ? new Card(action, Phase.ACTIVE, true, 0) : ready(action);
    }

    private static Card available(Action action, boolean allowed) {
        return new Card(action, allowed ? Phase.READY : Phase.DISABLED, allowed, 0);
    }
    /**
     * Scale factor plus left, top and total row width, all in GUI units after scaling.
     */
    public record Layout(float scale,float left,float top,float totalWidth){}
    public record WeaponPrompts(@Nullable Action seekerKeyAction, boolean seekerKeyActive,
                                @Nullable Action fireControlAction, boolean fireControlActive,
                                boolean quickLock, boolean quickLockActive,
                                boolean gpsMark, boolean gpsMarkActive, @Nullable Action gpsModeAction,
                                boolean airburst, boolean airburstActive,
                                @Nullable Action visionAction, boolean visionActive) {
        /**
         * All actions are null and all flags false, so passing NONE adds no weapon cards.
         */
        public static final WeaponPrompts NONE = new WeaponPrompts(null, false, null, false,
                false, false, false, false, null, false, false, null, false);
    }
    public record FlightPrompts(boolean loiterApplicable, boolean loitering,
                                @Nullable RVP_RotaryFlightMode rotaryMode) {
        public static final FlightPrompts NONE = new FlightPrompts(false, false, null);
    }
    public record Card(Action action,Phase phase,boolean enabled,int cooldownSeconds){}
    public static Layout layout(int guiWidth,int guiHeight,int count){
        // Uses the smaller of the width and height ratios to 1920x1080; a 960x540 GUI gives 0.5,
        // and three cards make 3*88 + 2*8 = 280 units, so left is (960 - 140) / 2 = 410 and top is
        // 540 - 128*0.5 = 476.
        float scale=Math.max(0f,Math.min(guiWidth/1920.0f,guiHeight/1080.0f));
        float total=count<=0?0f:count*CARD_WIDTH+(count-1)*GAP;
        return new Layout(scale,(guiWidth-total*scale)/2.0f,guiHeight-(BOTTOM_MARGIN+CARD_HEIGHT)*scale,total*scale);
    }
}
