/*
 * Runnable that passes its QueuedRequest to the owning PayQueue's dispatch method when run.
 */
package app.pay.task;

class DispatchTask implements Runnable {
    final PayQueue owner;
    final QueuedRequest task;

    DispatchTask(PayQueue owner, QueuedRequest task) {
        this.owner = owner;
        this.task = task;
    }

    @Override
    public void run() {
        owner.dispatch(task);
    }
}
