// Stand-in for Minecraft's DamageSource (host): the kind of damage (its message id) and who caused it.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;

public class DamageSource {
    private final String msgId;
    private final Entity causingEntity;
    private final Entity directEntity;

    public DamageSource(String msgId, Entity causingEntity, Entity directEntity) {
        this.msgId = msgId;
        this.causingEntity = causingEntity;
        this.directEntity = directEntity;
    }

    /** getMsgId */
    public String m_19385_() {
        return msgId;
    }

    /** getDirectEntity: what dealt the damage (a projectile, say). */
    public Entity m_7640_() {
        return directEntity;
    }
}
