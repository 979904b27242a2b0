/*
 * Represents one podcast episode. Five string fields are read from JSON under their SerializedName
 * names and default to empty strings, while the download state, download progress and selected
 * flag exist only locally. There are two comparisons: equals and hashCode use programId, title,
 * fileUrl, date, selected and downloadFileName, whereas compareRemoteLocal ignores fileUrl and
 * selected. Two episodes that differ only in URL or selection therefore still match under
 * compareRemoteLocal. clone gives a shallow field copy.
 */
package com.zalmevo.tbs.model;

import com.google.gson.annotations.SerializedName;
import com.zalmevo.tbs.util.AppUtils;

import java.util.Objects;

public class PodCastEpisode implements Cloneable {

    /**
     * 에피소드 파일 다운로드 상태
     */
    public enum PodCastState {
        ONLINE,  // 온라인에만 존재 / 다운로드 미실행
        DOWNLOADING,   // 다운로드 중
        DOWNLOADED  // 파일 다운로드 완료
    }


    /**
     * Returns false for null or for any non-episode, since instanceof fails for both.
     */
    public boolean compareRemoteLocal(Object other) {
        if (other instanceof PodCastEpisode) {
            PodCastEpisode otherEpisode = (PodCastEpisode) other;
            return AppUtils.equals(programId, otherEpisode.programId) &&
                    AppUtils.equals(title, otherEpisode.title) &&
                    AppUtils.equals(date, otherEpisode.date) &&
                    AppUtils.equals(downloadFileName, otherEpisode.downloadFileName);
        }
        return false;
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof PodCastEpisode) {
            PodCastEpisode otherEpisode = (PodCastEpisode) other;
            // selected takes part in both equals and hashCode, so toggling it on an episode held
            // in a hash-based set or map changes its hash. podCastState and downloadProgress are
            // left out and can change freely.
            return AppUtils.equals(programId, otherEpisode.programId) &&
                    AppUtils.equals(title, otherEpisode.title) &&
                    AppUtils.equals(fileUrl, otherEpisode.fileUrl) &&
                    AppUtils.equals(date, otherEpisode.date) &&
                    AppUtils.equals(selected, otherEpisode.selected) &&
                    AppUtils.equals(downloadFileName, otherEpisode.downloadFileName);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hash(programId, title, fileUrl, date, selected, downloadFileName);
    }

    @SerializedName("programId")
    private String programId = "";

    @SerializedName("title")
    private String title = "";

    @SerializedName("fileUrl")
    private String fileUrl = "";

    @SerializedName("date")
    private String date = "";

    @SerializedName("downloadFileName")
    private String downloadFileName = "";

    /**
     * Starts as ONLINE; nothing in this class moves it between states.
     */
    private PodCastState podCastState = PodCastState.ONLINE;

    /**
     * Stays 0 until set, and the class puts no bound on its range.
     */
    private int downloadProgress = 0;

    // 에피소드 선택
    private boolean selected = false;

    public String getDate() {
        return date;
    }

    public String getDownloadFileName() {
        return downloadFileName;
    }

    public int getDownloadProgress() {
        return downloadProgress;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public PodCastState getPodCastState() {
        return podCastState;
    }

    public String getProgramId() {
        return programId;
    }

    public String getTitle() {
        return title;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setDownloadFileName(String downloadFileName) {
        this.downloadFileName = downloadFileName;
    }

    public void setDownloadProgress(int downloadProgress) {
        this.downloadProgress = downloadProgress;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public void setPodCastState(PodCastState podCastState) {
        this.podCastState = podCastState;
    }

    public void setProgramId(String programId) {
        this.programId = programId;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public PodCastEpisode clone() {
        try {
            // Makes a field-by-field copy. Every field is a String, enum or primitive, so
            // reassigning a field on the copy leaves the original untouched.
            return (PodCastEpisode) super.clone();
        } catch (CloneNotSupportedException e) {
            return this;
        }
    }

}
