/*
 * Registers an operator-gated debug command, rvpwilsonmach, that takes a world position and a
 * radius. It samples a shockwave profile at that spot, wraps it in a visual effect event and
 * publishes it through the network publisher. It then reports the profile's hit class and ground
 * height back to the command source. The feedback text states that no damage is caused; the
 * command only drives the visual path.
 */
package org.zenmerio.rvp.debug;

import com.mojang.brigadier.arguments.FloatArgumentType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.coordinates.Vec3Argument;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.zenmerio.rvp.server.visual.RVP_NetworkVisualEventPublisher;
import org.zenmerio.rvp.server.visual.RVP_ShockwaveProfileSampler;
import org.zenmerio.rvp.weapon.visual.api.RVP_ShockwaveProfile;
import org.zenmerio.rvp.weapon.visual.api.RVP_VisualEffectEvent;

@Mod.EventBusSubscriber(modid = "ywzj_rvp", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class RVP_ShockwaveDebugCommands {
    private RVP_ShockwaveDebugCommands() {
    }

    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        // The command source must pass the level-2 check before the position and radius arguments
        // are parsed.
        event.getDispatcher().register(Commands.m_82127_("rvpwilsonmach")
                .requires(source -> source.m_6761_(2))
                .then(Commands.m_82129_("position", Vec3Argument.m_120841_())
                        .then(Commands.m_82129_("radius", FloatArgumentType.floatArg(0.1F, 512.0F))
                                .executes(context -> {
                                    CommandSourceStack source = context.getSource();
                                    ServerLevel level = source.m_81372_();
                                    Vec3 position = Vec3Argument.m_120844_(context, "position");
                                    float radius = FloatArgumentType.getFloat(context, "radius");
                                    // The intensity of 1.0F passed here is repeated in the event
                                    // below, so the sampled profile and the visual agree on scale.
                                    RVP_ShockwaveProfile profile = RVP_ShockwaveProfileSampler.sample(
                                            level,
                                            position,
                                            radius,
                                            1.0F
                                    );
                                    // The event carries the same position, radius and dimension
                                    // key as the sample, plus the sampled profile itself. Its seed
                                    // comes from the level's random source and its timestamp from
                                    // the level's game time, so repeated runs get different seeds.
                                    RVP_VisualEffectEvent visual = new RVP_VisualEffectEvent(
                                            RVP_ShockwaveProfileSampler.EFFECT_TYPE,
                                            ResourceLocation.fromNamespaceAndPath("rvp", "default"),
                                            "{}",
                                            level.m_46472_(),
                                            position,
                                            radius,
                                            1.0F,
                                            1.0F,
                                            220,
                                            8192.0D,
                                            level.f_46441_.m_188505_(),
                                            level.m_46467_(),
                                            true,
                                            true,
                                            true,
                                            false,
                                            profile
                                    );
                                    // A fresh publisher is created per invocation; the event is
                                    // handed to it together with the level it belongs to.
                                    new RVP_NetworkVisualEventPublisher().publish(level, visual);
                                    source.m_288197_(() -> Component.m_237113_(
                                            "威尔逊云测试已发送："
                                                    + profile.hitClass()
                                                    + "，地表高度="
                                                    + profile.groundY()
                                                    + "，不产生伤害"
                                    ), false);
                                    // Returning 1 tells Brigadier the command succeeded once.
                                    return 1;
                                }))));
    }
}
