// Stand-in server runtime: the scheduler; tasks run in the tick loop, ordered by due tick, then by id.
package standin.server;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public final class Scheduler implements BukkitScheduler {
    private final StandInServer server;
    private final PriorityQueue<Task> queue =
            new PriorityQueue<>(Comparator.comparingLong((Task t) -> t.due).thenComparingInt(t -> t.id));
    private final Map<Integer, Task> tasks = new LinkedHashMap<>();
    private int nextId = 1;

    Scheduler(StandInServer server) {
        this.server = server;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, task, 0, 0);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, delay, 0);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, delay, Math.max(1, period));
    }

    @Override
    public synchronized void cancelTask(int taskId) {
        Task task = tasks.remove(taskId);
        if (task != null) task.cancelled = true;
    }

    synchronized void cancelTasks(Plugin plugin) {
        for (Task task : List.copyOf(tasks.values())) {
            if (task.owner == plugin) cancelTask(task.id);
        }
    }

    /** Tasks still waiting (not cancelled), e.g. to check that a plug-in cleaned up. */
    public synchronized List<BukkitTask> pendingTasks() {
        return List.copyOf(tasks.values());
    }

    private synchronized BukkitTask schedule(Plugin plugin, Runnable runnable, long delay, long period) {
        // This stub throws IllegalStateException for both a null and a disabled plug-in. The
        // Bukkit server rejects a null plug-in with IllegalArgumentException and a disabled one
        // with IllegalPluginAccessException.
        if (plugin == null || !plugin.isEnabled()) {
            throw new IllegalStateException("Plugin attempted to register task while disabled");
        }
        Task task = new Task(nextId++, plugin, runnable, server.currentTick() + Math.max(1, delay), period);
        tasks.put(task.id, task);
        queue.add(task);
        return task;
    }

    void heartbeat(long tick) {
        while (true) {
            Task task;
            synchronized (this) {
                if (queue.isEmpty() || queue.peek().due > tick) return;
                task = queue.poll();
                if (task.cancelled) continue;
            }
            try {
                task.runnable.run();
            } catch (Throwable failure) {
                server.error("Task #" + task.id + " for " + task.owner.getName() + " generated an exception", failure);
            }
            synchronized (this) {
                if (task.period > 0 && !task.cancelled) {
                    task.due = tick + task.period;
                    queue.add(task);
                } else {
                    tasks.remove(task.id);
                }
            }
        }
    }

    private final class Task implements BukkitTask {
        private final int id;
        private final Plugin owner;
        private final Runnable runnable;
        private final long period;
        private long due;
        private volatile boolean cancelled;

        private Task(int id, Plugin owner, Runnable runnable, long due, long period) {
            this.id = id;
            this.owner = owner;
            this.runnable = runnable;
            this.due = due;
            this.period = period;
        }

        @Override
        public int getTaskId() {
            return id;
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }

        @Override
        public void cancel() {
            cancelled = true;
            cancelTask(id);
        }

        @Override
        public String toString() {
            return "Task #" + id + " of " + owner.getName() + " due at tick " + due;
        }
    }
}
