/*
 * Stand-in for PingStats of the networktools library: the summary of a series of pings.
 */
package com.stealthcopter.networktools.ping;

public class PingStats {

    private final long noPings;
    private final long packetsLost;
    private final float averageTimeTaken;

    public PingStats(long noPings, long packetsLost, float averageTimeTaken) {
        this.noPings = noPings;
        this.packetsLost = packetsLost;
        this.averageTimeTaken = averageTimeTaken;
    }

    public long getNoPings() {
        return noPings;
    }

    public long getPacketsLost() {
        return packetsLost;
    }

    /** Mean round-trip time of the answered pings, in milliseconds. */
    public float getAverageTimeTaken() {
        return averageTimeTaken;
    }
}
