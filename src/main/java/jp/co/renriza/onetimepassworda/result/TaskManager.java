/*
 * Keeps a registry of live tasks in a synchronized list; getInstance returns the single instance
 * held by TaskManagerHolder. Tasks add themselves when constructed and remove themselves when they
 * finish or are cancelled. findRunningTask also prunes tasks that are not running, and cancelAll
 * flags every task before clearing the list.
 */
package jp.co.renriza.onetimepassworda.result;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public final class TaskManager {
    private List tasks;

    /* synthetic */ TaskManager(SyntheticArg syntheticArg) {
        this();
    }

    private TaskManager() {
        this.tasks = Collections.synchronizedList(new ArrayList());
    }

    public static TaskManager getInstance() {
        return TaskManagerHolder.instance;
    }

    /**
     * Scans for RUNNING tasks (ordinal 1) of exactly the given class, returns the last match and
     * flags earlier matches cancelled; for example, with running matches A then B, A is cancelled
     * and B is returned. Tasks that are not RUNNING are left out of the copy that replaces the
     * list.
     */
    public synchronized BaseTask findRunningTask(Class type) {
        BaseTask result;
        List waits = Collections.synchronizedList(new ArrayList(this.tasks));
        BaseTask result2 = null;
        Iterator it = this.tasks.iterator();
        while (true) {
            result = result2;
            if (!it.hasNext()) {
                break;
            }
            BaseTask task = (BaseTask) it.next();
            switch (task.getStatus().ordinal()) {
                case 1:
                    if (task.getClass().equals(type)) {
                        if (result != null) {
                            result.setCancelled(true);
                        }
                        result = task;
                        break;
                    }
                    break;
                default:
                    waits.remove(task);
                    break;
            }
            result2 = result;
        }
        this.tasks = waits;
        return result;
    }

    public void cancelAll() {
        synchronized (this) {
            for (BaseTask task : (List<BaseTask>) this.tasks) {
                task.setCancelled(true);
            }
        }
        try {
            // The list is cleared one second after the flags are set, outside the lock, so add and
            // remove calls can proceed during the pause.
            Thread.sleep(1000L);
        } catch (InterruptedException e) {
        }
        this.tasks.clear();
    }

    public synchronized void addTask(BaseTask task) {
        this.tasks.add(task);
    }

    public synchronized void removeTask(BaseTask task) {
        this.tasks.remove(task);
    }
}
