/*
 * Plain holder for one song's title, singer and playable address; every getter returns null until
 * its setter has run.
 */
package com.zalmevo.tbs.model;

public class SongItem
{


    private String title;
    private String singer;
    private String songUrl;


    public String getSinger()
    {
        return singer;
    }

    public String getSongUrl()
    {
        return songUrl;
    }

    public String getTitle()
    {
        return title;
    }

    public void setSinger(String singer)
    {
        this.singer = singer;
    }

    public void setSongUrl(String songUrl)
    {
        this.songUrl = songUrl;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }
}
