/*
 * Plain holder for one tracked event. BaseReporter fills it and copies its values into a map under
 * the same names, with timestamp in epoch milliseconds.
 */
package com.dorrarex.SDK.d.log;

import java.util.Map;

public class LogEntry {

    private int type;

    private long timestamp;

    private long duration;

    /**
     * The setter stores the caller's map reference as given.
     */
    private Map info;

    private int subType;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public Map getInfo() {
        return info;
    }

    public void setInfo(Map info) {
        this.info = info;
    }

    public int getSubType() {
        return subType;
    }

    public void setSubType(int subType) {
        this.subType = subType;
    }
}
