// Stand-in for Minecraft's BlockableEventLoop (host): a queue of tasks that its own thread runs in order.
package net.minecraft.util.thread;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.Executor;

public abstract class BlockableEventLoop<R extends Runnable> implements ProcessorHandle<R>, Executor {
    private final String name;
    private final Queue<Runnable> pending = new ArrayDeque<>();
    private Thread runningThread = Thread.currentThread();

    protected BlockableEventLoop(String name) {
        this.name = name;
    }

    /** isSameThread */
    public boolean m_18695_() {
        return Thread.currentThread() == runningThread;
    }

    @Override
    public synchronized void m_6937_(R task) {
        pending.add(task);
    }

    /** execute: queued, to run when the loop next runs its tasks. */
    @Override
    public synchronized void execute(Runnable task) {
        // Always queued, even on the loop's own thread, where Minecraft's event loop runs the task
        // at once.
        pending.add(task);
    }

    /** runAllTasks: runs every queued task, including those queued meanwhile. */
    public void m_18699_() {
        for (Runnable task = poll(); task != null; task = poll()) {
            task.run();
        }
    }

    private synchronized Runnable poll() {
        return pending.poll();
    }

    @Override
    public String toString() {
        return name;
    }
}
