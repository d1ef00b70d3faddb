// Stand-in for Minecraft's ProcessorHandle (host): something tasks can be sent to.
package net.minecraft.util.thread;

public interface ProcessorHandle<M> {
    /** tell: queues the task. */
    void m_6937_(M task);
}
