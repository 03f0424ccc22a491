package com.mellanix.baize.common.util;

/**
 * Thread-safe generator of unique, increasing, positive 64-bit ids: 41 bits of milliseconds,
 * 5 bits of datacenter id, 5 bits of worker id and 12 bits of sequence.
 */
public class SnowFlake {

    /** 2020-01-01T00:00:00Z */
    private static final long EPOCH = 1577836800000L;

    private static final int SEQUENCE_BITS = 12;

    private static final int WORKER_BITS = 5;

    private static final int DATACENTER_BITS = 5;

    private static final long SEQUENCE_MASK = (1L << SEQUENCE_BITS) - 1;

    private final long datacenterId = 0;

    private final long workerId = 0;

    private long lastTimestamp = -1L;

    private long sequence = 0L;

    public synchronized long nextId() {
        long timestamp = Math.max(System.currentTimeMillis(), lastTimestamp);
        if (timestamp == lastTimestamp) {
            sequence = (sequence + 1) & SEQUENCE_MASK;
            if (sequence == 0) {
                // sequence exhausted in this millisecond: move on to the next one
                timestamp = lastTimestamp + 1;
                while (System.currentTimeMillis() < timestamp) {
                    Thread.onSpinWait();
                }
            }
        } else {
            sequence = 0L;
        }
        lastTimestamp = timestamp;
        return ((timestamp - EPOCH) << (SEQUENCE_BITS + WORKER_BITS + DATACENTER_BITS))
            | (datacenterId << (SEQUENCE_BITS + WORKER_BITS))
            | (workerId << SEQUENCE_BITS)
            | sequence;
    }
}
