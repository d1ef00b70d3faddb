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
    /**
     * Holds only which effects are active, with no duration or amplifier, unlike Minecraft's
     * effect instances.
     */
    private final Set<MobEffect> effects = new HashSet<>();
    private final Map<EquipmentSlot, ItemStack> items = new EnumMap<>(EquipmentSlot.class);

    protected LivingEntity(EntityType<?> type, Level level) {
        super(type, level);
        // As vanilla: a type with attributes starts at its max health.
        if (net.minecraft.world.entity.ai.attributes.DefaultAttributes.m_22301_(type)) {
            health = m_21233_();
        }
    }

    /** createLivingAttributes */
    public static net.minecraft.world.entity.ai.attributes.AttributeSupplier.Builder m_21183_() {
        // Minecraft's list also holds armor toughness and the attributes Forge adds; this stub
        // gives only these four.
        return net.minecraft.world.entity.ai.attributes.AttributeSupplier.m_22244_()
                .m_22266_(net.minecraft.world.entity.ai.attributes.Attributes.f_22276_)
                .m_22266_(net.minecraft.world.entity.ai.attributes.Attributes.f_22278_)
                .m_22266_(net.minecraft.world.entity.ai.attributes.Attributes.f_22279_)
                .m_22266_(net.minecraft.world.entity.ai.attributes.Attributes.f_22284_);
    }

    /** getAttributeValue: the type's base value (no modifiers in the stand-in). */
    public double m_21133_(net.minecraft.world.entity.ai.attributes.Attribute attribute) {
        net.minecraft.world.entity.ai.attributes.AttributeSupplier supplier =
                net.minecraft.world.entity.ai.attributes.DefaultAttributes.m_22297_(m_6095_());
        if (supplier == null) {
            throw new IllegalArgumentException("No attributes for " + m_6095_());
        }
        return supplier.m_22245_(attribute);
    }

    /** getMaxHealth: 20 for a type without attributes (players here). */
    public float m_21233_() {
        return net.minecraft.world.entity.ai.attributes.DefaultAttributes.m_22301_(m_6095_())
                ? (float) m_21133_(net.minecraft.world.entity.ai.attributes.Attributes.f_22276_) : 20.0F;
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
        // Clamps at zero only; Minecraft's setHealth also caps health at the maximum.
        health = Math.max(0.0F, value);
    }

    /** hurt: Forge's LivingHurtEvent may change or cancel the amount, then health drops by it. */
    @Override
    public boolean m_6469_(net.minecraft.world.damagesource.DamageSource source, float amount) {
        if (m_9236_() == null || m_9236_().m_5776_() || !m_6084_()) {
            return false;
        }
        net.minecraftforge.event.entity.living.LivingHurtEvent event =
                new net.minecraftforge.event.entity.living.LivingHurtEvent(this, source, amount);
        if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(event) || event.getAmount() <= 0.0F) {
            return false;
        }
        // Health falls by the event's amount alone; Minecraft also applies invulnerability time,
        // armor and absorption first.
        m_21153_(m_21223_() - event.getAmount());
        return true;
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
