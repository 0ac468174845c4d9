// Stand-in for the Paper API, not the real one: repeating tasks run on the server's ticks.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {
    private static final class Task {
        final Runnable runnable;
        final long period;
        long nextTick;

        Task(Runnable runnable, long nextTick, long period) {
            this.runnable = runnable;
            this.nextTick = nextTick;
            this.period = period;
        }
    }

    private final Map<Integer, Task> tasks = new LinkedHashMap<>();
    private int lastId;
    private long currentTick;

    /** The first run is on a later tick, never inside this call. */
    public int scheduleSyncRepeatingTask(JavaPlugin plugin, Runnable runnable, long delay, long period) {
        tasks.put(++lastId, new Task(runnable, currentTick + Math.max(1, delay), Math.max(1, period)));
        return lastId;
    }

    public void cancelTask(int taskId) {
        tasks.remove(taskId);
    }

    public void tick() {
        currentTick++;
        for (Map.Entry<Integer, Task> entry : new ArrayList<>(tasks.entrySet())) {
            Task task = entry.getValue();
            // A task cancelled by one that ran before it in this tick stays cancelled.
            if (task.nextTick <= currentTick && tasks.containsKey(entry.getKey())) {
                task.nextTick += task.period;
                task.runnable.run();
            }
        }
    }
}
