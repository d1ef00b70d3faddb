/*
 * Builds built-in gunner behaviors from a type path and holds their planning logic for targeting,
 * supply, countermeasures, ECM, smoke, radar, SEAD and air or ground movement. create picks a
 * factory, which returns an anonymous BaseBehavior bound to its stages, then wraps it in
 * ConfiguredBehavior so isApplicable, onEnter and plan all see the configured GunnerProfile. Each
 * plan call reads the context, keeps mutable state in the runtime under the behavior id, and
 * submits intents to the sink; result handlers change that state only when the result is
 * DISPATCHED. A non-idle SeadState makes the combat flight behaviors stand aside.
 */
package org.zenmerio.rvp.entity.gunner.behavior.builtin;

import com.mojang.logging.LogUtils;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.Team;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.FMLPaths;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.zenmerio.rvp.countermeasure.RVP_CountermeasureConfigManager;
import org.zenmerio.rvp.countermeasure.RVP_CountermeasureData;
import org.zenmerio.rvp.countermeasure.RVP_EnumCountermeasureType;
import org.zenmerio.rvp.countermeasure.RVP_SmokeEntity;
import org.zenmerio.rvp.debug.RVP_DebugFlags;
import org.zenmerio.rvp.entity.gunner.GunnerEntity;
import org.zenmerio.rvp.entity.gunner.ai.GunnerExternalRadarController;
import org.zenmerio.rvp.entity.gunner.ai.GunnerTargeting;
import org.zenmerio.rvp.entity.gunner.ai.RVP_GunnerGroundPolicy;
import org.zenmerio.rvp.entity.gunner.ai.RVP_GunnerLockDebug;
import org.zenmerio.rvp.entity.gunner.ai.profile.GunnerProfile;
import org.zenmerio.rvp.entity.gunner.ai.profile.GunnerProfileManager;
import org.zenmerio.rvp.entity.gunner.ai.profile.RVP_EnumGunnerFaction;
import org.zenmerio.rvp.entity.gunner.behavior.action.RVP_GunnerActionGateway;
import org.zenmerio.rvp.entity.gunner.behavior.action.RVP_GunnerActionResult;
import org.zenmerio.rvp.entity.gunner.behavior.action.RVP_GunnerMovementActions;
import org.zenmerio.rvp.entity.gunner.behavior.api.RVP_GunnerBehaviorContext;
import org.zenmerio.rvp.entity.gunner.behavior.api.RVP_GunnerBehaviorIntent;
import org.zenmerio.rvp.entity.gunner.behavior.api.RVP_GunnerBehaviorRuntime;
import org.zenmerio.rvp.entity.gunner.behavior.api.RVP_GunnerIntentSink;
import org.zenmerio.rvp.entity.gunner.behavior.api.RVP_IGunnerBehavior;
import org.zenmerio.rvp.entity.gunner.behavior.runtime.RVP_GunnerObservationService;
import org.zenmerio.rvp.entity.gunner.flight.RVP_GunnerFlightAdapter;
import org.zenmerio.rvp.entity.projectile.RVP_BaseBullet;
import org.zenmerio.rvp.entity.projectile.RVP_MissileEntity;
import org.zenmerio.rvp.guidance.RVP_EnumGuidanceType;
import org.zenmerio.rvp.guidance.saclos.RVP_SaclosOperatorSession;
import org.zenmerio.rvp.vehicle.BoneEcmActiveConfig;
import org.zenmerio.rvp.vehicle.BoneModuleType;
import org.zenmerio.rvp.vehicle.RVP_BoneModuleStateTable;
import org.zenmerio.rvp.weapon.damage.RVP_VehicleHitboxFactorManager;
import org.zenmerio.rvp.weapon.data.RVP_WeaponData;
import org.zenmerio.vehicle.custom.CommonAssetsManager;
import org.zenmerio.vehicle.custom.weapon.VehicleWeaponIndex;
import org.zenmerio.vehicle.custom.weapon.data.VehicleMissileWeaponData;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;
import org.zenmerio.vehicle.entity.vehicle.FixedWingVehicle;
import org.zenmerio.vehicle.entity.vehicle.RotaryWingVehicle;
import org.zenmerio.vehicle.entity.vehicle.TrackedVehicle;
import org.zenmerio.vehicle.entity.vehicle.WheeledVehicle;
import org.zenmerio.vehicle.entity.weapon.AmmoEntity;
import org.zenmerio.vehicle.entity.weapon.MissileEntity;
import org.zenmerio.vehicle.util.VectorUtil;
import org.zenmerio.vehicle.vehicle.part.WeaponUnit;
import org.zenmerio.vehicle.vehicle.passenger.WarningReceiver;
import org.zenmerio.vehicle.vehicle.pojo.WarnType;

/**
 * 第一类内置 Gunner 行为集合，以 type path 作为稳定目录入口。
 *
 * 行为只在 planning 阶段把意图提交给调度器，不直接改车辆。
 */
public final class RVP_BuiltinGunnerBehaviors {
    /**
     * Static holder with no instances; every behavior is reached through create.
     */
    private RVP_BuiltinGunnerBehaviors() {
    }

    /**
     * Used only by the smoke evasion debug lines, and only while the GUNNER debug flag is on.
     */
    private static final Logger LOGGER = LogUtils.getLogger();
    /** 动作网关单例。 */
    private static final RVP_GunnerActionGateway ACTIONS = RVP_GunnerActionGateway.INSTANCE;
    /**
     * Values stored in AirFlightState.phase. ensureAirPhase and ensureRotaryAirPhase flip between
     * the two, and only the attack value lets them report that firing is allowed.
     */
    private static final int AIR_PHASE_ATTACK = 0;
    private static final int AIR_PHASE_DISENGAGE = 1;
    /**
     * Sets both the observation candidate query radius and the inflation of irBox in
     * scanMissileThreats. Because the candidate query is bounded by this radius, a missile farther
     * out is never examined, even for the nearby-missile test.
     */
    private static final double INFRARED_THREAT_RADIUS = 200.0;
    /**
     * Inflation for nearbyBox; a missile must touch this smaller box before the inbound-direction
     * test runs.
     */
    private static final double NEARBY_MISSILE_RADIUS = 100.0;
    /**
     * Half-angle of the inbound cone: the test requires a dot product of at least cos(60°) = 0.5
     * between the missile's unit velocity and its unit direction to the vehicle.
     */
    private static final double INBOUND_MISSILE_ANGLE_DEG = 60.0;
    /**
     * Compared in squared form (0.1 × 0.1 = 0.01) against the velocity's m_82556_ value, so
     * near-stationary missiles are never counted as inbound and near-zero vectors are not
     * normalized.
     */
    private static final double INBOUND_MIN_SPEED = 0.1;
    /**
     * Inflation of the vehicle box for the laser spot test; LASER_FRESH_MS is the freshness window
     * in milliseconds handed to activeDesignations.
     */
    private static final double LASER_SPOT_RADIUS = 8.0;
    private static final long LASER_FRESH_MS = 1000L;
    private static final int SMOKE_HOLD_TICKS = 260;
    private static final double SMOKE_LOOK_RADIUS = 48.0;
    private static final int RVP_COUNTERMEASURE_SCAN_INTERVAL_TICK = 5;
    private static final long RVP_COUNTERMEASURE_COOLDOWN_TICK = 100L;
    private static final double RVP_MISSILE_THREAT_RANGE = 256.0;
    private static final double RVP_RADAR_LOCK_THREAT_RANGE = 1024.0;
    /**
     * Has two uses: it is the attack-phase target AGL passed to Mth.m_14008_ with the cruise min
     * and max, and it is the AGL that currentAgl must reach before ensureAirPhase lets a fixed
     * wing enter the attack phase.
     */
    private static final double FIXEDWING_ATTACK_ENTRY_MIN_AGL = 175.0;
    /**
     * Fixed-wing multipliers for the profile's phase tick values before scaleAirTicks applies
     * per-phase floor and ceil, e.g. an attack phase tick of 200 becomes 280.
     */
    private static final double FIXEDWING_INITIAL_DISENGAGE_SCALE = 0.45;
    private static final double FIXEDWING_DISENGAGE_SCALE = 0.55;
    private static final double FIXEDWING_ATTACK_SCALE = 1.4;
    /**
     * Rotary-wing multipliers, smaller than the fixed-wing ones, so helicopters start and repeat
     * disengages sooner, e.g. a disengage phase tick of 200 becomes 70.
     */
    private static final double ROTARY_INITIAL_DISENGAGE_SCALE = 0.20;
    private static final double ROTARY_DISENGAGE_SCALE = 0.35;
    private static final double ROTARY_ATTACK_SCALE = 1.15;
    /**
     * Values of SeadState.mode. Any value other than SEAD_NONE makes isSeadActive true, and
     * tickSead switches on these values to pick the manoeuvre.
     */
    private static final int SEAD_NONE = 0;
    private static final int SEAD_FLY_AWAY = 1;
    private static final int SEAD_REVERSAL = 2;
    private static final int SEAD_LOCK_FIRE = 3;
    private static final int SEAD_FLY_AWAY_TICK = 100;
    private static final int SEAD_REVERSAL_TICK = 160;
    private static final int SEAD_LOCK_FIRE_TICK = 40;
    private static final int SEAD_TIMEOUT_TICK = 400;
    private static final int SEAD_COOLDOWN_TICK = 400;
    private static final int SEAD_THREAT_SCAN_INTERVAL = 10;
    private static final double SEAD_RADAR_LOCK_RANGE = 1024.0;

    /**
     * Maps a type path to its factory and wraps the result with the given profile. For example,
     * "ground_patrol" yields a groundPatrol behavior with controlsMovement true, and an unknown
     * path throws IllegalArgumentException with the "rvp:" prefix. A new type must be added to
     * both switches.
     */
    public static RVP_IGunnerBehavior create(
        String typePath,
        String instanceId,
        int priority,
        GunnerProfile config
    ) {
        RVP_IGunnerBehavior behavior = switch (typePath) {
            case "ciws_targeting" -> ciwsTargeting(instanceId, priority);
            case "primary_targeting" -> primaryTargeting(instanceId, priority);
            case "driver_supply" -> driverSupply(instanceId, priority);
            case "weapon_countermeasure" -> weaponCountermeasure(instanceId, priority);
            case "rvp_countermeasure" -> rvpCountermeasure(instanceId, priority);
            case "active_ecm" -> activeEcm(instanceId, priority);
            case "smoke_evasion" -> smokeEvasion(instanceId, priority);
            case "ownship_radar" -> ownshipRadar(instanceId, priority);
            case "external_radar" -> externalRadar(instanceId, priority);
            case "guided_weapon_support" -> guidedWeaponSupport(instanceId, priority);
            case "sead_revenge" -> seadRevenge(instanceId, priority);
            case "fixed_wing_combat_flight" -> fixedWingCombatFlight(instanceId, priority);
            case "rotary_wing_combat_flight" -> rotaryWingCombatFlight(instanceId, priority);
            case "launcher_positioning" -> launcherPositioning(instanceId, priority);
            case "stuck_recovery" -> stuckRecovery(instanceId, priority);
            case "ground_engagement_move" -> groundEngagementMove(instanceId, priority);
            case "ground_patrol" -> groundPatrol(instanceId, priority);
            case "weapon_engagement" -> weaponEngagement(instanceId, priority);
            default -> throw new IllegalArgumentException("未知 Gunner 行为类型: rvp:" + typePath);
        };
        // The paths marked true are exactly the behaviors in this class that submit
        // MOVEMENT-channel intents, so the flag has to be kept in step when a behavior starts or
        // stops driving the vehicle.
        return new ConfiguredBehavior(behavior, config, switch (typePath) {
            case "smoke_evasion",
                "sead_revenge",
                "fixed_wing_combat_flight",
                "rotary_wing_combat_flight",
                "launcher_positioning",
                "stuck_recovery",
                "ground_engagement_move",
                "ground_patrol" -> true;
            default -> false;
        });
    }

    /**
     * Runs only in the TARGET stage and only when the context has a weapon unit.
     */
    private static RVP_IGunnerBehavior ciwsTargeting(String instanceId, int priority) {
        return new BaseBehavior(instanceId, priority, RVP_IGunnerBehavior.Stage.TARGET) {
            @Override
            public boolean isApplicable(RVP_GunnerBehaviorContext context) {
                return context.has(RVP_GunnerBehaviorContext.Capability.WEAPON_UNIT);
            }

            @Override
            public void plan(
                RVP_IGunnerBehavior.Stage stage,
                RVP_GunnerBehaviorContext context,
                RVP_GunnerBehaviorRuntime runtime,
                RVP_GunnerIntentSink sink
            ) {
                // Scans only when f_19797_ is a multiple of the CIWS scan interval. With an
                // interval of 5 it scans at 0, 5, 10 and so on, and submits nothing in between.
                // The interval must be positive, since a zero makes % throw ArithmeticException.
                if (context.gunner().f_19797_ % context.profile().getCiwsScanIntervalTick() != 0) {
                    return;
                }
                AmmoEntity target = GunnerTargeting.findCiwsTarget(
                    context.gunner(),
                    context.vehicle(),
                    context.observations()
                );
                if (target != null) {
                    // Uses planOrder 90, ahead of primary targeting's 100, and priority 850
                    // against primary's 500 on the same TARGET channel and "target" resource. An
                    // incoming ammo target found by CIWS therefore outranks the primary target.
                    sink.submit(intent(
                        id(),
                        "target",
                        90,
                        850,
                        RVP_GunnerBehaviorIntent.Channel.TARGET,
                        RVP_GunnerBehaviorIntent.Kind.TARGET,
                        target,
                        null,
                        null,
                        false,
                        "",
                        null
                    ));
                }
            }
        };
    }

    /**
     * Has no isApplicable override of its own and submits on every plan call, including a null
     * target when selectPrimaryTarget finds nothing.
     */
    private static RVP_IGunnerBehavior primaryTargeting(String instanceId, int priority) {
        return new BaseBehavior(instanceId, priority, RVP_IGunnerBehavior.Stage.TARGET) {
            @Override
            public void plan(
                RVP_IGunnerBehavior.Stage stage,
                RVP_GunnerBehaviorContext context,
                RVP_GunnerBehaviorRuntime runtime,
                RVP_GunnerIntentSink sink
            ) {
                Entity target = selectPrimaryTarget(
                    context.gunner(),
                    context.vehicle(),
                    context.weaponUnit(),
                    context.profile(),
                    context.observations()
                );
                sink.submit(intent(
                    id(),
                    "target",
                    100,
                    500,
                    RVP_GunnerBehaviorIntent.Channel.TARGET,
                    RVP_GunnerBehaviorIntent.Kind.TARGET,
                    target,
                    null,
                    null,
                    false,
                    "",
                    null
                ));
            }
        };
    }

    /**
     * Submits one supply intent per plan call. With the DRIVER_AI capability it submits
     * SUPPLY_MAINTAIN and passes driverAi true; otherwise it submits SUPPLY_CLEAR with driverAi
     * false.
     */
    private static RVP_IGunnerBehavior driverSupply(String instanceId, int priority) {
        return new BaseBehavior(instanceId, priority, RVP_IGunnerBehavior.Stage.SUPPORT) {
            @Override
            public void plan(
                RVP_IGunnerBehavior.Stage stage,
                RVP_GunnerBehaviorContext context,
                RVP_GunnerBehaviorRuntime runtime,
                RVP_GunnerIntentSink sink
            ) {
                boolean driverAi = context.has(RVP_GunnerBehaviorContext.Capability.DRIVER_AI);
                sink.submit(intent(
                    id(),
                    "vehicle",
                    200,
                    500,
                    RVP_GunnerBehaviorIntent.Channel.SUPPLY,
                    driverAi
                        ? RVP_GunnerBehaviorIntent.Kind.SUPPLY_MAINTAIN
                        : RVP_GunnerBehaviorIntent.Kind.SUPPLY_CLEAR,
                    null,
                    null,
                    null,
                    driverAi,
                    "",
                    null
                ));
            }
        };
    }

    /**
     * Ticks the cooldown before tickCountermeasure reads it. If the callback sets the cooldown to
     * 100 after a dispatch, the next 99 plan calls decrement and return early, and the threat scan
     * resumes on the 100th call.
     */
    private static RVP_IGunnerBehavior weaponCountermeasure(String instanceId, int priority) {
        return new BaseBehavior(instanceId, priority, RVP_IGunnerBehavior.Stage.SUPPORT) {
            @Override
            public void plan(
                RVP_IGunnerBehavior.Stage stage,
                RVP_GunnerBehaviorContext context,
                RVP_GunnerBehaviorRuntime runtime,
                RVP_GunnerIntentSink sink
            ) {
                WeaponCountermeasureState state = state(
                    runtime,
                    id(),
                    WeaponCountermeasureState.class,
                    WeaponCountermeasureState::new
                );
                state.tick();
                tickCountermeasure(
                    context.gunner(),
                    context.vehicle(),
                    context.profile(),
                    state,
                    context.observations(),
                    sink
                );
            }
        };
    }

    /**
     * Applies only when the context has the DRIVER capability; scan interval, cooldown and threat
     * choice are handled in tickRvpCountermeasure.
     */
    private static RVP_IGunnerBehavior rvpCountermeasure(String instanceId, int priority) {
        return new BaseBehavior(instanceId, priority, RVP_IGunnerBehavior.Stage.SUPPORT) {
            @Override
            public boolean isApplicable(RVP_GunnerBehaviorContext context) {
                return context.has(RVP_GunnerBehaviorContext.Capability.DRIVER);
            }

            @Override
            public void plan(
                RVP_IGunnerBehavior.Stage stage,
                RVP_GunnerBehaviorContext context,
                RVP_GunnerBehaviorRuntime runtime,
                RVP_GunnerIntentSink sink
            ) {
                tickRvpCountermeasure(context, runtime, sink, id());
            }
        };
    }

    /**
     * Has no isApplicable override here; tickEcmActive does its own gating on side, devices,
     * module state and threats.
     */
    private static RVP_IGunnerBehavior activeEcm(String instanceId, int priority) {
        return new BaseBehavior(instanceId, priority, RVP_IGunnerBehavior.Stage.SUPPORT) {
            @Override
            public void plan(
                RVP_IGunnerBehavior.Stage stage,
                RVP_GunnerBehaviorContext context,
                RVP_GunnerBehaviorRuntime runtime,
                RVP_GunnerIntentSink sink
            ) {
                tickEcmActive(context, sink);
            }
        };
    }

    /**
     * Registered for two stages that share one SmokeEvasionState under the same id: SUPPORT
     * detects the threat and requests smoke, and TACTICS drives into the smoke while the hold
     * lasts.
     */
    private static RVP_IGunnerBehavior smokeEvasion(String instanceId, int priority) {
        return new BaseBehavior(
            instanceId,
            priority,
            RVP_IGunnerBehavior.Stage.SUPPORT,
            RVP_IGunnerBehavior.Stage.TACTICS
        ) {
            @Override
            public boolean isApplicable(RVP_GunnerBehaviorContext context) {
                // Both capabilities are required, and tickSmokeEvasion also checks for a tracked
                // or wheeled vehicle before any scan.
                return context.has(RVP_GunnerBehaviorContext.Capability.DRIVER_AI)
                    && context.has(RVP_GunnerBehaviorContext.Capability.GROUND_VEHICLE);
            }

            @Override
            public void plan(
                RVP_IGunnerBehavior.Stage stage,
                RVP_GunnerBehaviorContext context,
                RVP_GunnerBehaviorRuntime runtime,
                RVP_GunnerIntentSink sink
            ) {
                SmokeEvasionState state = state(
                    runtime,
                    id(),
                    SmokeEvasionState.class,
                    SmokeEvasionState::new
                );
                // The hold countdown advances only in the SUPPORT stage, so the TACTICS branch
                // reads a value that was already decremented this cycle if SUPPORT ran first.
                if (stage == RVP_IGunnerBehavior.Stage.SUPPORT) {
                    state.tick();
                    tickSmokeEvasion(context, state, sink);
                    return;
                }
                // Once the hold has expired the TACTICS stage submits no movement at all, which
                // leaves the vehicle resource to the other movement behaviors.
                if (state.holdTicks <= 0) {
                    return;
                }
                // Each call builds a fresh Command, so no flag from an earlier tick carries over;
                // tickSmokeHoldDrive sets only the flags it needs.
                RVP_GunnerMovementActions.Command command = new RVP_GunnerMovementActions.Command();
                tickSmokeHoldDrive(
                    context.vehicle(),
                    context.profile(),
                    context.observations(),
                    state,
                    command
                );
                // Priority 850 is above every other MOVEMENT intent in this class except SEAD's
                // 950 (stuck recovery 820, ground engagement and flight 500, patrol 300), so a
                // smoke hold overrides normal ground driving.
                sink.submit(intent(
                    id(),
                    "vehicle",
                    600,
                    850,
                    RVP_GunnerBehaviorIntent.Channel.MOVEMENT,
                    RVP_GunnerBehaviorIntent.Kind.MOVEMENT,
                    context.target(),
                    command,
                    null,
                    true,
                    "",
                    null
                ));
            }
        };
    }

    /**
     * A thin wrapper over supportIntentBehavior. The three radar and guidance support behaviors
     * differ only in planOrder (500, 510, 520), intent kind and resource key.
     */
    private static RVP_IGunnerBehavior ownshipRadar(String instanceId, int priority) {
        return supportIntentBehavior(
            instanceId,
            priority,
            500,
            RVP_GunnerBehaviorIntent.Channel.RADAR_LOCK,
            RVP_GunnerBehaviorIntent.Kind.LOCAL_RADAR,
            "local"
        );
    }

    private static RVP_IGunnerBehavior externalRadar(String instanceId, int priority) {
        return supportIntentBehavior(
            instanceId,
            priority,
            510,
            RVP_GunnerBehaviorIntent.Channel.RADAR_LOCK,
            RVP_GunnerBehaviorIntent.Kind.EXTERNAL_RADAR,
            "external"
        );
    }

    private static RVP_IGunnerBehavior guidedWeaponSupport(String instanceId, int priority) {
        return supportIntentBehavior(
            instanceId,
            priority,
            520,
            RVP_GunnerBehaviorIntent.Channel.GUIDANCE_MAINTAIN,
            RVP_GunnerBehaviorIntent.Kind.GUIDANCE_MAINTAIN,
            "operator"
        );
    }

    /**
     * Submits one intent on every SUPPORT plan call with the current context target, which may be
     * null, and priority 500. driverAi follows the DRIVER_AI capability; the factory's id
     * parameter becomes the behavior id.
     */
    private static RVP_IGunnerBehavior supportIntentBehavior(
        String id,
        int priority,
        int order,
        RVP_GunnerBehaviorIntent.Channel channel,
        RVP_GunnerBehaviorIntent.Kind kind,
        String resourceKey
    ) {
        return new BaseBehavior(id, priority, RVP_IGunnerBehavior.Stage.SUPPORT) {
            @Override
            public void plan(
                RVP_IGunnerBehavior.Stage stage,
                RVP_GunnerBehaviorContext context,
                RVP_GunnerBehaviorRuntime runtime,
                RVP_GunnerIntentSink sink
            ) {
                boolean driverAi = context.has(RVP_GunnerBehaviorContext.Capability.DRIVER_AI);
                sink.submit(intent(
                    id(),
                    resourceKey,
                    order,
                    500,
                    channel,
                    kind,
                    context.target(),
                    null,
                    null,
                    driverAi,
                    "",
                    null
                ));
            }
        };
    }

    /**
     * Applies only to AI-driven fixed- or rotary-wing vehicles. plan decrements the cooldown
     * before tickSead reads it.
     */
    private static RVP_IGunnerBehavior seadRevenge(String instanceId, int priority) {
        return new BaseBehavior(instanceId, priority, RVP_IGunnerBehavior.Stage.TACTICS) {
            @Override
            public boolean isApplicable(RVP_GunnerBehaviorContext context) {
                return context.has(RVP_GunnerBehaviorContext.Capability.DRIVER_AI)
                    && (
                        context.has(RVP_GunnerBehaviorContext.Capability.FIXED_WING)
                            || context.has(RVP_GunnerBehaviorContext.Capability.ROTARY_WING)
                    );
            }

            @Override
            public void plan(
                RVP_IGunnerBehavior.Stage stage,
                RVP_GunnerBehaviorContext context,
                RVP_GunnerBehaviorRuntime runtime,
                RVP_GunnerIntentSink sink
            ) {
                SeadState state = state(runtime, id(), SeadState.class, SeadState::new);
                state.tickCooldown();
                tickSead(context, state, sink);
            }
        };
    }

    /**
     * Has two paths. When the shared flight adapter is enabled, the adapter gets this profile's
     * parameters and a directive with mode 0; otherwise this class computes fixed-wing flight
     * commands itself.
     */
    private static RVP_IGunnerBehavior fixedWingCombatFlight(String instanceId, int priority) {
        return new BaseBehavior(instanceId, priority, RVP_IGunnerBehavior.Stage.TACTICS) {
            @Override
            public boolean isApplicable(RVP_GunnerBehaviorContext context) {
                return context.has(RVP_GunnerBehaviorContext.Capability.DRIVER_AI)
                    && context.has(RVP_GunnerBehaviorContext.Capability.FIXED_WING);
            }

            @Override
            public void plan(
                RVP_IGunnerBehavior.Stage stage,
                RVP_GunnerBehaviorContext context,
                RVP_GunnerBehaviorRuntime runtime,
                RVP_GunnerIntentSink sink
            ) {
                // On the adapter path the parameters are offered even while SEAD is active, but
                // the movement directive is withheld. AirFlightState is never created on this
                // path, so the local phase machine stays idle.
                if (RVP_GunnerFlightAdapter.enabled(context.gunner(), context.vehicle())) {
                    RVP_GunnerFlightAdapter.offerParameters(context.gunner(), context.profile(), priority());
                    // While any SEAD state is non-idle, SEAD submits its own directive on the
                    // vehicle resource (mode 1 or 2, priority 950), so this directive is skipped
                    // rather than sent to compete.
                    if (!isSeadActive(runtime)) {
                        RVP_GunnerMovementActions.Command shared =
                            new RVP_GunnerMovementActions.Command();
                        shared.flightDirective = new RVP_GunnerFlightAdapter.Directive(
                            id(),
                            context.target(),
                            context.profile(),
                            0
                        );
                        sink.submit(intent(
                            id(),
                            "vehicle",
                            800,
                            500,
                            RVP_GunnerBehaviorIntent.Channel.MOVEMENT,
                            RVP_GunnerBehaviorIntent.Kind.MOVEMENT,
                            context.target(),
                            shared,
                            null,
                            true,
                            "",
                            null
                        ));
                    }
                    return;
                }
                if (isSeadActive(runtime)) {
                    return;
                }
                // State is created lazily under this behavior's id and keeps the attack and
                // disengage phase across ticks, including across stretches with no target.
                AirFlightState state = state(
                    runtime,
                    id(),
                    AirFlightState.class,
                    AirFlightState::new
                );
                RVP_GunnerMovementActions.Command command = new RVP_GunnerMovementActions.Command();
                // The cast relies on a context with the FIXED_WING capability holding a
                // FixedWingVehicle; any other vehicle type would throw ClassCastException.
                boolean allowFire = tickFixedWingDriving(
                    context.gunner(),
                    (FixedWingVehicle) context.vehicle(),
                    context.target(),
                    context.profile(),
                    state,
                    context.vehicleAgl(),
                    command
                );
                // allowFire 为 false 且有目标时额外提交 FIRE_HOLD，只暂停开火。
                submitFlightIntents(
                    id(),
                    800,
                    context,
                    command,
                    allowFire,
                    sink
                );
            }
        };
    }

    /**
     * Has no shared-adapter path: the rotary wing always uses the local phase machine and yields
     * entirely while SEAD is active.
     */
    private static RVP_IGunnerBehavior rotaryWingCombatFlight(String instanceId, int priority) {
        return new BaseBehavior(instanceId, priority, RVP_IGunnerBehavior.Stage.TACTICS) {
            @Override
            public boolean isApplicable(RVP_GunnerBehaviorContext context) {
                return context.has(RVP_GunnerBehaviorContext.Capability.DRIVER_AI)
                    && context.has(RVP_GunnerBehaviorContext.Capability.ROTARY_WING);
            }

            @Override
            public void plan(
                RVP_IGunnerBehavior.Stage stage,
                RVP_GunnerBehaviorContext context,
                RVP_GunnerBehaviorRuntime runtime,
                RVP_GunnerIntentSink sink
            ) {
                if (isSeadActive(runtime)) {
                    return;
                }
                AirFlightState state = state(
                    runtime,
                    id(),
                    AirFlightState.class,
                    AirFlightState::new
                );
                RVP_GunnerMovementActions.Command command = new RVP_GunnerMovementActions.Command();
                // The cast relies on the ROTARY_WING capability meaning the vehicle is a
                // RotaryWingVehicle. planOrder 810 places it just after the fixed-wing 800.
                boolean allowFire = tickRotaryDriving(
                    context.gunner(),
                    (RotaryWingVehicle) context.vehicle(),
                    context.target(),
                    context.profile(),
                    state,
                    context.vehicleAgl(),
                    command
                );
                // 与固定翼共用同一开火策略：未达起飞高度或处于脱离阶段时暂停开火。
                submitFlightIntents(
                    id(),
                    810,
                    context,
                    command,
                    allowFire,
                    sink
                );
            }
        };
    }

    /**
     * Always submits the movement intent. The FIRE_HOLD goes on the "weapon" resource with the
     * same planOrder and priority 600, which is above the 500 that tickCombat uses for
     * FIRE_ENGAGEMENT.
     */
    private static void submitFlightIntents(
        String id,
        int order,
        RVP_GunnerBehaviorContext context,
        RVP_GunnerMovementActions.Command command,
        boolean allowFire,
        RVP_GunnerIntentSink sink
    ) {
        sink.submit(intent(
            id,
            "vehicle",
            order,
            500,
            RVP_GunnerBehaviorIntent.Channel.MOVEMENT,
            RVP_GunnerBehaviorIntent.Kind.MOVEMENT,
            context.target(),
            command,
            null,
            true,
            "",
            null
        ));
        // With no target there is nothing to hold fire against, and with allowFire true the
        // engagement intent is left alone.
        if (allowFire || context.target() == null) {
            return;
        }
        sink.submit(intent(
            id,
            "weapon",
            order,
            600,
            RVP_GunnerBehaviorIntent.Channel.FIRE,
            RVP_GunnerBehaviorIntent.Kind.FIRE_HOLD,
            context.target(),
            null,
            null,
            true,
            "",
            null
        ));
    }

    /**
     * Ticks the positioning state before the policy reads it. The ammo flag comes from hasAnyAmmo,
     * and the stop distance comes from launcherSettings instead of groundSettings.
     */
    private static RVP_IGunnerBehavior launcherPositioning(String instanceId, int priority) {
        return new BaseBehavior(instanceId, priority, RVP_IGunnerBehavior.Stage.TACTICS) {
            @Override
            public boolean isApplicable(RVP_GunnerBehaviorContext context) {
                return context.has(RVP_GunnerBehaviorContext.Capability.DRIVER_AI)
                    && context.has(RVP_GunnerBehaviorContext.Capability.LAUNCHER);
            }

            @Override
            public void plan(
                RVP_IGunnerBehavior.Stage stage,
                RVP_GunnerBehaviorContext context,
                RVP_GunnerBehaviorRuntime runtime,
                RVP_GunnerIntentSink sink
            ) {
                RVP_GunnerGroundPolicy.LauncherPositioningState state = state(
                    runtime,
                    id(),
                    RVP_GunnerGroundPolicy.LauncherPositioningState.class,
                    RVP_GunnerGroundPolicy.LauncherPositioningState::new
                );
                state.tick();
                RVP_GunnerMovementActions.Command command = new RVP_GunnerMovementActions.Command();
                tickLauncherGroundDriving(
                    context.gunner(),
                    context.vehicle(),
                    context.target(),
                    context.profile(),
                    state,
                    command
                );
                // planOrder 820 with the standard ground movement priority 500.
                sink.submit(intent(
                    id(),
                    "vehicle",
                    820,
                    500,
                    RVP_GunnerBehaviorIntent.Channel.MOVEMENT,
                    RVP_GunnerBehaviorIntent.Kind.MOVEMENT,
                    context.target(),
                    command,
                    null,
                    true,
                    "",
                    null
                ));
            }
        };
    }

    /**
     * Applies to AI-driven ground vehicles, whether or not they have a launcher. The state is
     * ticked before tickStuckRecovery reads it.
     */
    private static RVP_IGunnerBehavior stuckRecovery(String instanceId, int priority) {
        return new BaseBehavior(instanceId, priority, RVP_IGunnerBehavior.Stage.TACTICS) {
            @Override
            public boolean isApplicable(RVP_GunnerBehaviorContext context) {
                return context.has(RVP_GunnerBehaviorContext.Capability.DRIVER_AI)
                    && context.has(RVP_GunnerBehaviorContext.Capability.GROUND_VEHICLE);
            }

            @Override
            public void plan(
                RVP_IGunnerBehavior.Stage stage,
                RVP_GunnerBehaviorContext context,
                RVP_GunnerBehaviorRuntime runtime,
                RVP_GunnerIntentSink sink
            ) {
                RVP_GunnerGroundPolicy.StuckRecoveryState state = state(
                    runtime,
                    id(),
                    RVP_GunnerGroundPolicy.StuckRecoveryState.class,
                    RVP_GunnerGroundPolicy.StuckRecoveryState::new
                );
                state.tick();
                tickStuckRecovery(context, state, sink);
            }
        };
    }

    /**
     * Excludes launchers, which use launcherPositioning instead. It shares isApplicable with
     * groundPatrol but acts only while a target exists.
     */
    private static RVP_IGunnerBehavior groundEngagementMove(String instanceId, int priority) {
        return new BaseBehavior(instanceId, priority, RVP_IGunnerBehavior.Stage.TACTICS) {
            @Override
            public boolean isApplicable(RVP_GunnerBehaviorContext context) {
                return context.has(RVP_GunnerBehaviorContext.Capability.DRIVER_AI)
                    && context.has(RVP_GunnerBehaviorContext.Capability.GROUND_VEHICLE)
                    && !context.has(RVP_GunnerBehaviorContext.Capability.LAUNCHER);
            }

            @Override
            public void plan(
                RVP_IGunnerBehavior.Stage stage,
                RVP_GunnerBehaviorContext context,
                RVP_GunnerBehaviorRuntime runtime,
                RVP_GunnerIntentSink sink
            ) {
                RVP_GunnerGroundPolicy.GroundEngagementState state = state(
                    runtime,
                    id(),
                    RVP_GunnerGroundPolicy.GroundEngagementState.class,
                    RVP_GunnerGroundPolicy.GroundEngagementState::new
                );
                state.tick();
                // With no target the tactical evade is cleared and nothing is submitted, so a
                // later target does not resume an evade left over from the previous one. The state
                // is still ticked first.
                if (context.target() == null) {
                    state.clearTacticalEvade();
                    return;
                }
                RVP_GunnerMovementActions.Command command = new RVP_GunnerMovementActions.Command();
                tickGroundEngagement(
                    context.gunner(),
                    context.vehicle(),
                    context.weaponUnit(),
                    context.target(),
                    context.profile(),
                    state,
                    command
                );
                sink.submit(intent(
                    id(),
                    "vehicle",
                    840,
                    500,
                    RVP_GunnerBehaviorIntent.Channel.MOVEMENT,
                    RVP_GunnerBehaviorIntent.Kind.MOVEMENT,
                    context.target(),
                    command,
                    null,
                    true,
                    "",
                    null
                ));
            }
        };
    }

    /**
     * Acts only when there is no target, so it never overlaps with groundEngagementMove. Its
     * priority 300 is the lowest of the movement intents here.
     */
    private static RVP_IGunnerBehavior groundPatrol(String instanceId, int priority) {
        return new BaseBehavior(instanceId, priority, RVP_IGunnerBehavior.Stage.TACTICS) {
            @Override
            public boolean isApplicable(RVP_GunnerBehaviorContext context) {
                return context.has(RVP_GunnerBehaviorContext.Capability.DRIVER_AI)
                    && context.has(RVP_GunnerBehaviorContext.Capability.GROUND_VEHICLE)
                    && !context.has(RVP_GunnerBehaviorContext.Capability.LAUNCHER);
            }

            @Override
            public void plan(
                RVP_IGunnerBehavior.Stage stage,
                RVP_GunnerBehaviorContext context,
                RVP_GunnerBehaviorRuntime runtime,
                RVP_GunnerIntentSink sink
            ) {
                if (context.target() != null) {
                    return;
                }
                // Patrol state persists across ticks even while a target exists, because it is
                // only read here and never reset when an engagement starts.
                RVP_GunnerGroundPolicy.GroundPatrolState state = state(
                    runtime,
                    id(),
                    RVP_GunnerGroundPolicy.GroundPatrolState.class,
                    RVP_GunnerGroundPolicy.GroundPatrolState::new
                );
                RVP_GunnerMovementActions.Command command = new RVP_GunnerMovementActions.Command();
                tickGroundWander(context.gunner(), context.vehicle(), context.profile(), state, command);
                sink.submit(intent(
                    id(),
                    "vehicle",
                    850,
                    300,
                    RVP_GunnerBehaviorIntent.Channel.MOVEMENT,
                    RVP_GunnerBehaviorIntent.Kind.MOVEMENT,
                    null,
                    command,
                    null,
                    true,
                    "",
                    null
                ));
            }
        };
    }

    /**
     * With a target it submits a FIRE_ENGAGEMENT intent. Without one it submits a SYNC intent to
     * clear the controlled weapon, at planOrder 900 and priority 0.
     */
    private static RVP_IGunnerBehavior weaponEngagement(String instanceId, int priority) {
        return new BaseBehavior(instanceId, priority, RVP_IGunnerBehavior.Stage.TACTICS) {
            @Override
            public boolean isApplicable(RVP_GunnerBehaviorContext context) {
                return context.has(RVP_GunnerBehaviorContext.Capability.WEAPON_UNIT);
            }

            @Override
            public void plan(
                RVP_IGunnerBehavior.Stage stage,
                RVP_GunnerBehaviorContext context,
                RVP_GunnerBehaviorRuntime runtime,
                RVP_GunnerIntentSink sink
            ) {
                if (context.target() != null) {
                    tickCombat(
                        context.gunner(),
                        context.weaponUnit(),
                        context.target(),
                        context.profile(),
                        sink
                    );
                    return;
                }
                // FMLEnvironment.dist is CLIENT on a physical client, including its integrated
                // server, so the no-target diagnostic never runs on a dedicated server.
                if (FMLEnvironment.dist == Dist.CLIENT) {
                    RVP_GunnerLockDebug.logNoTarget(
                        context.vehicle(),
                        "profile=" + context.gunner().getProfileId()
                            + " searchRadius=" + String.format("%.0f", context.profile().getSearchRadius())
                            + " driverMode=" + describeDriverMode(context.vehicle())
                            + " difficulty=" + context.vehicle().m_9236_().m_46791_()
                    );
                }
                sink.submit(intent(
                    id(),
                    "controlled_weapon",
                    900,
                    0,
                    RVP_GunnerBehaviorIntent.Channel.SYNC,
                    RVP_GunnerBehaviorIntent.Kind.CLEAR_CONTROLLED_WEAPON,
                    null,
                    null,
                    null,
                    false,
                    "",
                    null
                ));
            }
        };
    }

    /**
     * On first use it creates the state through the factory and stores it under the behavior id;
     * later calls return the stored instance, so changes made to it persist between plan calls and
     * into result handlers.
     */
    private static <T> T state(
        RVP_GunnerBehaviorRuntime runtime,
        String behaviorId,
        Class<T> type,
        Supplier<T> factory
    ) {
        T current = runtime.getState(behaviorId, type);
        if (current != null) {
            return current;
        }
        T created = factory.get();
        runtime.putState(behaviorId, created);
        return created;
    }

    /**
     * Looks at every SeadState in the runtime, whatever its behavior id. One active SEAD behavior
     * therefore suppresses both combat flight behaviors.
     */
    private static boolean isSeadActive(RVP_GunnerBehaviorRuntime runtime) {
        return runtime.anyState(
            SeadState.class,
            state -> ((SeadState) state).mode != SEAD_NONE
        );
    }

    /**
     * The cooldown counts plan calls, is set only by the dispatch callback in tickCountermeasure,
     * and never drops below 0.
     */
    private static final class WeaponCountermeasureState {
        private int cooldownTicks;

        final void tick() {
            if (this.cooldownTicks > 0) {
                this.cooldownTicks--;
            }
        }
    }

    /**
     * holdTicks is set from the profile when smoke is dispatched, counts down once per SUPPORT
     * plan, and is zeroed in the TACTICS stage when no smoke is found nearby.
     */
    private static final class SmokeEvasionState {
        private int holdTicks;

        private void tick() {
            if (this.holdTicks > 0) {
                this.holdTicks--;
            }
        }
    }

    /**
     * Shared base for the anonymous behaviors; it fixes id, priority and stage set at
     * construction.
     */
    private abstract static class BaseBehavior implements RVP_IGunnerBehavior {
        private final String id;
        private final int priority;
        private final Set<RVP_IGunnerBehavior.Stage> stages;

        private BaseBehavior(String id, int priority, RVP_IGunnerBehavior.Stage... stages) {
            this.id = id;
            this.priority = priority;
            // EnumSet.copyOf throws IllegalArgumentException for an empty list and List.of rejects
            // null, so each behavior needs at least one non-null stage; Set.copyOf then makes the
            // result unmodifiable.
            this.stages = Set.copyOf(EnumSet.copyOf(List.of(stages)));
        }

        @Override
        public String id() {
            return this.id;
        }

        @Override
        public int priority() {
            return this.priority;
        }

        @Override
        public Set<RVP_IGunnerBehavior.Stage> stages() {
            return this.stages;
        }
    }

    /**
     * Phase machine state for one air behavior. phase holds AIR_PHASE_ATTACK or
     * AIR_PHASE_DISENGAGE, phaseTicks counts down to the next switch, and initialized marks that
     * the first randomized disengage has already been chosen.
     */
    private static final class AirFlightState {
        private int phase;
        private int phaseTicks;
        private boolean initialized;
    }

    /**
     * SEAD 反击状态：远离、反转、锁定开火三个阶段及其冷却。
     */
    private static final class SeadState {
        /**
         * revengeTargetId -1 means no target; it otherwise holds the m_19879_ value used to look
         * the radar source up again each tick.
         */
        private int mode = SEAD_NONE;
        private int phaseTicks;
        private int totalTicks;
        private int revengeTargetId = -1;
        private boolean immediateFired;
        private boolean revengeFired;
        private int cooldownTicks;
        /**
         * Starts from the constant, but tickSead overwrites it from the profile on every call, so
         * clearSead applies the profile's cooldown.
         */
        private int cooldownDurationTick = SEAD_COOLDOWN_TICK;

        private void tickCooldown() {
            if (this.cooldownTicks > 0) {
                this.cooldownTicks--;
            }
        }
    }

    /**
     * Wraps a behavior so that isApplicable, onEnter and plan get a context from
     * withProfile(config). onExit receives only the gunner and runtime, so no profile is
     * substituted there.
     */
    private record ConfiguredBehavior(
        RVP_IGunnerBehavior delegate,
        GunnerProfile config,
        boolean controlsMovement
    ) implements RVP_IGunnerBehavior {
        @Override
        public String id() {
            return this.delegate.id();
        }

        @Override
        public int priority() {
            return this.delegate.priority();
        }

        @Override
        public Set<RVP_IGunnerBehavior.Stage> stages() {
            return this.delegate.stages();
        }

        @Override
        public boolean isApplicable(RVP_GunnerBehaviorContext context) {
            return this.delegate.isApplicable(context.withProfile(this.config));
        }

        @Override
        public void onEnter(RVP_GunnerBehaviorContext context, RVP_GunnerBehaviorRuntime runtime) {
            this.delegate.onEnter(context.withProfile(this.config), runtime);
        }

        @Override
        public void plan(
            RVP_IGunnerBehavior.Stage stage,
            RVP_GunnerBehaviorContext context,
            RVP_GunnerBehaviorRuntime runtime,
            RVP_GunnerIntentSink sink
        ) {
            this.delegate.plan(stage, context.withProfile(this.config), runtime, sink);
        }

        @Override
        public void onExit(GunnerEntity gunner, RVP_GunnerBehaviorRuntime runtime) {
            this.delegate.onExit(gunner, runtime);
        }
    }

    /**
     * Resolves the primary target in three steps: a fresh search on scan ticks, the still-alive
     * tracked target on other ticks, and then the external radar relay contact if it passes the
     * designation check. Without a weapon unit it returns null.
     */
    @Nullable
    private static Entity selectPrimaryTarget(
        GunnerEntity gunner,
        AbstractVehicle vehicle,
        @Nullable WeaponUnit weaponUnit,
        GunnerProfile profile,
        RVP_GunnerObservationService observations
    ) {
        if (weaponUnit == null) {
            return null;
        }
        Entity tracked = null;
        // With an interval of 10, calls at f_19797_ 20 and 30 search, while calls at 21 to 29
        // reuse the tracked target. A scan tick that finds nothing leaves tracked null, so it goes
        // straight to the relay contact.
        if (gunner.f_19797_ % profile.getScanIntervalTick() == 0) {
            Entity best = GunnerTargeting.findBestTarget(
                gunner,
                vehicle,
                weaponUnit,
                profile,
                observations
            );
            if (best != null) {
                return best;
            }
        } else {
            tracked = gunner.getTrackedTarget();
        }
        // The tracked target is kept only while m_6084_ is true for it; otherwise the relay
        // contact is tried next.
        if (tracked != null && tracked.m_6084_()) {
            return tracked;
        }
        // The relay contact must also pass isValidDesignationTarget for this gunner, vehicle and
        // profile before it is used.
        Entity designated = GunnerExternalRadarController.getRelaySearchContact(vehicle);
        if (designated != null && GunnerTargeting.isValidDesignationTarget(gunner, vehicle, designated, profile)) {
            return designated;
        }
        return null;
    }

    /**
     * Builds a label for the no-target diagnostic: "none" when the driver is not a Player,
     * otherwise "spectator", "creative" or "survival" from the player's m_5833_ and m_7500_
     * results.
     */
    private static String describeDriverMode(AbstractVehicle vehicle) {
        if (!(vehicle.getDriver() instanceof Player player)) {
            return "none";
        }
        if (player.m_5833_()) {
            return "spectator";
        }
        return player.m_7500_() ? "creative" : "survival";
    }

    private static boolean isCiwsAltitudeMet(AbstractVehicle vehicle) {
        double agl = vehicle.m_20186_() - vehicle.m_9236_().m_6924_(
            Heightmap.Types.MOTION_BLOCKING,
            Mth.m_14107_(vehicle.m_20185_()),
            Mth.m_14107_(vehicle.m_20189_())
        );
        return agl >= 50.0;
    }

    /**
     * 提交带 Profile 的交战开火意图。
     */
    private static void tickCombat(
        GunnerEntity gunner,
        WeaponUnit weaponUnit,
        Entity target,
        GunnerProfile profile,
        RVP_GunnerIntentSink sink
    ) {
        weaponUnit.getVehicle();
        String transactionId = "engage:" + gunner.f_19797_ + ":" + target.m_19879_();
        sink.submit(
            intent(
                "weapon_engagement",
                "weapon",
                900,
                500,
                RVP_GunnerBehaviorIntent.Channel.FIRE,
                RVP_GunnerBehaviorIntent.Kind.FIRE_ENGAGEMENT,
                target,
                null,
                null,
                false,
                transactionId,
                null
            ).withActionProfile(profile)
        );
    }

    /**
     * Feeds RVP_GunnerGroundPolicy.launcher with launcher true, the combat-ammo flag and reloading
     * false, then copies its movement keys into the shared command.
     */
    private static void tickLauncherGroundDriving(
        GunnerEntity gunner,
        AbstractVehicle vehicle,
        @Nullable Entity target,
        GunnerProfile profile,
        RVP_GunnerGroundPolicy.LauncherPositioningState state,
        RVP_GunnerMovementActions.Command command
    ) {
        boolean ammo = hasAnyAmmo(vehicle);
        copyGroundCommand(
            RVP_GunnerGroundPolicy.launcher(
                groundInput(gunner, vehicle, target, true, ammo, false),
                launcherSettings(profile),
                state,
                groundRandom(gunner)
            ),
            command
        );
    }

    private static boolean hasAnyAmmo(AbstractVehicle vehicle) {
        return ACTIONS.weapons().hasCombatAmmo(vehicle);
    }

    /**
     * The reloading flag from the action gateway lets the ground engagement policy react to a
     * reload. launcher and ammo are passed as false because launchers never reach this path.
     */
    private static void tickGroundEngagement(
        GunnerEntity gunner,
        AbstractVehicle vehicle,
        @Nullable WeaponUnit weaponUnit,
        Entity target,
        GunnerProfile profile,
        RVP_GunnerGroundPolicy.GroundEngagementState state,
        RVP_GunnerMovementActions.Command command
    ) {
        boolean reloading = ACTIONS.weapons().isCombatReloading(weaponUnit);
        copyGroundCommand(
            RVP_GunnerGroundPolicy.engage(
                groundInput(gunner, vehicle, target, false, false, reloading),
                groundSettings(profile),
                state,
                groundRandom(gunner)
            ),
            command
        );
    }

    /**
     * The ammo flag is true only when there is a target, the vehicle is a launcher and it has
     * combat ammo. A null result from recover submits nothing.
     */
    private static void tickStuckRecovery(
        RVP_GunnerBehaviorContext context,
        RVP_GunnerGroundPolicy.StuckRecoveryState state,
        RVP_GunnerIntentSink sink
    ) {
        boolean launcher = context.has(RVP_GunnerBehaviorContext.Capability.LAUNCHER);
        RVP_GunnerGroundPolicy.Command result = RVP_GunnerGroundPolicy.recover(
            groundInput(
                context.gunner(),
                context.vehicle(),
                context.target(),
                launcher,
                context.target() != null && launcher && hasAnyAmmo(context.vehicle()),
                false
            ),
            groundSettings(context.profile()),
            state
        );
        if (result == null) {
            return;
        }
        RVP_GunnerMovementActions.Command command = new RVP_GunnerMovementActions.Command();
        copyGroundCommand(result, command);
        // Uses the fixed id "stuck_recovery", planOrder 830 and priority 820, which is above
        // ground engagement's 500 but below the smoke hold's 850.
        sink.submit(intent(
            "stuck_recovery",
            "vehicle",
            830,
            820,
            RVP_GunnerBehaviorIntent.Channel.MOVEMENT,
            RVP_GunnerBehaviorIntent.Kind.MOVEMENT,
            context.target(),
            command,
            null,
            true,
            "",
            null
        ));
    }

    /**
     * Packs the current tick, the vehicle's m_20185_ and m_20189_ point, its m_146908_ value and
     * its look vector components into the policy input. creatureTarget is true only for a living
     * target that is not a vehicle, and the target point is null when there is no target.
     */
    private static RVP_GunnerGroundPolicy.Input groundInput(
        GunnerEntity gunner,
        AbstractVehicle vehicle,
        @Nullable Entity target,
        boolean launcher,
        boolean ammo,
        boolean reloading
    ) {
        Vec3 look = vehicle.m_20154_();
        boolean creatureTarget = target instanceof LivingEntity && !(target instanceof AbstractVehicle);
        return new RVP_GunnerGroundPolicy.Input(
            gunner.f_19797_,
            new RVP_GunnerGroundPolicy.Point(vehicle.m_20185_(), vehicle.m_20189_()),
            vehicle.m_146908_(),
            look.f_82479_,
            look.f_82481_,
            target == null
                ? null
                : new RVP_GunnerGroundPolicy.Point(target.m_20185_(), target.m_20189_()),
            creatureTarget,
            reloading,
            launcher,
            ammo
        );
    }

    /**
     * Copies profile tuning into the policy settings. It differs from launcherSettings only in the
     * first value, the stop distance taken from getDriveStopDistance.
     */
    private static RVP_GunnerGroundPolicy.Settings groundSettings(GunnerProfile profile) {
        return new RVP_GunnerGroundPolicy.Settings(
            profile.getDriveStopDistance(),
            profile.getGroundHoldTick(),
            profile.getGroundEvadeTickMin(),
            profile.getGroundEvadeTickMax(),
            profile.getGroundEvadeYawDeg(),
            profile.getDriveStuckCheckTick(),
            profile.getDriveStuckDistance(),
            profile.getDriveRecoveryTick(),
            profile.getGroundBigTurnIntervalTickMin(),
            profile.getGroundBigTurnIntervalTickMax(),
            profile.getGroundBigTurnAngleDegMin(),
            profile.getGroundBigTurnAngleDegMax(),
            profile.getGroundBigTurnDurationTick(),
            profile.getGroundStandoffJitter(),
            profile.getGroundReloadReverseRatio(),
            profile.getGroundRepositionChance(),
            profile.getGroundRepositionCooldownTick(),
            profile.getCreatureStopDistance()
        );
    }

    /**
     * Identical to groundSettings except that the stop distance comes from
     * getLauncherStopDistance.
     */
    private static RVP_GunnerGroundPolicy.Settings launcherSettings(GunnerProfile profile) {
        return new RVP_GunnerGroundPolicy.Settings(
            profile.getLauncherStopDistance(),
            profile.getGroundHoldTick(),
            profile.getGroundEvadeTickMin(),
            profile.getGroundEvadeTickMax(),
            profile.getGroundEvadeYawDeg(),
            profile.getDriveStuckCheckTick(),
            profile.getDriveStuckDistance(),
            profile.getDriveRecoveryTick(),
            profile.getGroundBigTurnIntervalTickMin(),
            profile.getGroundBigTurnIntervalTickMax(),
            profile.getGroundBigTurnAngleDegMin(),
            profile.getGroundBigTurnAngleDegMax(),
            profile.getGroundBigTurnDurationTick(),
            profile.getGroundStandoffJitter(),
            profile.getGroundReloadReverseRatio(),
            profile.getGroundRepositionChance(),
            profile.getGroundRepositionCooldownTick(),
            profile.getCreatureStopDistance()
        );
    }

    /**
     * Adapts the gunner's random source to the policy's RandomInput by calling gunner.m_217043_()
     * on every draw, so the policy shares the gunner's random sequence.
     */
    private static RVP_GunnerGroundPolicy.RandomInput groundRandom(GunnerEntity gunner) {
        return new RVP_GunnerGroundPolicy.RandomInput() {
            @Override
            public int nextInt(int bound) {
                return gunner.m_217043_().m_188503_(bound);
            }

            @Override
            public float nextFloat() {
                return gunner.m_217043_().m_188501_();
            }

            @Override
            public boolean nextBoolean() {
                return gunner.m_217043_().m_188499_();
            }
        };
    }

    /**
     * Copies only the four drive keys. Every other Command field, such as rotation or hover, stays
     * at the value of a freshly created Command.
     */
    private static void copyGroundCommand(
        RVP_GunnerGroundPolicy.Command source,
        RVP_GunnerMovementActions.Command target
    ) {
        target.forward = source.forward();
        target.backward = source.backward();
        target.left = source.left();
        target.right = source.right();
    }

    /**
     * 检测红外导弹锁定、近距来袭导弹或激光照射，抛烟成功后进入烟雾停车保持。
     */
    private static void tickSmokeEvasion(
        RVP_GunnerBehaviorContext context,
        SmokeEvasionState state,
        RVP_GunnerIntentSink sink
    ) {
        GunnerEntity gunner = context.gunner();
        AbstractVehicle vehicle = context.vehicle();
        // The checks run from cheapest to most costly: side, vehicle type, active hold, smoke
        // stock, scan tick, and only then the entity scans.
        if (vehicle.m_9236_().m_5776_()) {
            return;
        }
        if (!(vehicle instanceof TrackedVehicle) && !(vehicle instanceof WheeledVehicle)) {
            return;
        }
        if (state.holdTicks > 0) {
            return;
        }
        boolean hasSmoke = ACTIONS.defense().hasCountermeasure(vehicle, RVP_EnumCountermeasureType.SMOKE);
        if (!hasSmoke) {
            return;
        }
        // Adding the vehicle's m_19879_ to f_19797_ spreads scans across vehicles. With an
        // interval of 20, a vehicle with id 3 scans when f_19797_ is 17, 37, 57 and so on; a zero
        // interval would throw ArithmeticException.
        if ((gunner.f_19797_ + vehicle.m_19879_()) % context.profile().getSmokeScanIntervalTick() != 0) {
            return;
        }
        ServerLevel serverLevel =
            vehicle.m_9236_() instanceof ServerLevel sl
                ? sl
                : null;
        if (serverLevel == null) {
            return;
        }
        MissileScanResult scan = scanMissileThreats(gunner, vehicle, context.observations());
        RVP_MissileEntity threat = scan.irThreat();
        String reason;
        // The trigger is chosen in order: an IR or AIR missile targeting this vehicle first, then
        // an inbound enemy missile nearby, then an enemy laser spot on the vehicle. With none of
        // these, nothing is submitted.
        if (threat != null) {
            reason = "红外导弹" + threat.m_19879_() + "锁定";
        } else if (scan.nearbyEnemyMissile()) {
            reason = "近距敌方导弹";
        } else {
            ServerPlayer lasing = findLasingEnemy(serverLevel, vehicle);
            if (lasing == null) {
                return;
            }
            reason = "被激光照射";
        }
        if (RVP_DebugFlags.GUNNER.isEnabled()
            && (gunner.f_19797_ + vehicle.m_19879_()) % 100 == 0) {
            LOGGER.info(
                "[RVP-Gunner-DEBUG] 载具={} tick={} smoke扫描: threat={}({}) hasSmoke={}",
                vehicle.getVehicleId(),
                gunner.f_19797_,
                threat == null ? "null" : threat.m_19879_(),
                threat == null ? "null" : threat.getActiveGuidanceType(),
                hasSmoke
            );
        }
        // The intent target is the IR missile only in the first case; it is null for
        // nearby-missile and laser triggers. The hold starts only when the dispatch callback sees
        // DISPATCHED, so a failed smoke launch leaves the vehicle free to drive.
        sink.submit(intent(
            "smoke_evasion",
            "countermeasure:SMOKE",
            420,
            850,
            RVP_GunnerBehaviorIntent.Channel.COUNTERMEASURE,
            RVP_GunnerBehaviorIntent.Kind.RVP_COUNTERMEASURE,
            threat,
            null,
            RVP_EnumCountermeasureType.SMOKE,
            true,
            "",
            result -> {
                if (result == RVP_GunnerActionResult.DISPATCHED) {
                    state.holdTicks = context.profile().getSmokeHoldTick();
                    if (RVP_DebugFlags.GUNNER.isEnabled()) {
                        LOGGER.info("[RVP-Gunner] 载具={} 因{}，抛烟雾并停车",
                            vehicle.getVehicleId(),
                            reason);
                    }
                }
            }
        ));
    }

    private record MissileScanResult(
        @Nullable RVP_MissileEntity irThreat,
        boolean nearbyEnemyMissile
    ) {
        @Nullable
        public RVP_MissileEntity irThreat() {
            return this.irThreat;
        }
    }

    /**
     * Makes one pass over missile candidates within INFRARED_THREAT_RADIUS and fills two answers:
     * the first IR or AIR-guided missile targeting this vehicle in the larger box, and whether any
     * hostile missile in the smaller box is flying toward the vehicle.
     */
    private static MissileScanResult scanMissileThreats(
        GunnerEntity gunner,
        AbstractVehicle vehicle,
        RVP_GunnerObservationService observations
    ) {
        AABB irBox =
            vehicle.m_20191_().m_82400_(INFRARED_THREAT_RADIUS);
        AABB nearbyBox =
            vehicle.m_20191_().m_82400_(NEARBY_MISSILE_RADIUS);
        Team vehicleTeam = observations.team(vehicle);
        Team gunnerTeam = observations.team(gunner);
        RVP_MissileEntity irThreat = null;
        boolean nearbyEnemyMissile = false;
        for (Entity entity : observations.candidates(
            INFRARED_THREAT_RADIUS,
            candidate -> candidate instanceof RVP_MissileEntity
        )) {
            // Missiles for which m_6084_ is false are skipped, as are those whose box meets
            // neither irBox nor nearbyBox.
            if (!(entity instanceof RVP_MissileEntity missile) || !missile.m_6084_()) {
                continue;
            }
            AABB missileBox = missile.m_20191_();
            boolean inIrRange = missileBox.m_82381_(irBox);
            boolean inNearbyRange = missileBox.m_82381_(nearbyBox);
            if (!inIrRange && !inNearbyRange) {
                continue;
            }
            // Only the first qualifying missile is kept; it must be aimed at this vehicle, and its
            // active guidance is read at scan time, not taken from the weapon data.
            if (irThreat == null && inIrRange && missile.getTargetEntity() == vehicle) {
                RVP_EnumGuidanceType type = missile.getActiveGuidanceType();
                if (type == RVP_EnumGuidanceType.IR || type == RVP_EnumGuidanceType.AIR) {
                    irThreat = missile;
                }
            }
            // A nearby missile counts only if it was not launched by this vehicle, its m_19749_
            // owner is not friendly, it moves at least 0.1, and it heads within 60° of the vehicle
            // centre. For example, a 45° offset gives a dot product of about 0.707 and counts,
            // while 90° gives 0 and does not.
            if (!nearbyEnemyMissile && inNearbyRange) {
                Entity owner = missile.getShooterVehicle();
                if (owner != vehicle
                    && !GunnerTargeting.isFriendlyAmmoOwner(gunner, vehicle, vehicleTeam, gunnerTeam, missile.m_19749_())) {
                    Vec3 toVehicle =
                        vehicle.m_20191_().m_82399_().m_82546_(missile.m_20182_());
                    Vec3 velocity = missile.m_20184_();
                    double speed = velocity.m_82556_();
                    if (speed >= INBOUND_MIN_SPEED * INBOUND_MIN_SPEED) {
                        double dot = velocity.m_82541_()
                            .m_82526_(toVehicle.m_82541_());
                        if (dot >= Math.cos(Math.toRadians(INBOUND_MISSILE_ANGLE_DEG))) {
                            nearbyEnemyMissile = true;
                        }
                    }
                }
            }
            // The loop stops early once both answers are found, since further candidates cannot
            // change the result.
            if (irThreat != null && nearbyEnemyMissile) {
                break;
            }
        }
        return new MissileScanResult(irThreat, nearbyEnemyMissile);
    }

    /**
     * Walks the SACLOS designations fresher than LASER_FRESH_MS and returns the first live player
     * whose spot lies inside the vehicle box inflated by LASER_SPOT_RADIUS. A player is skipped as
     * friendly only when both teams exist and the player's team gives true from m_83536_ with the
     * vehicle team.
     */
    @Nullable
    private static ServerPlayer findLasingEnemy(
        ServerLevel serverLevel,
        AbstractVehicle vehicle
    ) {
        Team vehicleTeam = vehicle.m_5647_();
        AABB spotBox =
            vehicle.m_20191_().m_82400_(LASER_SPOT_RADIUS);
        for (Map.Entry<UUID, Vec3> entry
            : RVP_SaclosOperatorSession.activeDesignations(LASER_FRESH_MS).entrySet()) {
            ServerPlayer player =
                serverLevel.m_7654_().m_6846_().m_11259_(entry.getKey());
            if (player == null || !player.m_6084_()) {
                continue;
            }
            if (vehicleTeam != null && player.m_5647_() != null
                && player.m_5647_().m_83536_(vehicleTeam)) {
                continue;
            }
            Vec3 spot = entry.getValue();
            if (spotBox.m_82393_(spot.f_82479_, spot.f_82480_, spot.f_82481_)) {
                return player;
            }
        }
        return null;
    }

    /**
     * Steers toward the closest smoke until the vehicle is within 60% of its radius, with the
     * radius floored at 1. With a radius of 10, driving stops inside 6 blocks horizontally. When
     * no smoke is found, the hold is ended at once.
     */
    private static void tickSmokeHoldDrive(
        AbstractVehicle vehicle,
        GunnerProfile profile,
        RVP_GunnerObservationService observations,
        SmokeEvasionState state,
        RVP_GunnerMovementActions.Command command
    ) {
        RVP_SmokeEntity smoke = findNearbySmoke(vehicle, observations, profile.getSmokeLookRadius());
        if (smoke == null) {
            state.holdTicks = 0;
            return;
        }
        Vec3 toSmoke = smoke.m_20182_().m_82546_(vehicle.m_20182_());
        // Only the horizontal components are used, so height differences between smoke and vehicle
        // do not keep the vehicle driving.
        double dist = Math.sqrt(toSmoke.f_82479_ * toSmoke.f_82479_ + toSmoke.f_82481_ * toSmoke.f_82481_);
        double radius = Math.max(1.0, smoke.getCurrentRadius());
        if (dist > radius * 0.6) {
            Vec2 rot =
                VectorUtil.vecToRot(new Vec3(toSmoke.f_82479_, 0.0, toSmoke.f_82481_));
            float yawDelta = Mth.m_14177_(rot.f_82471_ - vehicle.m_146908_());
            // Yaw errors within ±8° set no turn key. A 30° error sets right and forward; a 120°
            // error sets right only, so the vehicle turns before it advances.
            if (yawDelta > 8.0F) {
                command.right = true;
            } else if (yawDelta < -8.0F) {
                command.left = true;
            }
            // 车头大致朝向烟雾时才前进。
            if (Math.abs(yawDelta) < 80.0F) {
                command.forward = true;
            }
        }
    }

    /**
     * Returns the candidate with the smallest m_20280_ distance to the vehicle, or null when no
     * smoke entity lies within the radius.
     */
    @Nullable
    private static RVP_SmokeEntity findNearbySmoke(AbstractVehicle vehicle, RVP_GunnerObservationService observations, double radius) {
        RVP_SmokeEntity best = null;
        double bestSqr = Double.MAX_VALUE;
        for (Entity entity : observations.candidates(radius, candidate -> candidate instanceof RVP_SmokeEntity)) {
            double d = entity.m_20280_(vehicle);
            if (d < bestSqr) {
                bestSqr = d;
                best = (RVP_SmokeEntity) entity;
            }
        }
        return best;
    }

    /**
     * Without a target it cruises in disengage style and reports no fire. With a target it
     * advances the phase machine, picks an aim point, bends that point to stay inside the home
     * combat ring, and turns it into yaw, pitch and forward commands. It returns the phase's fire
     * permission.
     */
    private static boolean tickFixedWingDriving(
        GunnerEntity gunner,
        FixedWingVehicle vehicle,
        @Nullable Entity target,
        GunnerProfile profile,
        AirFlightState state,
        double currentAgl,
        RVP_GunnerMovementActions.Command command
    ) {
        if (target == null) {
            tickFixedWingCruise(gunner, vehicle, profile, false, currentAgl, command);
            return false;
        }
        boolean allowFire = ensureAirPhase(gunner, profile, state, currentAgl);
        boolean attackPhase = state.phase == AIR_PHASE_ATTACK;
        tickFixedWingCruise(gunner, vehicle, profile, attackPhase, currentAgl, command);
        Vec3 delta = target.m_20182_().m_82546_(vehicle.m_20182_());
        double horizontalDist = new Vec3(
            delta.f_82479_,
            0.0D,
            delta.f_82481_
        ).m_82553_();
        // Break-away starts at four times the stop distance, but never under 48. A vehicle target
        // with stop distance 20 triggers at 80 horizontally; a non-vehicle target has stop
        // distance 0 and triggers at 48.
        double stopDist = target instanceof AbstractVehicle
            ? profile.getDriveStopDistance() : 0.0;
        boolean breakAway = horizontalDist < Math.max(
            stopDist * 4.0, 48.0);
        Vec3 aimPoint;
        // Even in the attack phase, a break-away switches to the forward climb point, while
        // allowFire still follows the phase.
        if (attackPhase && !breakAway) {
            // 俯冲目标点按目标当前位置与速度做线性预判。
            aimPoint = target.m_20182_()
                .m_82549_(target.m_20184_().m_82490_(10.0D))
                .m_82520_(
                    0.0D,
                    12.0D,
                    0.0D
                );
        } else {
            // 脱离阶段沿当前航向前方取目标点并略微爬升。
            Vec3 forward = vehicle.m_20154_().m_82541_();
            aimPoint = vehicle.m_20182_()
                .m_82549_(forward.m_82490_(128.0D))
                .m_82520_(0.0D, 30.0D, 0.0D);
        }
        // The home ring applies only when a home position exists and the profile has max > 0 and
        // max ≥ min; otherwise the aim point is used as it stands.
        Vec3 homePos = gunner.getHomePos();
        if (homePos != null) {
            double d = vehicle.m_20182_().m_82554_(homePos);
            double min = profile.getFixedwingCombatRadiusMin();
            double max = profile.getFixedwingCombatRadiusMax();
            if (max > 0 && max >= min) {
                if (d > max) {
                    Vec3 homeDir = homePos.m_82546_(vehicle.m_20182_());
                    if (homeDir.m_82556_() < 1.0E-4D) {
                        homeDir = vehicle.m_20154_();
                    }
                    homeDir = homeDir.m_82541_();
                    // The return weight grows from 0 at 1.3 × max to 1 at 2.3 × max. With max 500:
                    // at d = 600 the weight is 0 (pure 200-block chase), at d = 900 it is 0.5 (100
                    // along chase plus 200 toward home), and at d ≥ 1150 it is 1 (400 toward
                    // home), always plus 20 up.
                    double returnWeight = Math.min(1.0D, Math.max(0.0D, (d - max * 1.3D) / Math.max(max, 1.0D)));
                    Vec3 chaseDir = aimPoint.m_82546_(vehicle.m_20182_());
                    if (chaseDir.m_82556_() < 1.0E-4D) {
                        chaseDir = vehicle.m_20154_();
                    }
                    aimPoint = vehicle.m_20182_()
                        .m_82549_(chaseDir.m_82541_().m_82490_(200.0D * (1.0D - returnWeight)))
                        .m_82549_(homeDir.m_82490_(400.0D * returnWeight))
                        .m_82520_(0.0D, 20.0D, 0.0D);
                } else if (d < min) {
                    // Inside the minimum radius the aim point is pushed 200 blocks further outward
                    // from home, which turns the aircraft away from it. A zero vector falls back
                    // to the look direction so normalization stays defined.
                    Vec3 out = vehicle.m_20182_().m_82546_(homePos);
                    if (out.m_82556_() < 1.0E-4D) {
                        out = vehicle.m_20154_();
                    }
                    aimPoint = aimPoint.m_82549_(out.m_82541_().m_82490_(200.0D));
                }
            }
        }
        // Only the yaw component of the aim direction is applied here; pitch comes from
        // tickFixedWingCruise's altitude hold, which ran earlier and already set xRot.
        Vec2 desiredRot = VectorUtil.vecToRot(aimPoint.m_82546_(vehicle.m_20182_()));
        command.yRot = desiredRot.f_82471_;
        command.yRotKeep = false;
        command.forward = true;
        // 固定翼贴地时用偏航键朝目标方向滑行。
        if (vehicle.m_20096_()) {
            // A ±6° deadband keeps the taxi yaw keys from alternating when the nose is already
            // nearly on the desired heading.
            float groundYawDelta = Mth.m_14177_(desiredRot.f_82471_ - vehicle.m_146908_());
            if (groundYawDelta > 6.0F) {
                command.rightYaw = true;
            } else if (groundYawDelta < -6.0F) {
                command.leftYaw = true;
            }
        }
        return allowFire;
    }

    /**
     * Without a target it cruises toward the top of the band and reports no fire. With a target it
     * advances the phase machine first, climbs in hover mode until reaching take-off height, then
     * faces the target in attack or away from it in disengage, and sets pitch from
     * computeRotaryPitch.
     */
    private static boolean tickRotaryDriving(
        GunnerEntity gunner,
        RotaryWingVehicle vehicle,
        @Nullable Entity target,
        GunnerProfile profile,
        AirFlightState state,
        double currentAgl,
        RVP_GunnerMovementActions.Command command
    ) {
        if (target == null) {
            tickRotaryCruise(gunner, vehicle, profile, false, currentAgl, command);
            return false;
        }
        boolean allowFire = ensureRotaryAirPhase(gunner, profile, state);
        boolean attackPhase = state.phase == AIR_PHASE_ATTACK;
        tickRotaryCruise(gunner, vehicle, profile, attackPhase, currentAgl, command);
        // Take-off height is the cruise minimum capped at 25. With a cruise minimum of 40 the
        // threshold is 25, and at AGL 10 the helicopter hovers and climbs with yaw and pitch held.
        // Fire is reported as false, although the phase counter has already advanced this tick.
        double takeoffAgl = Math.min(profile.getRotaryCruiseAltitudeMin(), 25.0D);
        if (currentAgl < takeoffAgl) {
            command.setHoverMode = true;
            command.hoverMode = true;
            command.up = true;
            command.yRotKeep = true;
            command.xRotKeep = true;
            return false;
        } else {
            command.setHoverMode = true;
            command.hoverMode = false;
        }
        Vec3 delta = target.m_20182_().m_82546_(vehicle.m_20182_());
        double horizontalDist = new Vec3(delta.f_82479_, 0.0D, delta.f_82481_).m_82553_();
        // In disengage the facing vector points from the target to the helicopter, so the nose
        // turns away. When it is too short, the look vector is used so vecToRot gets a usable
        // direction.
        Vec3 facingVec = attackPhase ? delta : vehicle.m_20182_().m_82546_(target.m_20182_());
        if (facingVec.m_165925_() < 1.0E-4D) {
            facingVec = vehicle.m_20154_();
        }
        Vec2 facingRot = VectorUtil.vecToRot(facingVec);
        Vec2 targetRot = VectorUtil.vecToRot(delta);
        command.yRot = facingRot.f_82471_;
        command.yRotKeep = false;
        command.xRotKeep = false;
        // 按水平距离和目标仰角计算旋翼俯仰。
        double stopDist = target instanceof AbstractVehicle
            ? profile.getDriveStopDistance()
            : 0.0D;
        float desiredPitch = computeRotaryPitch(
            vehicle,
            profile,
            attackPhase,
            currentAgl,
            horizontalDist,
            stopDist,
            targetRot,
            command
        );
        command.xRot = desiredPitch;
        return allowFire;
    }

    /**
     * Chooses a target AGL (the attack entry height in attack, a slow wave in the lower-middle
     * band otherwise), forces it to the band edge when currentAgl is outside the band, and turns
     * the height error into xRot with forward set.
     */
    private static void tickFixedWingCruise(
        GunnerEntity gunner,
        FixedWingVehicle vehicle,
        GunnerProfile profile,
        boolean attackPhase,
        double currentAgl,
        RVP_GunnerMovementActions.Command command
    ) {
        double groundY = vehicle.m_20186_() - currentAgl;
        double min = profile.getFixedwingCruiseAltitudeMin();
        double max = profile.getFixedwingCruiseAltitudeMax();
        double desiredAgl;
        if (attackPhase) {
            desiredAgl = Mth.m_14008_(
                FIXEDWING_ATTACK_ENTRY_MIN_AGL, min, max
            );
        } else {
            // 脱离阶段在巡航高度区间内按 sin 波缓慢起伏。
            double span = Math.max(max - min, 0.0D);
            // The wave stays between 20% and 80% of the band, and its phase is offset by 37 × the
            // gunner's m_19879_ so different aircraft do not rise and fall together. The sine
            // argument grows 0.0125 per tick, which gives a period of about 503 ticks.
            double lowCruise = min + span * 0.20D;
            double highCruise = min + span * 0.80D;
            double wave = (Math.sin((gunner.f_19797_ + gunner.m_19879_() * 37.0D)
                * 0.0125D) + 1.0D) * 0.5D;
            desiredAgl = Mth.m_14139_(wave, lowCruise, highCruise);
        }
        if (currentAgl < min) {
            desiredAgl = min;
        } else if (currentAgl > max) {
            desiredAgl = max;
        }
        double desiredAlt = groundY + desiredAgl;
        double altErr = desiredAlt - vehicle.m_20186_();
        // The gain is -0.25 per block, so a height error of +40 (below the desired height) gives
        // -10, and climbing is requested with negative values; the bounds passed are -18 and 10.
        float pitchCmd = (float) Mth.m_14008_(
            -altErr * 0.25D,
            -18.0D,
            10.0D
        );
        // Outside the attack phase the command is offset by a further -4, so 40 blocks low gives
        // -14 before bounding, which biases disengage toward climbing.
        if (!attackPhase) {
            pitchCmd = (float) Mth.m_14008_(
                pitchCmd - 4.0F,
                -18.0D,
                10.0D
            );
        }
        // While the aircraft is on the ground and its m_20186_ value is below 68, pitch is forced
        // to -10 regardless of the altitude error.
        if (vehicle.m_20096_() && vehicle.m_20186_() < 68.0D) {
            pitchCmd = -10.0F;
        }
        command.forward = true;
        command.xRot = pitchCmd;
        command.xRotKeep = false;
    }

    /**
     * Holds altitude with up and down keys only: the midpoint of the band in attack and the top of
     * the band otherwise, with the band edge used when currentAgl is outside it. With min 30 and
     * max 60 the attack target is 45, so at AGL 50 the error is -5 and down is set.
     */
    private static void tickRotaryCruise(
        GunnerEntity gunner,
        RotaryWingVehicle vehicle,
        GunnerProfile profile,
        boolean attackPhase,
        double currentAgl,
        RVP_GunnerMovementActions.Command command
    ) {
        double groundY = vehicle.m_20186_() - currentAgl;
        double min = profile.getRotaryCruiseAltitudeMin();
        double max = profile.getRotaryCruiseAltitudeMax();
        double desiredAgl;
        if (attackPhase) {
            desiredAgl = (min + max) * 0.5D;
        } else {
            desiredAgl = max;
        }
        if (currentAgl < min) {
            desiredAgl = min;
        } else if (currentAgl > max) {
            desiredAgl = max;
        }
        double desiredAlt = groundY + desiredAgl;
        double altitudeError = desiredAlt - vehicle.m_20186_();
        // While the collective pitch is below 55, up is always requested; otherwise a ±2 block
        // deadband stops the helicopter from hunting around the target height.
        if (vehicle.getCollectivePitch() < 55.0F) {
            command.up = true;
        } else if (altitudeError > 2.0D) {
            command.up = true;
        } else if (altitudeError < -2.0D) {
            command.down = true;
        }
    }

    /**
     * Patrol input has no target and no launcher, ammo or reload flags; the policy alone chooses
     * the wander keys.
     */
    private static void tickGroundWander(
        GunnerEntity gunner,
        AbstractVehicle vehicle,
        GunnerProfile profile,
        RVP_GunnerGroundPolicy.GroundPatrolState state,
        RVP_GunnerMovementActions.Command command
    ) {
        RVP_GunnerGroundPolicy.Input input = groundInput(
            gunner,
            vehicle,
            null,
            false,
            false,
            false
        );
        copyGroundCommand(
            RVP_GunnerGroundPolicy.patrol(input, groundSettings(profile), state, groundRandom(gunner)),
            command
        );
    }

    /**
     * On the first call it enters disengage for a randomized initial period and reports no fire.
     * Afterwards it counts phaseTicks down and toggles phases at 0; an attack needs currentAgl ≥
     * 175, otherwise disengage is extended by 20 ticks. An attack tick of 200 gives 280 ticks of
     * attack; a disengage tick of 100 gives 55.
     */
    private static boolean ensureAirPhase(
        GunnerEntity gunner,
        GunnerProfile profile,
        AirFlightState state,
        double currentAgl
    ) {
        if (!state.initialized) {
            state.initialized = true;
            state.phase = AIR_PHASE_DISENGAGE;
            int initial = pickScaledTickRange(
                gunner,
                profile.getAirInitialDisengageTickMin(),
                profile.getAirInitialDisengageTickMax(),
                FIXEDWING_INITIAL_DISENGAGE_SCALE,
                40,
                180
            );
            state.phaseTicks = initial;
            return false;
        }

        int ticks = state.phaseTicks;
        // The counter is checked before it is decremented, so a phase given N ticks lasts N + 1
        // calls: the last call sees 0 and switches.
        if (ticks <= 0) {
            int nextPhase = state.phase == AIR_PHASE_ATTACK ? AIR_PHASE_DISENGAGE : AIR_PHASE_ATTACK;
            if (nextPhase == AIR_PHASE_ATTACK && currentAgl < FIXEDWING_ATTACK_ENTRY_MIN_AGL) {
                state.phase = AIR_PHASE_DISENGAGE;
                state.phaseTicks = 20;
                return false;
            }
            state.phase = nextPhase;
            int nextTicks = nextPhase == AIR_PHASE_ATTACK
                ? scaleAirTicks(
                    profile.getAirAttackPhaseTick(),
                    FIXEDWING_ATTACK_SCALE,
                    140,
                    420
                )
                : scaleAirTicks(
                    profile.getAirDisengagePhaseTick(),
                    FIXEDWING_DISENGAGE_SCALE,
                    40,
                    140
                );
            state.phaseTicks = nextTicks;
        } else {
            state.phaseTicks = ticks - 1;
        }
        return state.phase == AIR_PHASE_ATTACK;
    }

    /**
     * Works like ensureAirPhase with smaller rotary scales and no altitude gate, because
     * tickRotaryDriving handles climbing separately. An attack tick of 200 gives 230 ticks; a
     * disengage tick of 200 gives 70.
     */
    private static boolean ensureRotaryAirPhase(
        GunnerEntity gunner,
        GunnerProfile profile,
        AirFlightState state
    ) {
        if (!state.initialized) {
            state.initialized = true;
            state.phase = AIR_PHASE_DISENGAGE;
            int initial = pickScaledTickRange(
                gunner,
                profile.getAirInitialDisengageTickMin(),
                profile.getAirInitialDisengageTickMax(),
                ROTARY_INITIAL_DISENGAGE_SCALE,
                20,
                90
            );
            state.phaseTicks = initial;
            return false;
        }
        int ticks = state.phaseTicks;
        if (ticks <= 0) {
            int nextPhase = state.phase == AIR_PHASE_ATTACK ? AIR_PHASE_DISENGAGE : AIR_PHASE_ATTACK;
            state.phase = nextPhase;
            int nextTicks = nextPhase == AIR_PHASE_ATTACK
                ? scaleAirTicks(
                    profile.getAirAttackPhaseTick(),
                    ROTARY_ATTACK_SCALE,
                    120,
                    320
                )
                : scaleAirTicks(
                    profile.getAirDisengagePhaseTick(),
                    ROTARY_DISENGAGE_SCALE,
                    40,
                    120
                );
            state.phaseTicks = nextTicks;
        } else {
            state.phaseTicks = ticks - 1;
        }
        return state.phase == AIR_PHASE_ATTACK;
    }

    /**
     * Scales both ends with the same floor and ceil and adds a random offset. With min 100, max
     * 300 and scale 0.45, the ends become 45 and 135, and the result is 45 plus an m_188503_ draw
     * with bound 91. Math.max keeps the bound at least 1 when the scaled max is below the scaled
     * min.
     */
    private static int pickScaledTickRange(
        GunnerEntity gunner,
        int min,
        int max,
        double scale,
        int floor,
        int ceil
    ) {
        int scaledMin = scaleAirTicks(min, scale, floor, ceil);
        int scaledMax = scaleAirTicks(max, scale, floor, ceil);
        return scaledMin + gunner.m_217043_().m_188503_(Math.max(1, scaledMax - scaledMin + 1));
    }

    /**
     * Math.round returns a long that is cast back to int before Mth.m_14045_ receives floor and
     * ceil; for example 300 × 0.45 rounds to 135.
     */
    private static int scaleAirTicks(int value, double scale, int floor, int ceil) {
        int scaled = (int) Math.round(value * scale);
        return Mth.m_14045_(scaled, floor, ceil);
    }

    /**
     * 按攻击阶段、水平距离和离地高度计算旋翼目标俯仰；低空或下沉过快时压低俯仰并上升。
     */
    private static float computeRotaryPitch(
        RotaryWingVehicle vehicle,
        GunnerProfile profile,
        boolean attackPhase,
        double currentAgl,
        double horizontalDist,
        double stopDist,
        Vec2 targetRot,
        RVP_GunnerMovementActions.Command command
    ) {
        float desiredPitch = Mth.m_14036_(targetRot.f_82470_ * 0.75F, -8.0F, 10.0F);
        double farDist = Math.max(
            stopDist * 2.0D,
            28.0D);
        double nearDist = Math.max(
            stopDist * 0.9D,
            12.0D);
        if (attackPhase) {
            if (horizontalDist > farDist) {
                desiredPitch = Mth.m_14036_(desiredPitch + 2.5F, -8.0F,
                    11.0F);
            } else if (horizontalDist < nearDist) {
                desiredPitch = Mth.m_14036_(
                    desiredPitch - 4.0F,
                    -10.0F,
                    8.0F
                );
            }
        } else {
            desiredPitch = Mth.m_14036_(
                desiredPitch - 1.5F,
                -8.0F,
                7.0F
            );
        }
        double descentRate = vehicle.m_20184_().f_82480_;
        // Both guard heights scale with the rotary cruise minimum but have floors. A cruise
        // minimum of 40 gives 18 and 12, and a minimum of 20 gives the floors 14 and 8.
        double lowAgl = Math.max(
            14.0D,
            profile.getRotaryCruiseAltitudeMin() * 0.45D
        );
        double hardLowAgl = Math.max(
            8.0D,
            profile.getRotaryCruiseAltitudeMin() * 0.3D
        );
        // The second guard can only lower the result further: a vertical speed below -0.35 caps
        // pitch at -8, below -0.18 at -4, and either one requests up.
        if (currentAgl < lowAgl || descentRate < -0.18D) {
            desiredPitch = Math.min(desiredPitch, -4.0F);
            command.up = true;
        }
        if (currentAgl < hardLowAgl || descentRate < -0.35D) {
            desiredPitch = Math.min(desiredPitch, -8.0F);
            command.up = true;
        }
        return desiredPitch;
    }

    /** RVP 干扰弹投放的冷却状态。 */
    private static final class RvpCountermeasureState {
        /**
         * Long.MIN_VALUE marks that nothing has been dispatched yet; the explicit check is needed
         * because gameTime minus Long.MIN_VALUE overflows.
         */
        private long lastDispatchedTick = Long.MIN_VALUE;
    }

    /**
     * Looks up countermeasure config by vehicle id and does nothing when it is missing or
     * disabled. Scans only on multiples of the scan interval in context game time, not the gunner
     * counter, and respects a game-time cooldown measured from the last DISPATCHED result.
     */
    private static void tickRvpCountermeasure(
        RVP_GunnerBehaviorContext context,
        RVP_GunnerBehaviorRuntime runtime,
        RVP_GunnerIntentSink sink,
        String behaviorId
    ) {
        AbstractVehicle vehicle = context.vehicle();
        RVP_CountermeasureData config = RVP_CountermeasureConfigManager.INSTANCE.resolve(vehicle.getVehicleId());
        if (config == null || !config.isEnabled()) {
            return;
        }
        if (context.gameTime() % context.profile().getRvpCountermeasureScanIntervalTick() != 0) {
            return;
        }
        RvpCountermeasureState state = runtime.getState(behaviorId, RvpCountermeasureState.class);
        if (state == null) {
            state = new RvpCountermeasureState();
            runtime.putState(behaviorId, state);
        }
        // The cooldown is measured in game time. A dispatch at 1000 with a cooldown of 100 blocks
        // scans until 1100, and with a scan interval of 5 the first check after that is at 1100.
        if (state.lastDispatchedTick != Long.MIN_VALUE
            && context.gameTime() - state.lastDispatchedTick < context.profile().getRvpCountermeasureCooldownTick()) {
            return;
        }
        RVP_EnumCountermeasureType type = resolveRvpCountermeasureThreat(vehicle, context.profile(), context.observations());
        if (type == null) {
            return;
        }
        // The effectively-final copy lets the result handler write the dispatch time back into the
        // stored state; a failed dispatch leaves the previous time in place.
        RvpCountermeasureState callbackState = state;
        // The resource key carries the countermeasure type name, e.g. "countermeasure:FLARE", and
        // driverAi follows the DRIVER_AI capability.
        sink.submit(intent(
            "rvp_countermeasure",
            "countermeasure:" + type.name(),
            350,
            800,
            RVP_GunnerBehaviorIntent.Channel.COUNTERMEASURE,
            RVP_GunnerBehaviorIntent.Kind.RVP_COUNTERMEASURE,
            null,
            null,
            type,
            context.has(RVP_GunnerBehaviorContext.Capability.DRIVER_AI),
            "",
            result -> {
                if (result == RVP_GunnerActionResult.DISPATCHED) {
                    callbackState.lastDispatchedTick = context.gameTime();
                }
            }
        ));
    }

    /**
     * Picks the countermeasure in this order: RVP bullets targeting the vehicle (IR or AIR gives
     * FLARE, SARH or ARH gives CHAFF, and other guidance is skipped), then the first base missile
     * targeting the vehicle, then chaff if any radar lock source is within range. It returns null
     * off the server or when nothing matches.
     */
    @Nullable
    private static RVP_EnumCountermeasureType resolveRvpCountermeasureThreat(
        AbstractVehicle vehicle,
        GunnerProfile profile,
        RVP_GunnerObservationService observations
    ) {
        if (!(vehicle.m_9236_() instanceof ServerLevel)) {
            return null;
        }
        for (Entity entity : observations.candidates(
            profile.getRvpMissileThreatRange(),
            candidate -> candidate instanceof RVP_BaseBullet
        )) {
            if (!(entity instanceof RVP_BaseBullet bullet) || bullet.getTargetEntity() != vehicle) {
                continue;
            }
            RVP_WeaponData data = bullet.getRvpData();
            if (data == null) {
                continue;
            }
            if (data.usesGuidanceType(RVP_EnumGuidanceType.IR)
                || data.usesGuidanceType(RVP_EnumGuidanceType.AIR)) {
                return RVP_EnumCountermeasureType.FLARE;
            }
            if (data.usesGuidanceType(RVP_EnumGuidanceType.SARH)
                || data.usesGuidanceType(RVP_EnumGuidanceType.ARH)) {
                return RVP_EnumCountermeasureType.CHAFF;
            }
        }
        // The first base missile aimed at the vehicle decides the result alone: radar homing gives
        // CHAFF, and any other mode, including the INFRARED fallback, gives FLARE.
        for (Entity entity : observations.candidates(
            profile.getRvpMissileThreatRange(),
            candidate -> candidate instanceof MissileEntity
        )) {
            if (!(entity instanceof MissileEntity missile) || missile.targetEntity != vehicle) {
                continue;
            }
            VehicleMissileWeaponData.HomingMode mode = resolveBaseHomingMode(missile);
            return mode == VehicleMissileWeaponData.HomingMode.SEMI_ACTIVE_RADAR
                 || mode == VehicleMissileWeaponData.HomingMode.ACTIVE_RADAR
                ? RVP_EnumCountermeasureType.CHAFF
                : RVP_EnumCountermeasureType.FLARE;
        }
        return observations.radarLockSources(profile.getRvpRadarLockThreatRange()).isEmpty()
            ? null
            : RVP_EnumCountermeasureType.CHAFF;
    }

    /**
     * Reads the homing mode from the weapon index. It falls back to INFRARED when the index is
     * absent, its data is not missile weapon data, or the lookup throws. The Object cast allows
     * the pattern match across the wildcard generic type.
     */
    private static VehicleMissileWeaponData.HomingMode resolveBaseHomingMode(MissileEntity missile) {
        try {
            Optional<VehicleWeaponIndex<?, ?>> index =
                CommonAssetsManager.vehicleWeaponManager().getIndex(missile.getWeaponId());
            if (index.isPresent() && (Object) index.get().data() instanceof VehicleMissileWeaponData data) {
                return data.getHomingMode();
            }
        } catch (Exception ignored) {
        }
        return VehicleMissileWeaponData.HomingMode.INFRARED;
    }

    /**
     * Uses the fixed id "base_countermeasure", priority 800 and the first ammo threat within the
     * profile range. The cooldown starts only from a DISPATCHED result, so a rejected attempt lets
     * the next plan call try again.
     */
    private static void tickCountermeasure(
        GunnerEntity gunner,
        AbstractVehicle vehicle,
        GunnerProfile profile,
        WeaponCountermeasureState state,
        RVP_GunnerObservationService observations,
        RVP_GunnerIntentSink sink
    ) {
        if (state.cooldownTicks > 0) {
            return;
        }
        AmmoEntity threat = GunnerTargeting.findAmmoThreat(
            gunner,
            vehicle,
            profile.getCountermeasureRange(),
            observations
        );
        if (threat == null) {
            return;
        }
        sink.submit(intent(
            "base_countermeasure",
            "countermeasure:BASE",
            300,
            800,
            RVP_GunnerBehaviorIntent.Channel.COUNTERMEASURE,
            RVP_GunnerBehaviorIntent.Kind.BASE_COUNTERMEASURE,
            threat,
            null,
            null,
            false,
            "",
            result -> {
                if (result == RVP_GunnerActionResult.DISPATCHED) {
                    state.cooldownTicks = profile.getCountermeasureCooldownTick();
                }
            }
        ));
    }

    /** ECM 诊断节流：每个载具每 10 tick 最多输出一条，同时写入独立日志文件。 */
    private static final Map<Integer, Long> GUNNER_ECM_DBG = new HashMap<>();

    /**
     * The throttle is per vehicle, not per message, so in one call only the first message for a
     * vehicle gets through, for example the scan line rather than the trigger line. The log file
     * is deleted once it exceeds 262144 bytes before appending, and file errors are ignored.
     */
    private static void rvpEcmDbg(AbstractVehicle vehicle, String msg) {
        if (!RVP_DebugFlags.ECM.isEnabled()) {
            return;
        }
        long now = vehicle.m_9236_().m_46467_();
        Long last = GUNNER_ECM_DBG.get(vehicle.m_19879_());
        if (last != null && now - last < 10L) {
            return;
        }
        GUNNER_ECM_DBG.put(vehicle.m_19879_(), now);
        String line = "[" + LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss.SSS"))
            + "][GunnerECM] veh=" + vehicle.m_19879_() + " " + msg;
        System.out.println(line);
        try {
            Path dir = FMLPaths.GAMEDIR.get().resolve("logs");
            Files.createDirectories(dir);
            Path f = dir.resolve("rvp_ecm_server.log");
            if (Files.exists(f) && Files.size(f) > 256 * 1024) {
                Files.delete(f);
            }
            Files.write(f, (line + "\n").getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (Exception ignored) {
        }
    }

    /**
     * Gates in order: vehicle present and not client side, at least one active ECM device bone,
     * then a trigger. The trigger is a RADAR_LOCK or MISSILE_LAUNCH warning, or else an ammo
     * threat within the widest relevant radius.
     */
    private static void tickEcmActive(RVP_GunnerBehaviorContext context, RVP_GunnerIntentSink sink) {
        GunnerEntity gunner = context.gunner();
        AbstractVehicle vehicle = context.vehicle();
        if (vehicle == null || vehicle.m_9236_().m_5776_()) {
            return;
        }
        Map<String, BoneEcmActiveConfig> devices =
            RVP_VehicleHitboxFactorManager.INSTANCE.resolveEcmActiveDevices(vehicle);
        if (devices == null || devices.isEmpty()) {
            rvpEcmDbg(vehicle, "无主动ECM设备(devices为空)");
            return;
        }
        // 所有 ECM 模块都未激活时不释放。
        boolean hasAlive = false;
        // Module state is keyed by the vehicle's m_20148_ value and each device bone; one active
        // module is enough to continue.
        for (String bone : devices.keySet()) {
            if (RVP_BoneModuleStateTable.isModuleActive(
                vehicle.m_20148_(), bone, BoneModuleType.ECM_ACTIVE)) {
                hasAlive = true;
                break;
            }
        }
        if (!hasAlive) {
            rvpEcmDbg(vehicle, "ECM模块未激活(已损毁或未通电)");
            return;
        }

        boolean shouldFire = false;

        WarningReceiver receiver = vehicle.warningReceiver;
        if (receiver != null) {
            for (Map.Entry<Integer, WarningReceiver.WarnTarget> e : receiver.targets.entrySet()) {
                WarnType wt = e.getValue().warnType();
                if (wt == WarnType.RADAR_LOCK || wt == WarnType.MISSILE_LAUNCH) {
                    shouldFire = true;
                    break;
                }
            }
        }

        if (!shouldFire) {
            // The trigger radius is the largest of the profile's ECM range and every device's ammo
            // and vehicle jam radius; a profile range of 100 with device radii of 150 and 80 gives
            // 150.
            double triggerRadius = context.profile().getEcmThreatRange();
            for (BoneEcmActiveConfig cfg : devices.values()) {
                triggerRadius = Math.max(triggerRadius, cfg.ammoJamRadius());
                triggerRadius = Math.max(triggerRadius, cfg.vehicleJamRadius());
            }

            AmmoEntity threat = GunnerTargeting.findAmmoThreat(
                gunner,
                vehicle,
                triggerRadius,
                triggerRadius,
                600.0D,
                context.observations()
            );
            // This block only counts candidates for the debug line and does not affect shouldFire;
            // it repeats the squared-distance, friendly-owner and danger checks to show why
            // findAmmoThreat did or did not match.
            if (RVP_DebugFlags.ECM.isEnabled()) {
                int near = 0;
                int hostileDanger = 0;
                AmmoEntity sample = null;
                Team vehicleTeam = context.observations().team(vehicle);
                Team gunnerTeam = context.observations().team(gunner);
                for (Entity e : context.observations().candidates(
                    triggerRadius,
                    ent -> ent instanceof AmmoEntity ammoCandidate && ammoCandidate.vehicle != vehicle
                )) {
                    AmmoEntity ammo = (AmmoEntity) e;
                    if (ammo.m_20182_().m_82557_(vehicle.m_20182_()) > triggerRadius * triggerRadius) {
                        continue;
                    }
                    near++;
                    if (!GunnerTargeting.isFriendlyAmmoOwner(gunner, vehicle, vehicleTeam, gunnerTeam, ammo.m_19749_())
                        && GunnerTargeting.isDangerousAmmo(ammo)) {
                        hostileDanger++;
                        if (sample == null) {
                            sample = ammo;
                        }
                    }
                }
                rvpEcmDbg(vehicle, "扫描: tr=" + (int) triggerRadius
                    + " 半径内弹药=" + near + " 敌对危险=" + hostileDanger
                    + (sample != null
                    ? " 样本#" + sample.m_19879_()
                    + " friendly=" + GunnerTargeting.isFriendlyAmmoOwner(gunner, vehicle, vehicleTeam, gunnerTeam, sample.m_19749_())
                    + " danger=" + GunnerTargeting.isDangerousAmmo(sample)
                    : "")
                    + " findAmmoThreat=" + (threat != null ? "有#" + threat.m_19879_() : "null"));
            }
            if (threat != null) {
                shouldFire = true;
            }
        }
        if (!shouldFire) {
            return;
        }
        rvpEcmDbg(vehicle, "触发释放主动ECM");

        // The intent goes on the ECM channel with the "vehicle" resource key, priority 800 and
        // driverAi false.
        if (vehicle.m_9236_() instanceof ServerLevel) {
            sink.submit(intent(
                "active_ecm",
                "vehicle",
                400,
                800,
                RVP_GunnerBehaviorIntent.Channel.ECM,
                RVP_GunnerBehaviorIntent.Kind.ACTIVE_ECM,
                null,
                null,
                null,
                false,
                "",
                null
            ));
        }
    }

    /**
     * Runs the SEAD state machine. When idle it waits for cooldown and a scan tick, then a hostile
     * radar lock with an anti-radiation weapon present starts the sequence. When active it tracks
     * the timeout and target, flies away with fire held, turns back, and retries anti-radiation
     * fire until a dispatch or a phase timeout clears the state.
     */
    private static boolean tickSead(RVP_GunnerBehaviorContext context, SeadState state, RVP_GunnerIntentSink sink) {
        GunnerEntity gunner = context.gunner();
        AbstractVehicle vehicle = context.vehicle();
        WeaponUnit weaponUnit = context.weaponUnit();
        // Refreshed on each call so that a later clearSead uses the current profile cooldown.
        state.cooldownDurationTick = context.profile().getSeadCooldownTick();
        if (!(vehicle instanceof FixedWingVehicle) && !(vehicle instanceof RotaryWingVehicle)) return false;

        int mode = state.mode;
        if (mode == SEAD_NONE) {
            if (state.cooldownTicks > 0) return false;
            if (gunner.f_19797_ % context.profile().getSeadThreatScanIntervalTick() != 0) return false;
            if (weaponUnit == null) return false;

            // The anti-radiation weapon check comes after the radar scan, so without such a weapon
            // a locked aircraft never enters SEAD and submits nothing.
            Entity radarSource = findRadarLockingEntity(gunner, vehicle, context.profile().getSeadRadarLockRange(), context.observations());
            if (radarSource != null) {
                int weaponIndex = ACTIONS.weapons().findAntiRadiationWeaponIndex(weaponUnit);
                if (weaponIndex >= 0) {
                    String transactionId = "sead-entry:" + gunner.f_19797_ + ":" + radarSource.m_19879_();
                    // On entry, an immediate anti-radiation shot (planOrder 700) and chaff (710)
                    // are both submitted at priority 950. The sequence starts whether or not
                    // either dispatches.
                    sink.submit(intent(
                        "sead_revenge",
                        "weapon",
                        700,
                        950,
                        RVP_GunnerBehaviorIntent.Channel.FIRE,
                        RVP_GunnerBehaviorIntent.Kind.FIRE_ANTI_RADIATION,
                        radarSource,
                        null,
                        null,
                        true,
                        transactionId,
                        result -> state.immediateFired = result == RVP_GunnerActionResult.DISPATCHED
                    ));
                    sink.submit(intent(
                        "sead_revenge",
                        "countermeasure:CHAFF",
                        710,
                        950,
                        RVP_GunnerBehaviorIntent.Channel.COUNTERMEASURE,
                        RVP_GunnerBehaviorIntent.Kind.RVP_COUNTERMEASURE,
                        radarSource,
                        null,
                        RVP_EnumCountermeasureType.CHAFF,
                        true,
                        "",
                        null
                    ));

                    state.mode = SEAD_FLY_AWAY;
                    state.phaseTicks = context.profile().getSeadFlyAwayTick();
                    state.totalTicks = 0;
                    state.revengeTargetId = radarSource.m_19879_();
                    state.revengeFired = false;
                    // On the shared adapter path the away directive is sent on the entry tick too,
                    // because the SEAD state is already active and the fixed-wing behavior will
                    // skip its own directive.
                    if (RVP_GunnerFlightAdapter.enabled(gunner, vehicle)) {
                        submitSharedSeadFlight(gunner, vehicle, radarSource, false, sink);
                    }
                    return true;
                }
            }
            return false;
        }

        // The timeout counts active calls. With a timeout of 400 the state clears on the 401st
        // call, and clearing starts the cooldown.
        state.totalTicks++;
        if (state.totalTicks > context.profile().getSeadTimeoutTick()) {
            clearSead(state);
            return false;
        }

        // The target is looked up again by id each tick, so a despawned source or one where
        // m_6084_ is false ends the sequence and starts the cooldown.
        Entity revengeTarget = vehicle.m_9236_().m_6815_(state.revengeTargetId);
        if (revengeTarget == null || !revengeTarget.m_6084_()) {
            clearSead(state);
            return false;
        }

        // Transitions use the value read before the decrement, so a phase given 100 ticks runs 101
        // calls before it advances.
        int ticks = state.phaseTicks;
        if (ticks > 0) state.phaseTicks = ticks - 1;

        switch (mode) {
            case SEAD_FLY_AWAY -> {
                tickSeadFly(gunner, vehicle, revengeTarget, false, context.vehicleAgl(), sink);
                // Fire is held on the revenge target at priority 950 during the fly-away, which
                // outranks the 600 and 500 intents on the weapon resource elsewhere in this class.
                sink.submit(intent(
                    "sead_revenge",
                    "weapon",
                    725,
                    950,
                    RVP_GunnerBehaviorIntent.Channel.FIRE,
                    RVP_GunnerBehaviorIntent.Kind.FIRE_HOLD,
                    revengeTarget,
                    null,
                    null,
                    true,
                    "",
                    null
                ));
                if (ticks <= 0) {
                    state.mode = SEAD_REVERSAL;
                    state.phaseTicks = context.profile().getSeadReversalTick();
                }
            }
            case SEAD_REVERSAL, SEAD_LOCK_FIRE -> {
                tickSeadFly(gunner, vehicle, revengeTarget, true, context.vehicleAgl(), sink);
                // A revenge shot is requested on every reversal and lock-fire call until a
                // DISPATCHED result sets revengeFired and clears the state from the handler.
                if (tryFireRevenge(gunner, weaponUnit, revengeTarget, state, sink)) {
                    return true;
                }
                // Reversal advances to lock-fire when its counter is used up, and lock-fire clears
                // the state when its own counter is used up, whether or not a shot was dispatched.
                if (mode == SEAD_REVERSAL && ticks <= 0) {
                    state.mode = SEAD_LOCK_FIRE;
                    state.phaseTicks = context.profile().getSeadLockFireTick();
                } else if (mode == SEAD_LOCK_FIRE && ticks <= 0) {
                    clearSead(state);
                }
            }
            default -> clearSead(state);
        }
        return true;
    }

    /**
     * With the shared adapter it only forwards a directive. Otherwise it aims 12 above the target
     * when turning back, or 256 blocks away plus 20 up when leaving. Fixed wings hold 180 AGL with
     * the cruise pitch gain, helicopters hold 60 AGL within ±4 with hover off, and other vehicle
     * types get yaw only.
     */
    private static void tickSeadFly(
        GunnerEntity gunner,
        AbstractVehicle vehicle,
        Entity target,
        boolean towardTarget,
        double currentAgl,
        RVP_GunnerIntentSink sink
    ) {
        if (RVP_GunnerFlightAdapter.enabled(gunner, vehicle)) {
            submitSharedSeadFlight(gunner, vehicle, target, towardTarget, sink);
            return;
        }
        RVP_GunnerMovementActions.Command command = new RVP_GunnerMovementActions.Command();
        Vec3 aimPoint;
        if (towardTarget) {
            aimPoint = target.m_20182_().m_82520_(0.0, 12.0, 0.0);
        } else {
            Vec3 away = vehicle.m_20182_().m_82546_(target.m_20182_());
            if (away.m_82556_() < 1.0E-4D) away = vehicle.m_20154_();
            aimPoint = vehicle.m_20182_()
                .m_82549_(away.m_82541_().m_82490_(256.0))
                .m_82520_(0.0, 20.0, 0.0);
        }
        Vec2 desiredRot = VectorUtil.vecToRot(aimPoint.m_82546_(vehicle.m_20182_()));
        command.yRot = desiredRot.f_82471_;
        command.yRotKeep = false;
        if (vehicle instanceof FixedWingVehicle fixedWing) {
            double groundY = vehicle.m_20186_() - currentAgl;
            double desiredAlt = groundY + 180.0;
            double altErr = desiredAlt - vehicle.m_20186_();
            // The same -0.25 gain as cruise: at 80 blocks below the 180 AGL target the pitch is
            // -20 before the bounds -18 and 10 are applied.
            float pitchCmd = (float) Mth.m_14008_(
                -altErr * 0.25,
                -18.0,
                10.0);
            command.forward = true;
            command.xRot = pitchCmd;
            command.xRotKeep = false;
        } else if (vehicle instanceof RotaryWingVehicle rotary) {
            command.setHoverMode = true;
            command.hoverMode = false;
            double groundY = vehicle.m_20186_() - currentAgl;
            double desiredAlt = groundY + 60.0;
            if (vehicle.m_20186_() < desiredAlt - 4.0) {
                command.up = true;
            } else if (vehicle.m_20186_() > desiredAlt + 4.0) {
                command.down = true;
            }
        }
        sink.submit(intent(
            "sead_revenge",
            "vehicle",
            720,
            950,
            RVP_GunnerBehaviorIntent.Channel.MOVEMENT,
            RVP_GunnerBehaviorIntent.Kind.MOVEMENT,
            target,
            command,
            null,
            true,
            "",
            null
        ));
    }

    /** 共享飞行适配器启用时，以飞行指令形式提交 SEAD 的远离或反转机动。 */
    private static void submitSharedSeadFlight(
        GunnerEntity gunner,
        AbstractVehicle vehicle,
        Entity target,
        boolean towardTarget,
        RVP_GunnerIntentSink sink
    ) {
        GunnerProfile profile = GunnerProfileManager.INSTANCE.getProfile(
            GunnerProfileManager.INSTANCE.normalizeProfileId(gunner.getProfileId()));
        RVP_GunnerMovementActions.Command command = new RVP_GunnerMovementActions.Command();
        command.flightDirective = new RVP_GunnerFlightAdapter.Directive(
            "sead", target, profile, towardTarget ? 2 : 1);
        sink.submit(intent(
            "sead_revenge", "vehicle", 720, 950,
            RVP_GunnerBehaviorIntent.Channel.MOVEMENT, RVP_GunnerBehaviorIntent.Kind.MOVEMENT,
            target, command, null, true, "", null));
    }

    /**
     * Returns the first radar lock source in iteration order that isHostileTo accepts, or null
     * when every source in range is friendly or none exists.
     */
    @Nullable
    private static Entity findRadarLockingEntity(GunnerEntity gunner, AbstractVehicle vehicle, double radarLockRange, RVP_GunnerObservationService observations) {
        for (AbstractVehicle enemy : observations.radarLockSources(radarLockRange)) {
            if (!isHostileTo(gunner, vehicle, enemy, observations)) {
                continue;
            }
            return enemy;
        }
        return null;
    }

    /**
     * For a gunner-driven source, factions decide: ENEMY is hostile to FRIENDLY and TEAM, FRIENDLY
     * to ENEMY, and TEAM to ENEMY and to TEAM when either team is missing or m_83536_ is false.
     * Other pairs are not hostile. Otherwise, known vehicle teams decide, and without them the
     * source counts as hostile unless a Player owner of this gunner drives it.
     */
    private static boolean isHostileTo(GunnerEntity gunner, AbstractVehicle vehicle, AbstractVehicle enemy, RVP_GunnerObservationService observations) {
        if (enemy.getDriver() instanceof GunnerEntity targetGunner) {
            RVP_EnumGunnerFaction sourceFaction = gunner.getProfileFaction();
            RVP_EnumGunnerFaction targetFaction = observations.faction(enemy);
            if (sourceFaction == RVP_EnumGunnerFaction.ENEMY) {
                return targetFaction == RVP_EnumGunnerFaction.FRIENDLY || targetFaction == RVP_EnumGunnerFaction.TEAM;
            }
            if (sourceFaction == RVP_EnumGunnerFaction.FRIENDLY) {
                return targetFaction == RVP_EnumGunnerFaction.ENEMY;
            }
            if (sourceFaction == RVP_EnumGunnerFaction.TEAM) {
                if (targetFaction == RVP_EnumGunnerFaction.ENEMY) return true;
                if (targetFaction == RVP_EnumGunnerFaction.TEAM) {
                    Team sourceTeam = observations.team(gunner);
                    Team targetTeam = observations.team(targetGunner);
                    return sourceTeam == null || targetTeam == null || !targetTeam.m_83536_(sourceTeam);
                }
            }
            return false;
        }

        Team vehicleTeam = observations.team(vehicle);
        Team enemyTeam = observations.team(enemy);
        if (vehicleTeam != null && enemyTeam != null) {
            return !enemyTeam.m_83536_(vehicleTeam);
        }
        Entity driver = enemy.getDriver();
        return !(driver instanceof Player) || !gunner.isOwnedBy(driver);
    }

    /**
     * Submits one anti-radiation attempt per call until revengeFired is set. The transaction id
     * includes f_19797_, so each attempt is distinct, and a DISPATCHED result marks the shot and
     * clears the state, which starts the cooldown.
     */
    private static boolean tryFireRevenge(GunnerEntity gunner, WeaponUnit weaponUnit, Entity target, SeadState state, RVP_GunnerIntentSink sink) {
        if (state.revengeFired) {
            return false;
        }
        String transactionId = "sead-revenge:" + gunner.f_19797_ + ":" + target.m_19879_();
        sink.submit(intent(
            "sead_revenge",
            "weapon",
            730,
            950,
            RVP_GunnerBehaviorIntent.Channel.FIRE,
            RVP_GunnerBehaviorIntent.Kind.FIRE_ANTI_RADIATION,
            target,
            null,
            null,
            true,
            transactionId,
            result -> {
                if (result == RVP_GunnerActionResult.DISPATCHED) {
                    state.revengeFired = true;
                    clearSead(state);
                }
            }
        ));
        return false;
    }

    /**
     * Returns to SEAD_NONE and starts the cooldown from the profile value copied in tickSead. That
     * cooldown is then decremented once per plan before tickSead checks it.
     */
    private static void clearSead(SeadState state) {
        state.mode = SEAD_NONE;
        state.phaseTicks = 0;
        state.totalTicks = 0;
        state.revengeTargetId = -1;
        state.immediateFired = false;
        state.revengeFired = false;
        state.cooldownTicks = state.cooldownDurationTick;
    }

    /**
     * Passes every argument straight to RVP_GunnerBehaviorIntent.of in the same order. Callers use
     * "" for no transaction id and null for no result handler.
     */
    private static RVP_GunnerBehaviorIntent intent(
        String behaviorId,
        String resourceKey,
        int planOrder,
        int priority,
        RVP_GunnerBehaviorIntent.Channel channel,
        RVP_GunnerBehaviorIntent.Kind kind,
        @Nullable Entity target,
        @Nullable RVP_GunnerMovementActions.Command movement,
        @Nullable RVP_EnumCountermeasureType countermeasureType,
        boolean driverAi,
        String transactionId,
        @Nullable RVP_GunnerBehaviorIntent.ResultHandler resultHandler
    ) {
        return RVP_GunnerBehaviorIntent.of(
            behaviorId,
            resourceKey,
            planOrder,
            priority,
            channel,
            kind,
            target,
            movement,
            countermeasureType,
            driverAi,
            transactionId,
            resultHandler
        );
    }
}
