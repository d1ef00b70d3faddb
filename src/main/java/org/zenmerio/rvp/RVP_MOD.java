/*
 * Builds the mod when Forge constructs it. It registers the weapon kinds, the network channel and
 * the configs, then binds the deferred registers for enchantments, particles, entities, sounds and
 * part unit types to the mod bus. It injects the pack tabs and adds a listener on the Forge bus
 * that puts the /rvp command under the dispatcher. A deferred register only creates its entries
 * when the mod bus fires the registry events, so this work belongs in the constructor, ahead of
 * those events. modLocation and resourceLocation build ids for the rest of the mod.
 */
package org.zenmerio.rvp;

import net.minecraft.commands.Commands;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.zenmerio.rvp.all.RVP_Enchantments;
import org.zenmerio.rvp.all.RVP_Entities;
import org.zenmerio.rvp.all.RVP_PartUnitTypes;
import org.zenmerio.rvp.all.RVP_Particles;
import org.zenmerio.rvp.all.RVP_Sounds;
import org.zenmerio.rvp.config.RVP_ClientConfig;
import org.zenmerio.rvp.config.RVP_CommonConfig;
import org.zenmerio.rvp.config.RVP_Config;
import org.zenmerio.rvp.config.RVP_HitlRemoteConfig;
import org.zenmerio.rvp.config.RVP_LightingConfig;
import org.zenmerio.rvp.debug.RVP_LightReloadCommand;
import org.zenmerio.rvp.network.RVP_Network;
import org.zenmerio.rvp.weapon.data.RVP_WeaponData;
import org.zenmerio.rvp.resource.RVP_PackTabInjector;

/**
 * The mod's start: Forge constructs it with the mod's loading context and registers what the
 * mod needs on the mod event bus.
 */
@Mod(RVP_MOD.MOD_ID)
public class RVP_MOD {
    /**
     * The namespace of every id made by modLocation and of the entity and sound registers.
     * RVP_Particles and the event subscribers write the same string literally, so a change here
     * must be repeated there.
     */
    public static final String MOD_ID = "ywzj_rvp";

    public RVP_MOD(FMLJavaModLoadingContext context) {
        RVP_WeaponData.registerWeaponKinds();
        RVP_Network.register();
        RVP_CommonConfig.register(context);
        RVP_ClientConfig.register(context);
        RVP_Config.register(context);
        RVP_HitlRemoteConfig.register(context);
        RVP_LightingConfig.register(ModLoadingContext.get());
        // Each of these calls binds a DeferredRegister to the mod bus. Its RegistryObjects resolve
        // only after the bus has fired the registry events.
        RVP_Enchantments.register(context.getModEventBus());
        RVP_Particles.register(context.getModEventBus());
        RVP_Entities.register(context.getModEventBus());
        RVP_Sounds.register(context.getModEventBus());
        RVP_PartUnitTypes.register(context.getModEventBus());
        // Before registration fires, so the pack tabs join the creative tab registry.
        RVP_PackTabInjector.injectIfNeeded();
        // /rvp reload: configs and vehicle data without a full data pack reload.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, RegisterCommandsEvent.class, event ->
                event.getDispatcher().register(Commands.m_82127_("rvp").then(RVP_LightReloadCommand.get())));
    }

    /** An id in this mod's namespace, e.g. modLocation("main") gives ywzj_rvp:main. */
    public static ResourceLocation modLocation(String path) {
        // fromNamespaceAndPath checks the path, and a path with characters outside the allowed set
        // throws.
        return ResourceLocation.fromNamespaceAndPath(MOD_ID, path);
    }

    /** An id written as "namespace:path". */
    public static ResourceLocation resourceLocation(String id) {
        // An id without a colon takes the minecraft namespace, so "stone" gives minecraft:stone. A
        // malformed id throws.
        return new ResourceLocation(id);
    }
}
