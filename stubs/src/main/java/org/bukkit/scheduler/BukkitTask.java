// Stand-in for the Paper API: a scheduled task.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public final class BukkitTask {
    private final int taskId;
    private final Plugin owner;
    private final Runnable runnable;
    private final long period;
    private long nextRun;

    BukkitTask(int taskId, Plugin owner, Runnable runnable, long nextRun, long period) {
        this.taskId = taskId;
        this.owner = owner;
        this.runnable = runnable;
        this.nextRun = nextRun;
        this.period = period;
    }

    public int getTaskId() { return taskId; }

    public Plugin getOwner() { return owner; }

    long nextRun() { return nextRun; }

    /**
     * A period of 0 runs once here; Bukkit repeats it every tick.
     */
    boolean repeats() { return period > 0; }

    void run() {
        if (repeats()) nextRun += period;
        runnable.run();
    }
}
