/*
 * Runnable that calls the owning PayQueue's flush with the list, position and force flag. When
 * clearAfter is set, it then empties the list; the caller holds the same list object, so it sees
 * the list emptied too.
 */
package app.pay.task;

import java.util.List;

class FlushTask implements Runnable {
    final PayQueue owner;
    final List items;
    final int position;
    final boolean force;
    final boolean clearAfter;

    FlushTask(PayQueue owner, List items, int position, boolean force, boolean clearAfter) {
        this.owner = owner;
        this.items = items;
        this.position = position;
        this.force = force;
        this.clearAfter = clearAfter;
    }

    @Override
    public void run() {
        owner.flush(items, position, force);
        if (clearAfter) items.clear();
    }
}
