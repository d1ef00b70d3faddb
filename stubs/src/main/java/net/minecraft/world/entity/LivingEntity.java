// Stand-in for Minecraft's LivingEntity (host): health, effects, held and worn items, body and head rotation.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class LivingEntity extends Entity {
    public float f_20883_;
    public float f_20884_;
    public float f_20885_;
    public float f_20886_;
    private float health = 20.0F;
    private final Set<MobEffect> effects = new HashSet<>();
    private final Map<EquipmentSlot, ItemStack> items = new EnumMap<>(EquipmentSlot.class);

    protected LivingEntity(EntityType<?> type, Level level) {
        super(type, level);
    }

    @Override
    public void setOldPosAndRot() {
        super.setOldPosAndRot();
        f_20884_ = f_20883_;
        f_20886_ = f_20885_;
    }

    /** setYHeadRot */
    @Override
    public void m_5616_(float yaw) {
        f_20885_ = yaw;
    }

    /** isAlive: not removed and with health left. */
    @Override
    public boolean m_6084_() {
        return super.m_6084_() && health > 0.0F;
    }

    /** getHealth */
    public float m_21223_() {
        return health;
    }

    /** setHealth */
    public void m_21153_(float value) {
        health = Math.max(0.0F, value);
    }

    /** hasEffect */
    public boolean m_21023_(MobEffect effect) {
        return effects.contains(effect);
    }

    /** Host side: gives or takes an effect. */
    public void setEffect(MobEffect effect, boolean active) {
        if (active) {
            effects.add(effect);
        } else {
            effects.remove(effect);
        }
    }

    /** getItemBySlot */
    public ItemStack m_6844_(EquipmentSlot slot) {
        return items.getOrDefault(slot, ItemStack.f_41583_);
    }

    /** setItemSlot */
    public void m_8061_(EquipmentSlot slot, ItemStack stack) {
        items.put(slot, stack);
    }

    /** getItemInHand */
    public ItemStack m_21120_(InteractionHand hand) {
        return m_6844_(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    /** getRandom */
    public RandomSource m_217043_() {
        return f_19796_;
    }
}
