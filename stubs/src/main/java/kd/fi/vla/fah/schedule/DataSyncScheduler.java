/*
 * Stand-in for the universal journal data sync scheduler of the wider product (listed in README,
 * "Stand-ins"): it only counts the requests to start its work thread; no sync runs here.
 */
package kd.fi.vla.fah.schedule;

import java.util.concurrent.atomic.AtomicInteger;

public class DataSyncScheduler {
    private static final DataSyncScheduler INSTANCE = new DataSyncScheduler();
    private final AtomicInteger startRequests = new AtomicInteger();

    public static DataSyncScheduler getInstance() {
        return INSTANCE;
    }

    public void requestStartWorkThread() {
        startRequests.incrementAndGet();
    }
}
