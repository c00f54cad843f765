/*
 * Runnable that calls clearItems on its owning PayQueue with the given list and force flag. When
 * clearAfter is set, it empties that same list afterwards.
 */
package app.pay.task;

import java.util.List;

class ClearTask implements Runnable {
    final PayQueue owner;
    final List items;
    final boolean force;
    final boolean clearAfter;

    ClearTask(PayQueue owner, List items, boolean force, boolean clearAfter) {
        this.owner = owner;
        this.items = items;
        this.force = force;
        this.clearAfter = clearAfter;
    }

    @Override
    public void run() {
        owner.clearItems(items, force);
        if (clearAfter) items.clear();
    }
}
