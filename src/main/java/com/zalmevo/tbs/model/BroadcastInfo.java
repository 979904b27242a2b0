/*
 * Carries one broadcast's settings and display text as plain strings, with several on/off options
 * kept as Y/N-style flag strings. Only the board and play-list flags have boolean helpers; the
 * notice and photo flags are exposed only as raw strings. Because the class is Serializable, the
 * whole object can be passed or stored in serialized form.
 */
package com.zalmevo.tbs.model;

import java.io.Serializable;

public class BroadcastInfo implements Serializable
{
    /**
     * These are raw flag strings; the helper methods below treat only a case-insensitive "Y" as
     * on.
     */
    private String bbsUseYn;
    private String playListYn;
    private String photoUseYn;
    private String broadcastId;
    private String date;
    /**
     * Start and end times are kept as given strings; nothing here parses them or checks them
     * against each other.
     */
    private String endTime;
    private String imageUrl;
    private String shareText;
    private String noticeYn;
    private String noticeText;
    private String noticeEfmText;
    private String startTime;
    private String title;

    public String getBbsUseYn()
    {
        return bbsUseYn;
    }

    public String getBroadcastId()
    {
        return broadcastId;
    }

    public String getDate()
    {
        return date;
    }

    public String getEndTime()
    {
        return endTime;
    }

    public String getImageUrl()
    {
        return imageUrl;
    }

    public String getNoticeEfmText()
    {
        return noticeEfmText;
    }

    public String getNoticeText()
    {
        return noticeText;
    }

    public String getNoticeYn()
    {
        return noticeYn;
    }

    public String getPhotoUseYn()
    {
        return photoUseYn;
    }

    public String getPlayListYn()
    {
        return playListYn;
    }

    public String getShareText()
    {
        return shareText;
    }

    public String getStartTime()
    {
        return startTime;
    }

    public String getTitle()
    {
        return title;
    }

    /**
     * Calling equalsIgnoreCase on the literal keeps a null flag from throwing: null, "N" or any
     * other value gives false, while "y" or "Y" gives true.
     */
    public boolean isBbsEnable()
    {
        return "Y".equalsIgnoreCase(bbsUseYn);
    }

    /**
     * Applies the same rule as isBbsEnable to the play-list flag.
     */
    public boolean isPlayListAvailable()
    {
        return "Y".equalsIgnoreCase(playListYn);
    }

    public void setBbsUseYn(String bbsUseYn)
    {
        this.bbsUseYn = bbsUseYn;
    }

    public void setBroadcastId(String broadcastId)
    {
        this.broadcastId = broadcastId;
    }

    public void setDate(String date)
    {
        this.date = date;
    }

    public void setEndTime(String endTime)
    {
        this.endTime = endTime;
    }

    public void setImageUrl(String imageUrl)
    {
        this.imageUrl = imageUrl;
    }

    public void setNoticeEfmText(String noticeEfmText)
    {
        this.noticeEfmText = noticeEfmText;
    }

    public void setNoticeText(String noticeText)
    {
        this.noticeText = noticeText;
    }

    public void setNoticeYn(String noticeYn)
    {
        this.noticeYn = noticeYn;
    }

    public void setPhotoUseYn(String photoUseYn)
    {
        this.photoUseYn = photoUseYn;
    }

    public void setPlayListYn(String playListYn)
    {
        this.playListYn = playListYn;
    }

    public void setShareText(String shareText)
    {
        this.shareText = shareText;
    }

    public void setStartTime(String startTime)
    {
        this.startTime = startTime;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    /**
     * Returns the constant 1 on every call and reads no field.
     */
    public static long getSerialversionuid()
    {
        return 1L;
    }
}
