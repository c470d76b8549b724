package zalsaTix.bytecodes;

public final class OrderedLock {
    private volatile int turn = 1;
    private volatile int ticket = 0;

    private final Object monitor = new Object();

    // the returned action waits until all earlier tickets have run
    public Action acquireTurn(final Action action) {
        // Tickets count from 1 to match the initial turn, so the first acquired action runs first.
        final int myTicket = ++ticket;
        return new Action() {
            @Override
            public void run() {
                synchronized (monitor) {
                    // notifyAll wakes every waiter, so each one rechecks until its own ticket is
                    // the turn.
                    while (myTicket != turn) {
                        try {
                            monitor.wait();
                        } catch (InterruptedException e) {
                            Exceptions.rethrow(e);
                        }
                    }
                    // A failed action still passes the turn on, so later tickets do not wait.
                    try {
                        action.run();
                    } finally {
                        turn++;
                        monitor.notifyAll();
                    }
                }
            }
        };
    }
}
