/*
 * Immutable value for one traffic accident, with a list label built from its times and its
 * description.
 */
package com.zalmevo.tbs.permission;

/**
 * One traffic-accident row of the open-data reply (acc_id, occr_date, occr_time, exp_clr_date,
 * exp_clr_time, acc_info), as RemoteRepository builds it. toString() is the row text of the list.
 */
public class TrafficAccident {
    public final String accId;
    public final String occurDate;
    public final String occurTime;
    /**
     * The expected clearing date and time may be absent (null).
     */
    public final String expClearDate;
    public final String expClearTime;
    public final String accInfo;

    public TrafficAccident(String accId, String occurDate, String occurTime, String expClearDate, String expClearTime, String accInfo) {
        this.accId = accId;
        this.occurDate = occurDate;
        this.occurTime = occurTime;
        this.expClearDate = expClearDate;
        this.expClearTime = expClearTime;
        this.accInfo = accInfo;
    }

    @Override
    public String toString() {
        // With both clearing fields present the label reads "[occurDate occurTime ~ expClearDate
        // expClearTime] accInfo". If either is missing, the range part is left out.
        String time = "[" + occurDate + " " + occurTime;
        // Both clearing values are required: a clearing date without a time shows no end at all.
        if (expClearDate != null && expClearTime != null) {
            time += " ~ " + expClearDate + " " + expClearTime;
        }
        return time + "] " + accInfo;
    }
}
