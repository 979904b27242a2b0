/*
 * Holds one gallery entry: its title, date, a main image address, a thumbnail address and a list
 * of image addresses.
 */
package com.zalmevo.tbs.model;

import java.util.ArrayList;

public class GalleryItem
{
    private String title;
    private String date;

    private String imageUrl;
    private String thumnailUrl;

    private ArrayList<String> imageUrlList;

    public String getDate()
    {
        return date;
    }

    public String getImageUrl()
    {
        return imageUrl;
    }

    public ArrayList<String> getImageUrlList()
    {
        return imageUrlList;
    }

    public String getThumnailUrl()
    {
        return thumnailUrl;
    }

    public String getTitle()
    {
        return title;
    }

    public void setDate(String date)
    {
        this.date = date;
    }

    public void setImageUrl(String imageUrl)
    {
        this.imageUrl = imageUrl;
    }

    /**
     * Stores the given list reference, and getImageUrlList returns that same list, so changes made
     * by either side after the call are seen by the other.
     */
    public void setImageUrlList(ArrayList<String> imageUrlList)
    {
        this.imageUrlList = imageUrlList;
    }

    public void setThumnailUrl(String thumnailUrl)
    {
        this.thumnailUrl = thumnailUrl;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }
}
