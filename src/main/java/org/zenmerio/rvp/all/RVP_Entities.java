/*
 * Declares the mod's entity types in one DeferredRegister: six projectiles, the decoy, the smoke,
 * the ECM decoy and the gunner. Every type is built the same way and names itself with its
 * registry path. register binds the register to the mod bus and adds the listener that gives the
 * gunner its attributes. The types exist only once the bus has fired registration, so get() on
 * these fields works only from then on.
 */
package org.zenmerio.rvp.all;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

import org.zenmerio.rvp.RVP_MOD;
import org.zenmerio.rvp.countermeasure.RVP_DecoyEntity;
import org.zenmerio.rvp.countermeasure.RVP_SmokeEntity;
import org.zenmerio.rvp.entity.ecm.RVP_EcmDecoyEntity;
import org.zenmerio.rvp.entity.gunner.GunnerEntity;
import org.zenmerio.rvp.entity.projectile.RVP_BombEntity;
import org.zenmerio.rvp.entity.projectile.RVP_BulletEntity;
import org.zenmerio.rvp.entity.projectile.RVP_DispensedEntity;
import org.zenmerio.rvp.entity.projectile.RVP_MissileEntity;
import org.zenmerio.rvp.entity.projectile.RVP_RocketEntity;
import org.zenmerio.rvp.entity.projectile.RVP_TorpedoEntity;

/**
 * The mod's entity types, one per projectile kind. Projectiles are tracked from 16 chunks and
 * updated every tick, as fast movers must be.
 */
public final class RVP_Entities {
    /**
     * Keyed by the mod id. Each supplier below runs only when the entity registry event fires, not
     * when the class loads.
     */
    public static final DeferredRegister<EntityType<?>> ENTITIES = DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, RVP_MOD.MOD_ID);

    /**
     * The same constructor is given twice: as the factory of the type and as the custom client
     * factory that builds the entity on the client when it spawns there.
     */
    public static final RegistryObject<EntityType<RVP_MissileEntity>> RVP_MISSILE = ENTITIES.register("rvp_missile",
            () -> EntityType.Builder.<RVP_MissileEntity>m_20704_(RVP_MissileEntity::new, MobCategory.MISC)
                    .m_20699_(0.5F, 0.5F).m_20702_(16).m_20717_(1)
                    .setCustomClientFactory(RVP_MissileEntity::new).m_20712_("rvp_missile"));
    public static final RegistryObject<EntityType<RVP_RocketEntity>> RVP_ROCKET = ENTITIES.register("rvp_rocket",
            () -> EntityType.Builder.<RVP_RocketEntity>m_20704_(RVP_RocketEntity::new, MobCategory.MISC)
                    .m_20699_(0.4F, 0.4F).m_20702_(16).m_20717_(1)
                    .setCustomClientFactory(RVP_RocketEntity::new).m_20712_("rvp_rocket"));
    /**
     * The bullet takes the smallest size of the projectiles, 0.2 by 0.2, against 0.6 by 0.6 for
     * the bomb and the torpedo.
     */
    public static final RegistryObject<EntityType<RVP_BulletEntity>> RVP_BULLET = ENTITIES.register("rvp_bullet",
            () -> EntityType.Builder.<RVP_BulletEntity>m_20704_(RVP_BulletEntity::new, MobCategory.MISC)
                    .m_20699_(0.2F, 0.2F).m_20702_(16).m_20717_(1)
                    .setCustomClientFactory(RVP_BulletEntity::new).m_20712_("rvp_bullet"));
    public static final RegistryObject<EntityType<RVP_BombEntity>> RVP_BOMB = ENTITIES.register("rvp_bomb",
            () -> EntityType.Builder.<RVP_BombEntity>m_20704_(RVP_BombEntity::new, MobCategory.MISC)
                    .m_20699_(0.6F, 0.6F).m_20702_(16).m_20717_(1)
                    .setCustomClientFactory(RVP_BombEntity::new).m_20712_("rvp_bomb"));
    public static final RegistryObject<EntityType<RVP_TorpedoEntity>> RVP_TORPEDO = ENTITIES.register("rvp_torpedo",
            () -> EntityType.Builder.<RVP_TorpedoEntity>m_20704_(RVP_TorpedoEntity::new, MobCategory.MISC)
                    .m_20699_(0.6F, 0.6F).m_20702_(16).m_20717_(1)
                    .setCustomClientFactory(RVP_TorpedoEntity::new).m_20712_("rvp_torpedo"));
    public static final RegistryObject<EntityType<RVP_DispensedEntity>> RVP_DISPENSED = ENTITIES.register("rvp_dispensed",
            () -> EntityType.Builder.<RVP_DispensedEntity>m_20704_(RVP_DispensedEntity::new, MobCategory.MISC)
                    .m_20699_(0.4F, 0.4F).m_20702_(16).m_20717_(1)
                    .setCustomClientFactory(RVP_DispensedEntity::new).m_20712_("rvp_dispensed"));

    /**
     * The decoy is built like the missile, with the same 0.5 size and the same numbers after it.
     */
    public static final RegistryObject<EntityType<RVP_DecoyEntity>> RVP_DECOY = ENTITIES.register("rvp_decoy",
            () -> EntityType.Builder.<RVP_DecoyEntity>m_20704_(RVP_DecoyEntity::new, MobCategory.MISC)
                    .m_20699_(0.5F, 0.5F).m_20702_(16).m_20717_(1)
                    .setCustomClientFactory(RVP_DecoyEntity::new).m_20712_("rvp_decoy"));
    /**
     * The smoke is the only 1 by 1 type. Like the ECM decoy, it takes 10 in the place where every
     * projectile takes 1, so it is not updated every tick as the projectiles are.
     */
    public static final RegistryObject<EntityType<RVP_SmokeEntity>> RVP_SMOKE = ENTITIES.register("rvp_smoke",
            () -> EntityType.Builder.<RVP_SmokeEntity>m_20704_(RVP_SmokeEntity::new, MobCategory.MISC)
                    .m_20699_(1.0F, 1.0F).m_20702_(16).m_20717_(10)
                    .setCustomClientFactory(RVP_SmokeEntity::new).m_20712_("rvp_smoke"));
    /** An active jammer's false radar target. */
    public static final RegistryObject<EntityType<RVP_EcmDecoyEntity>> RVP_ECM_DECOY = ENTITIES.register("rvp_ecm_decoy",
            () -> EntityType.Builder.<RVP_EcmDecoyEntity>m_20704_(RVP_EcmDecoyEntity::new, MobCategory.MISC)
                    .m_20699_(0.5F, 0.5F).m_20702_(16).m_20717_(10)
                    .setCustomClientFactory(RVP_EcmDecoyEntity::new).m_20712_("rvp_ecm_decoy"));

    private RVP_Entities() {
    }

    /** The AI gunner: a player-sized crew member; its attributes come with the type. */
    public static final RegistryObject<EntityType<GunnerEntity>> GUNNER = ENTITIES.register("gunner",
            () -> EntityType.Builder.<GunnerEntity>m_20704_(GunnerEntity::new, MobCategory.MISC)
                    .m_20699_(0.6F, 1.8F).m_20702_(10).m_20712_("gunner"));

    /**
     * Binds both the register and the attribute listener to the given bus. Without the listener,
     * the gunner's type would be left without the attribute set that GunnerEntity builds.
     */
    public static void register(IEventBus modBus) {
        ENTITIES.register(modBus);
        modBus.addListener(EventPriority.NORMAL, false, EntityAttributeCreationEvent.class, RVP_Entities::onAttributeCreation);
    }

    private static void onAttributeCreation(EntityAttributeCreationEvent event) {
        // GUNNER.get() resolves here because the attribute event comes after the registry events.
        // The attribute builder is finished before it is handed to the event.
        event.put(GUNNER.get(), GunnerEntity.createAttributes().m_22265_());
    }
}
