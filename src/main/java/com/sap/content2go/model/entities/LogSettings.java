/*
 * Holds one logging configuration: an on or off switch, a level, an expiration and file size and
 * count limits. It also gives defaults and static helpers that clamp sizes and counts into allowed
 * ranges. The constructor stores its arguments as given, so callers must pass values through the
 * bounded helpers themselves if they need the limits applied.
 */
package com.sap.content2go.model.entities;

public class LogSettings {

    public final static int DEFAULT_EXPIRATION = 60;
    private static final int MIN_FILE_SIZE = 1;
    public final static int DEFAULT_FILE_SIZE = 1;
    private static final int MIN_FILE_COUNT = 2;
    private static final int MAX_FILE_COUNT = 99;
    public final static int DEFAULT_FILE_COUNT = 2;

    /**
     * Starts at 0 and changes only through setId.
     */
    private int id = 0;
    private boolean enabled;
    private String level;
    private int expiration;
    private int fileSize;
    private int fileCount;

    public LogSettings(boolean enabled, String level, int expiration, int fileSize, int fileCount) {
        this.enabled = enabled;
        this.level = level;
        this.expiration = expiration;
        this.fileSize = fileSize;
        this.fileCount = fileCount;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getLevel() {
        return level;
    }

    public int getExpiration() {
        return expiration;
    }

    public int getFileSize() {
        return fileSize;
    }

    public int getFileCount() {
        return fileCount;
    }

    public static int boundedFileCount(int count){
       // Clamps the count to the range 2..99; for example 1 gives 2, 150 gives 99 and 10 stays 10.
       return Math.min(MAX_FILE_COUNT, Math.max(MIN_FILE_COUNT, count));
    }

    public static int boundedFileSize(int size){
        // Only a lower bound applies: 0 or a negative value gives 1, and anything larger passes
        // through unchanged.
        return Math.max(MIN_FILE_SIZE, size);
    }
}
