package app.pay.task;

import java.util.List;

/**
 * Runs queued pay requests on the thread of the task that hands them over (DispatchTask, FlushTask)
 * and cancels them (ClearTask).
 */
class PayQueue {

    void dispatch(QueuedRequest task) {
        if (task.cancelled) {
            return;
        }
        task.running = true;
        try {
            task.run();
        } finally {
            task.running = false;
        }
    }

    /**
     * Runs the items from position on; force runs cancelled ones too.
     */
    void flush(List items, int position, boolean force) {
        for (int i = position; i < items.size(); i++) {
            QueuedRequest task = (QueuedRequest) items.get(i);
            if (force) {
                task.cancelled = false;
            }
            dispatch(task);
        }
    }

    /**
     * Cancels the items that have not started; force also marks running ones, so they run no more.
     */
    void clearItems(List items, boolean force) {
        for (Object item : items) {
            QueuedRequest task = (QueuedRequest) item;
            if (force || !task.running) {
                task.cancelled = true;
            }
        }
    }
}
