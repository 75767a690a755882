// Stand-in for the Bukkit server API (not the real server): runs repeating tasks as tick() advances the clock.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

public final class BukkitScheduler {
    final List<BukkitTask> tasks = new ArrayList<>();
    private long currentTick;

    public BukkitTask runTaskTimer(JavaPlugin plugin, Runnable task, long delay, long period) {
        BukkitTask scheduled = new BukkitTask(this, task, currentTick + delay, period);
        tasks.add(scheduled);
        return scheduled;
    }

    public void tick() {
        currentTick++;
        for (BukkitTask task : List.copyOf(tasks)) {
            // A task cancelled earlier in this tick no longer runs.
            if (task.nextTick <= currentTick && tasks.contains(task)) {
                task.nextTick += task.period;
                task.task.run();
            }
        }
    }
}
