/*
 * Stand-in for the Ping class of the networktools library (com.stealthcopter.networktools), not
 * served by any registry. Called members only: it measures reachability and round-trip time of an
 * address with InetAddress.isReachable.
 */
package com.stealthcopter.networktools;

import com.stealthcopter.networktools.ping.PingResult;
import com.stealthcopter.networktools.ping.PingStats;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class Ping {

    public interface PingListener {
        void onResult(PingResult pingResult);

        void onFinished(PingStats pingStats);
    }

    private final String address;
    private int timeOutMillis = 1000;
    private int times = 1;

    private Ping(String address) {
        this.address = address;
    }

    public static Ping onAddress(String address) {
        return new Ping(address);
    }

    public Ping setTimeOutMillis(int timeOutMillis) {
        this.timeOutMillis = timeOutMillis;
        return this;
    }

    public Ping setTimes(int times) {
        this.times = times;
        return this;
    }

    /** One ping, on the calling thread. */
    public PingResult doPing() throws UnknownHostException {
        InetAddress inet = InetAddress.getByName(address);
        long start = System.nanoTime();
        boolean reachable;
        try {
            reachable = inet.isReachable(timeOutMillis);
        } catch (java.io.IOException e) {
            reachable = false;
        }
        return new PingResult(reachable, (System.nanoTime() - start) / 1e6f);
    }

    /** {@code times} pings on a background thread, each reported, then the statistics. */
    public Ping doPing(final PingListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                long lost = 0;
                float total = 0;
                for (int i = 0; i < times; i++) {
                    PingResult result;
                    try {
                        result = doPing();
                    } catch (UnknownHostException e) {
                        result = new PingResult(false, 0);
                    }
                    if (result.isReachable()) total += result.getTimeTaken();
                    else lost++;
                    listener.onResult(result);
                }
                long received = times - lost;
                listener.onFinished(new PingStats(times, lost, received == 0 ? 0 : total / received));
            }
        }).start();
        return this;
    }
}
