// Stand-in for Minecraft's SynchedEntityData (host): an entity's synched values, stored by accessor id;
// ids are given per entity class, after those of its superclasses, as the host gives them.
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.Entity;

public class SynchedEntityData {
    private static final Map<Class<?>, Integer> ENTITY_ID_POOL = new HashMap<>();
    private final Entity entity;
    private final Map<Integer, Object> items = new HashMap<>();
    private final Map<Integer, EntityDataAccessor<?>> accessors = new HashMap<>();

    public SynchedEntityData(Entity entity) {
        this.entity = entity;
    }

    /** defineId */
    public static synchronized <T> EntityDataAccessor<T> m_135353_(Class<? extends Entity> clazz, EntityDataSerializer<T> serializer) {
        int id;
        if (ENTITY_ID_POOL.containsKey(clazz)) {
            id = ENTITY_ID_POOL.get(clazz) + 1;
        } else {
            int last = -1;
            for (Class<?> c = clazz.getSuperclass(); c != null; c = c.getSuperclass()) {
                if (ENTITY_ID_POOL.containsKey(c)) {
                    last = ENTITY_ID_POOL.get(c);
                    break;
                }
            }
            id = last + 1;
        }
        if (id > 254) {
            throw new IllegalArgumentException("Data value id is too big with " + id + "! (Max is 254)");
        }
        ENTITY_ID_POOL.put(clazz, id);
        return new EntityDataAccessor<>(id, serializer);
    }

    /** define */
    public <T> void m_135372_(EntityDataAccessor<T> key, T value) {
        if (items.containsKey(key.m_135015_())) {
            throw new IllegalArgumentException("Duplicate id value for " + key.m_135015_() + "!");
        }
        items.put(key.m_135015_(), value);
        accessors.put(key.m_135015_(), key);
    }

    /** get */
    @SuppressWarnings("unchecked")
    public <T> T m_135370_(EntityDataAccessor<T> key) {
        if (!items.containsKey(key.m_135015_())) {
            throw new IllegalArgumentException("Could not find key " + key.m_135015_() + " for " + entity.getClass());
        }
        return (T) items.get(key.m_135015_());
    }

    /** set */
    public <T> void m_135381_(EntityDataAccessor<T> key, T value) {
        Object old = m_135370_(key);
        if (!java.util.Objects.equals(old, value)) {
            // Only the stored value changes in this stub; the game's set also calls the entity's
            // onSyncedDataUpdated and marks the value dirty for the next data packet.
            items.put(key.m_135015_(), key.m_135016_().m_7020_(value));
        }
    }

    /** assignValues, as the entity data packet brings them: the server entity's values that differ are taken, and
     * the entity hears of each (onSyncedDataUpdated). */
    public void assignValues(SynchedEntityData source) {
        source.items.forEach((id, value) -> {
            if (items.containsKey(id) && !java.util.Objects.equals(items.get(id), value)) {
                items.put(id, value);
                entity.m_7350_(accessors.get(id));
            }
        });
    }
}
