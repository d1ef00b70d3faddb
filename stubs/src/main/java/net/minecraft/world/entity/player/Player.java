// Stand-in for Minecraft's Player (host): a named player that can be shown messages.
package net.minecraft.world.entity.player;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import standin.HostLog;

public abstract class Player extends LivingEntity {
    private final String name;

    protected Player(Level level, String name) {
        super(EntityType.f_20532_, level);
        this.name = name;
    }

    @Override
    public Component m_7755_() {
        return Component.m_237113_(name);
    }

    @Override
    protected void m_8097_() {
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
    }

    /** getEyeHeight: a standing player's eyes are at 1.62. */
    @Override
    public float m_20192_() {
        // Fixed for every pose; Minecraft lowers it when crouching, swimming or gliding.
        return 1.62F;
    }

    /** setYBodyRot */
    public void m_5618_(float yaw) {
        f_20883_ = yaw;
    }

    /** isCreative: stand-in players play survival. */
    public boolean m_7500_() {
        return false;
    }

    /** displayClientMessage: in chat, or on the action bar. */
    public void m_5661_(Component message, boolean actionBar) {
        HostLog.print((actionBar ? "[action bar] " : "[chat] ") + name + ": " + message.getString());
    }
}
