// Stand-in for the Paper API: runs tasks on the server's ticks.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;

public final class BukkitScheduler {
    private final List<BukkitTask> tasks = new ArrayList<>();
    private long currentTick;
    private int nextId = 1;

    /** Runs on the next tick. */
    public BukkitTask runTask(Plugin plugin, Runnable task) { return schedule(plugin, task, 0L, -1L); }

    /** Runs after delay ticks; a delay of 0 or 1 means the next tick. */
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return schedule(plugin, task, delay, -1L); }

    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) { return schedule(plugin, task, delay, period); }

    public void cancelTask(int taskId) { tasks.removeIf(task -> task.getTaskId() == taskId); }

    public void cancelTasks(Plugin plugin) { tasks.removeIf(task -> task.getOwner() == plugin); }

    private BukkitTask schedule(Plugin plugin, Runnable runnable, long delay, long period) {
        if (plugin == null || !plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register task while disabled");
        BukkitTask task = new BukkitTask(nextId++, plugin, runnable, currentTick + Math.max(0L, delay), period);
        tasks.add(task);
        return task;
    }

    /** Host only: one server tick; runs every task that is due, in the order they were scheduled. */
    public void tick() {
        currentTick++;
        for (BukkitTask task : new ArrayList<>(tasks)) {
            if (!tasks.contains(task) || task.nextRun() > currentTick) continue;
            if (!task.repeats()) tasks.remove(task);
            try {
                task.run();
            } catch (RuntimeException ex) {
                Logger.getLogger("Scheduler").log(Level.SEVERE, "Task " + task.getTaskId() + " generated an exception", ex);
            }
        }
    }
}
