package zalsaTix.bytecodes;

public final class OrderedLock {
    private volatile int turn = 1;
    private volatile int ticket = 0;

    private final Object monitor = new Object();

    // the returned action waits until all earlier tickets have run
    public Action acquireTurn(final Action action) {
        final int myTicket = ++ticket;
        return new Action() {
            @Override
            public void run() {
                synchronized (monitor) {
                    while (myTicket != turn) {
                        try {
                            monitor.wait();
                        } catch (InterruptedException e) {
                            Exceptions.rethrow(e);
                        }
                    }
                    action.run();
                    turn++;
                    monitor.notifyAll();
                }
            }
        };
    }
}
