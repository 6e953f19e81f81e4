/*
 * A point in time with a repeat rule, where repeat is one of the constants NEVER to YEARLY, that
 * is 0 to 4. Two Timestamps are equal only when both timestamp and repeat match, and hashCode
 * combines the same two fields.
 */
package com.sap.content2go.model.json;

public class Timestamp{
    // repeat is one of NEVER, DAILY, WEEKLY, MONTHLY or YEARLY
    public long timestamp;
    public int repeat;

    public Timestamp(long timeStamp, int repeat) {
        this.timestamp = timeStamp;
        this.repeat = repeat;
        // Out-of-range repeats fall back to NEVER, so 7 or -1 become 0.
        if(repeat < NEVER || repeat > YEARLY) {
            this.repeat = NEVER;
        }
    }

    @Override
    public boolean equals(Object o) {
        boolean result = false;
        if(o != null && o.getClass().equals(Timestamp.class)) {
            Timestamp other = (Timestamp) o;
            if(other.timestamp == this.timestamp && other.repeat == repeat) {
                result = true;
            }
        }
        return result;
    }

    @Override
    public int hashCode() {
        int result = 17;
        result = 31 * result + Long.valueOf(timestamp).hashCode();
        result = 31 * result + Integer.valueOf(repeat).hashCode();
        return result;
    }

    public static final int NEVER = 0;
    public static final int DAILY = 1;
    public static final int WEEKLY = 2;
    public static final int MONTHLY = 3;
    public static final int YEARLY = 4;
}
