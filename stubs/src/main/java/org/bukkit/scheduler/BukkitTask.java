// Stand-in for the Bukkit server API (not the real server): a repeating task of the scheduler.
package org.bukkit.scheduler;

public final class BukkitTask {
    final Runnable task;
    final long period;
    long nextTick;
    private final BukkitScheduler scheduler;

    BukkitTask(BukkitScheduler scheduler, Runnable task, long nextTick, long period) {
        this.scheduler = scheduler;
        this.task = task;
        this.nextTick = nextTick;
        this.period = period;
    }

    public void cancel() {
        scheduler.tasks.remove(this);
    }
}
