/*
 * Plain Serializable holder for one news article's title, body, image address, date and writer
 * details.
 */
package com.zalmevo.tbs.model;

import java.io.Serializable;

public class NewsItem implements Serializable
{


    /**
     * The fields have package access, so other classes in this package can read or write them
     * directly without going through the setters.
     */
    String title;
    String content;
    String imageUrl;
    String date;
    String writer;
    String writerEmail;

    /**
     * Every getter returns its field as stored, so a field that was never set comes back null.
     */
    public String getContent()
    {
        return content;
    }


    public String getDate()
    {
        return date;
    }

    public String getImageUrl()
    {
        return imageUrl;
    }

    public String getTitle()
    {
        return title;
    }

    public String getWriter()
    {
        return writer;
    }

    public String getWriterEmail()
    {
        return writerEmail;
    }

    public void setContent(String content)
    {
        this.content = content;
    }

    public void setDate(String date)
    {
        this.date = date;
    }

    public void setImageUrl(String imageUrl)
    {
        this.imageUrl = imageUrl;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public void setWriter(String writer)
    {
        this.writer = writer;
    }

    public void setWriterEmail(String writerEmail)
    {
        this.writerEmail = writerEmail;
    }
}
