package com.sap.cloud.mobile.foundation.networking;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * The lock and wipe policy (settings parameter).
 */
public class LockWipePolicy implements Serializable {
    private static final long serialVersionUID = 1L;

    /*
     * Callback interface for locking
     */
    public interface LockCallback {
        void handleLock();
    }

    /*
     * Callback interface for wiping
     */
    public interface WipeCallback {
        void handleWipe();
    }

    private final boolean enabled;
    private final int lockDays;
    private final int wipeDays;
    /**
     * Transient, so after deserialization both callbacks are null until set again. In that state
     * apply still returns true without acting.
     */
    private transient LockCallback lockCallback;
    private transient WipeCallback wipeCallback;

    /**
     * Default constructor builds as disabled policy.
     */
    public LockWipePolicy() {
        this(false, 0, 0, null, null);
    }

    /**
     * Constructor.  Note that lockDays and wipeDays are ignored if the policy is not enabled.
     *
     * @param enabled if the lock and wipe policy is in effect
     * @param lockDays maximum number of offline days before locking
     * @param wipeDays maximum number of offline days before wiping
     */
    public LockWipePolicy(boolean enabled, int lockDays, int wipeDays) {
        this(enabled, lockDays, wipeDays, null, null);
    }

    /**
     * Constructor.  Note that lockDays and wipeDays are ignored if the policy is not enabled
     *
     * @param enabled if the lock and wipe policy is in effect
     * @param lockDays maximum number of offline days before locking
     * @param wipeDays maximum number of offline days before wiping
     * @param lockCallback user-defined callback for lock action
     * @param wipeCallback user-defined callback for wipe action
     */
    public LockWipePolicy(boolean enabled, int lockDays, int wipeDays,
                          LockCallback lockCallback, WipeCallback wipeCallback)  {
        this.enabled = enabled;
        this.lockDays = lockDays;
        this.wipeDays = wipeDays;
        this.lockCallback = lockCallback;
        this.wipeCallback = wipeCallback;
    }

    /**
     * Builder method to define locking callback.
     *
     * @param lockCallback the lock callback
     * @return the lock and wipe policy
     */
    public LockWipePolicy setLockCallback(LockCallback lockCallback) {
        this.lockCallback = lockCallback;
        return this;
    }

    /**
     * Builder method to define wiping callback.
     *
     * @param wipeCallback the wipe callback
     * @return the lock and wipe policy
     */
    public LockWipePolicy setWipeCallback(WipeCallback wipeCallback) {
        this.wipeCallback = wipeCallback;
        return this;
    }

    /**
     * Gets the lock and wipe policy enabled state.
     *
     * @return the policy enabled state
     */
    public boolean getEnabled() {
        return enabled;
    }

    /**
     * Gets the number of days for locking.
     *
     * @return the number of days
     */
    public int getLockDays() {
        return lockDays;
    }

    /**
     * Gets the number of days for wiping.
     *
     * @return the number of days
     */
    public int getWipeDays() {
        return wipeDays;
    }

    /**
     * Applies this lock and wipe policy.  The supplied parameter specifies the last successful use of this policy.
     * Applying this policy will invoke the configured policy callback if the policy is enabled and the policy is exceeded.
     *
     * @param lastSuccess the last successful application of this policy, or the current date
     * @return true if policy was applied, false otherwise
     */
    public boolean apply(Date lastSuccess) {
        // One instant serves both checks, so they compare against the same moment.
        Date nextLockOrWipe = new Date();
        // Wipe is checked first, so when both limits are passed only the wipe callback runs. With
        // lockDays 7 and wipeDays 30, a last success 10 days back locks and one 40 days back
        // wipes. A day count of zero or less disables that action. lastSuccess is read only when a
        // check runs; if it is null then, Calendar.setTime throws.
        if (enabled && (wipeDays > 0) && intervalExceeded(lastSuccess, nextLockOrWipe, wipeDays)) {
            if (wipeCallback != null) {
                wipeCallback.handleWipe();
            }
            // True means a limit was passed, even when no callback is set.
            return true;
        } else if (enabled && (lockDays > 0) && intervalExceeded(lastSuccess, nextLockOrWipe, lockDays)) {
            if (lockCallback != null) {
                lockCallback.handleLock();
            }
            return true;
        }
        return false;
    }

    /**
     * Checks whether the end date lies at least the given number of days after the start date.
     *
     * @param start      the start date of interval
     * @param end        the end date of interval
     * @param maxDiff    the maximum difference between the two dates, in days
     * @return if the interval exceeds the maximum difference
     */
    private boolean intervalExceeded(Date start, Date end, int maxDiff) {
        // Adds calendar days in the default time zone, so a day spanning a daylight-saving change
        // lasts 23 or 25 hours. add carries over year ends.
        Calendar c = new GregorianCalendar();
        c.setTime(start);
        c.add(Calendar.DAY_OF_YEAR, maxDiff);
        // The bound is inclusive. Starting at 10:00 with maxDiff 7, the interval counts as
        // exceeded from 10:00 seven days later.
        return (end.getTime() >= c.getTimeInMillis());
    }

}
