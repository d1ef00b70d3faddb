// Stand-in for Minecraft's Mob (host): a living entity with AI; here only its type and attribute defaults.
package net.minecraft.world.entity;

import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

public abstract class Mob extends LivingEntity {
    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
    }

    /** defineSynchedData: nothing of its own here. */
    @Override
    protected void m_8097_() {
    }

    /** addAdditionalSaveData: a plain mob saves nothing of its own here. */
    @Override
    public void m_7380_(net.minecraft.nbt.CompoundTag tag) {
    }

    /** readAdditionalSaveData */
    @Override
    public void m_7378_(net.minecraft.nbt.CompoundTag tag) {
    }

    /** createMobAttributes: the living attributes plus follow range. */
    public static AttributeSupplier.Builder m_21552_() {
        // Minecraft's createMobAttributes also adds attack knockback, which this stub leaves out.
        return LivingEntity.m_21183_().m_22268_(Attributes.f_22277_, 16.0D);
    }
}
