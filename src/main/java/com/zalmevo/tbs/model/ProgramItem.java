/*
 * Holds one program's id, title and channel; toString returns only the title.
 */
package com.zalmevo.tbs.model;

public class ProgramItem
{
    /**
     * The fields start as empty strings, so the getters return "" rather than null until a setter
     * stores another value, which may itself be null.
     */
    private String programId = "";
    private String programTitle = "";
    private String programChannel = "";

    public String getProgramChannel()
    {
        return programChannel;
    }

    public String getProgramId()
    {
        return programId;
    }

    public String getProgramTitle()
    {
        return programTitle;
    }

    public void setProgramChannel(String programChannel)
    {
        this.programChannel = programChannel;
    }

    public void setProgramId(String programId)
    {
        this.programId = programId;
    }

    public void setProgramTitle(String programTitle)
    {
        this.programTitle = programTitle;
    }

    @Override
    public String toString()
    {
        return programTitle;
    }
}
