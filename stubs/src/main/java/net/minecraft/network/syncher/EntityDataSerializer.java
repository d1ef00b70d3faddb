// Stand-in for Minecraft's EntityDataSerializer (host): the kind of a synched value.
package net.minecraft.network.syncher;

public interface EntityDataSerializer<T> {
    /** copy: values are immutable unless a serializer says otherwise. */
    default T m_7020_(T value) {
        return value;
    }
}
