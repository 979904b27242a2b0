/*
 * Holds a replayable program's mode, id, title, content, replay URL and a selected flag. Identity
 * is defined by mode, programId, title and replayUrl.
 */
package com.zalmevo.tbs.model;

import com.zalmevo.tbs.util.AppUtils;

import java.util.Objects;

public class ReplayProgram {

    private String mode;

    private String programId;

    private String title;

    private String content;

    private boolean selected;

    private String replayUrl;

    @Override
    public boolean equals(Object other) {
        if (other instanceof ReplayProgram) {
            ReplayProgram otherProgram = (ReplayProgram) other;
            // content and selected are not compared, so two entries that differ only in
            // description or selection are equal.
            return AppUtils.equals(mode, otherProgram.mode) && AppUtils.equals(programId, otherProgram.programId) &&
                    AppUtils.equals(title, otherProgram.title) && AppUtils.equals(replayUrl, otherProgram.replayUrl);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, so equal objects get equal hashes.
        // Changing selected or content leaves the hash unchanged, which keeps entries stable
        // inside hash-based collections.
        return Objects.hash(mode, programId, title, replayUrl);
    }

    public String getContent() {
        return content;
    }

    public String getMode() {
        return mode;
    }

    public String getProgramId() {
        return programId;
    }

    public String getReplayUrl() {
        return replayUrl;
    }

    public String getTitle() {
        return title;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public void setProgramId(String programId) {
        this.programId = programId;
    }

    public void setReplayUrl(String replayUrl) {
        this.replayUrl = replayUrl;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setTitle(String title) {
        this.title = title;
    }

}
