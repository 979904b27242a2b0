/*
 * Plain holder for a program's table id, program id, title and channel, read and written through
 * accessors.
 */
package com.zalmevo.tbs.model;

public class ProgramSummary {

    private String programTableId;

    private String programId;

    private String title;

    private String channel;

    public String getChannel() {
        return channel;
    }

    public String getProgramId() {
        return programId;
    }

    public String getProgramTableId() {
        return programTableId;
    }

    public String getTitle() {
        return title;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public void setProgramId(String programId) {
        this.programId = programId;
    }

    public void setProgramTableId(String programTableId) {
        this.programTableId = programTableId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String toString() {
        // Returns only the title, so anything that renders items through toString shows the title,
        // or null when none was set.
        return title;
    }
}
