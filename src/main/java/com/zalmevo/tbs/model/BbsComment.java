/*
 * Holds one bulletin-board comment and sorts comments by their date strings, newest first. The
 * getters for user, userId, date and message turn a null field into an empty string, while no and
 * channel are returned as stored. Equality and hashing use only user, message and date. Two
 * comments that differ only in no, userId or channel therefore count as equal and hash alike.
 */
package com.zalmevo.tbs.model;

import android.util.Log;

import com.zalmevo.tbs.util.AppUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Objects;

public class BbsComment implements Comparable<BbsComment>
{
    private String no;
    private String user;
    private String userId;
    private String channel;
    private String date;
    private String contentMessage;

    public String getChannel()
    {
        return channel;
    }

    public String getContentMessage()
    {
        return contentMessage == null ? "" : contentMessage;
    }

    public String getDate()
    {
        return date == null ? "" : date;
    }

    public String getNo()
    {
        return no;
    }

    public String getUser()
    {
        return user == null ? "" : user;
    }

    public String getUserId()
    {
        return userId == null ? "" : userId;
    }

    /**
     * True only when the message has at least one non-whitespace character; a null or blank
     * message gives false.
     */
    public boolean isNotEmptyMessage()
    {
        return contentMessage != null && !contentMessage.trim().isEmpty();
    }

    public void setChannel(String channel)
    {
        this.channel = channel;
    }

    /**
     * Returns this so the call can be chained.
     */
    public BbsComment setContentMessage(String contentMessage)
    {
        this.contentMessage = contentMessage;

        return this;
    }

    public void setDate(String date)
    {
        this.date = date;
    }

    public void setNo(String no)
    {
        this.no = no;
    }

    public void setUser(String user)
    {
        this.user = user;
    }

    public void setUserId(String userId)
    {
        this.userId = userId;
    }

    /**
     * Sorts in descending order because the other comment's date is compared against this one's.
     * The pattern is chosen from this comment's date alone: a 14-character date is read as compact
     * digits and any other length as the dashed form. If either date then fails to parse,
     * including an empty one, the failure is logged and the pair is treated as equal.
     */
    @Override
    public int compareTo(BbsComment aBbsComment)
    {
        SimpleDateFormat simpleDateFormat = getDate() != null && getDate().length() == 14 ? new SimpleDateFormat("yyyyMMddHHmmss") : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        try
        {
            return simpleDateFormat.parse(aBbsComment.getDate()).compareTo(simpleDateFormat.parse(getDate()));
        }
        catch (ParseException e)
        {
            Log.e("bbs", "compareTo() Exception Occur");

            return 0;
        }
    }


    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof BbsComment)) return false;

        BbsComment other = (BbsComment) o;
        return AppUtils.equals(user, other.user) &&
                AppUtils.equals(contentMessage, other.contentMessage) &&
                AppUtils.equals(date, other.date);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(user, contentMessage, date);
    }
}
