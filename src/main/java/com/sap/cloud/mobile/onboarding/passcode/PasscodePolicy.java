/*
 * Holds the rules for a new passcode, together with flags the screens read: skip, fingerprint and
 * retry limit. isValid is the only check. It puts each character into one class and collects the
 * distinct characters, then compares the result with the flags. Gson maps JSON keys to field names
 * by default, so renaming a field changes the stored key.
 */
package com.sap.cloud.mobile.onboarding.passcode;

/**
 * The rules a new passcode must follow, and what the passcode screens allow (skipping, fingerprint,
 * failed attempts). Stored as JSON (Gson) by the app.
 */
public class PasscodePolicy {

    private boolean allowsFingerprint;
    private boolean hasDigit;
    private boolean hasLower;
    private boolean hasSpecial;
    private boolean hasUpper;
    /**
     * When set, isValid ignores the four has* flags and accepts digits only.
     */
    private boolean isDigitsOnly;
    private int minLength;
    private int minUniqueChars;
    /**
     * Only stored and returned here; isValid does not use it.
     */
    private int retryLimit;
    private boolean skipEnabled;

    public boolean allowsFingerprint() {
        return allowsFingerprint;
    }

    public void setAllowsFingerprint(boolean allowsFingerprint) {
        this.allowsFingerprint = allowsFingerprint;
    }

    public void setHasDigit(boolean hasDigit) {
        this.hasDigit = hasDigit;
    }

    public void setHasLower(boolean hasLower) {
        this.hasLower = hasLower;
    }

    public void setHasSpecial(boolean hasSpecial) {
        this.hasSpecial = hasSpecial;
    }

    public void setHasUpper(boolean hasUpper) {
        this.hasUpper = hasUpper;
    }

    public boolean isDigitsOnly() {
        return isDigitsOnly;
    }

    public void setIsDigitsOnly(boolean isDigitsOnly) {
        this.isDigitsOnly = isDigitsOnly;
    }

    public void setMinLength(int minLength) {
        this.minLength = minLength;
    }

    public void setMinUniqueChars(int minUniqueChars) {
        this.minUniqueChars = minUniqueChars;
    }

    public int getRetryLimit() {
        return retryLimit;
    }

    public void setRetryLimit(int retryLimit) {
        this.retryLimit = retryLimit;
    }

    public boolean isSkipEnabled() {
        return skipEnabled;
    }

    public void setSkipEnabled(boolean skipEnabled) {
        this.skipEnabled = skipEnabled;
    }

    /**
     * Checks a new passcode against the policy.
     *
     * @return {@code true} if the passcode is not empty and meets every rule
     */
    public boolean isValid(char[] passcode) {
        // An empty passcode is refused even when minLength is 0 or negative.
        if (passcode.length == 0 || passcode.length < minLength) {
            return false;
        }
        boolean digit = false;
        boolean lower = false;
        boolean upper = false;
        boolean special = false;
        StringBuilder unique = new StringBuilder();
        // Each character falls into exactly one class, tested in the order digit, lower, upper,
        // then anything else as special; "aB3!" sets all four, and a space counts as special.
        for (char c : passcode) {
            if (Character.isDigit(c)) {
                digit = true;
            } else if (Character.isLowerCase(c)) {
                lower = true;
            } else if (Character.isUpperCase(c)) {
                upper = true;
            } else {
                special = true;
            }
            // Distinct characters are collected by a linear search, so "1121" yields "12", a count
            // of 2.
            if (unique.indexOf(String.valueOf(c)) < 0) {
                unique.append(c);
            }
        }
        if (isDigitsOnly) {
            // Any non-digit fails; "1122" with minUniqueChars 3 also fails, having only 2 distinct
            // characters.
            return !lower && !upper && !special && unique.length() >= minUniqueChars;
        }
        // Each class that is required must occur, and classes that are not required are still
        // allowed; with hasUpper set, "abc1" fails.
        return (digit || !hasDigit) && (lower || !hasLower) && (upper || !hasUpper)
                && (special || !hasSpecial) && unique.length() >= minUniqueChars;
    }

    @Override
    public String toString() {
        return "PasscodePolicy{allowsFingerprint=" + allowsFingerprint + ", hasDigit=" + hasDigit
                + ", hasLower=" + hasLower + ", hasSpecial=" + hasSpecial + ", hasUpper=" + hasUpper
                + ", isDigitsOnly=" + isDigitsOnly + ", minLength=" + minLength
                + ", minUniqueChars=" + minUniqueChars + ", retryLimit=" + retryLimit
                + ", skipEnabled=" + skipEnabled + "}";
    }
}
