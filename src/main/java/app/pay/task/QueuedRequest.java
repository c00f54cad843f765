package app.pay.task;

/**
 * A pay request waiting in a PayQueue.
 */
abstract class QueuedRequest implements Runnable {
    volatile boolean running;
    volatile boolean cancelled;
}
