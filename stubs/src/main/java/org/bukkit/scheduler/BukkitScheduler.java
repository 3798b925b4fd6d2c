// Stand-in for the Bukkit API: runs tasks tick by tick, in the order they were scheduled.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {
    static final class Task {
        final Runnable run;
        final long period;
        long due;
        boolean cancelled;

        Task(Runnable run, long due, long period) {
            this.run = run;
            this.due = due;
            this.period = period;
        }
    }

    private final List<Task> tasks = new ArrayList<>();
    private long tick;

    public void runTaskLater(JavaPlugin plugin, Runnable run, long delay) { schedule(run, delay, 0); }

    Task schedule(Runnable run, long delay, long period) {
        Task task = new Task(run, tick + Math.max(1, delay), period);
        tasks.add(task);
        return task;
    }

    public void tick() {
        tick++;
        for (Task task : new ArrayList<>(tasks)) {
            if (task.cancelled || task.due > tick) continue;
            // A period of 0 runs the task once here, while Bukkit's timers treat a period of 0 as
            // every tick.
            if (task.period > 0) task.due += task.period;
            else task.cancelled = true;
            task.run.run();
        }
        tasks.removeIf(task -> task.cancelled);
    }
}
