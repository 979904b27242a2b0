/*
 * Gson binding for a program-schedule JSON reply: a top-level object whose single key wraps a
 * total count, a result status with a code and a message, and an array of schedule rows. Each
 * @SerializedName ties a camel-case field to the upper-case or underscored JSON key, so the
 * getters and setters, which mirror the JSON spelling, play no part in parsing. A key missing from
 * the reply leaves its field at the Java default: null for strings, lists and nested objects, and
 * zero for numbers.
 */
package com.zalmevo.tbs.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ProgramResponse
{
    @SerializedName("ListTBSFMProgramInfo")
    private ProgramList listTBSFMProgramInfo;

    public ProgramList getListTBSFMProgramInfo()
    {
        return listTBSFMProgramInfo;
    }

    public void setListTBSFMProgramInfo(ProgramList listTBSFMProgramInfo)
    {
        this.listTBSFMProgramInfo = listTBSFMProgramInfo;
    }


    /**
     * Declared static, so Gson can create it on its own without an enclosing ProgramResponse.
     */
    public static class ProgramList
    {
        /**
         * This is the total the reply reports; it is kept apart from the size of the rows list,
         * and nothing here checks that the two agree.
         */
        @SerializedName("list_total_count")
        private int listTotalCount;

        /**
         * Status block for the request; its CODE and MESSAGE strings are kept as sent and are not
         * interpreted in this class.
         */
        @SerializedName("RESULT")
        private ResultStatus result;

        /**
         * Schedule entries in the order the JSON array lists them; the field is null, not empty,
         * when the key is missing.
         */
        @SerializedName("row")
        private List<ProgramRow> rows;

        public int getList_total_count()
        {
            return listTotalCount;
        }

        public ResultStatus getRESULT()
        {
            return result;
        }

        public List<ProgramRow> getRow()
        {
            return rows;
        }

        public void setList_total_count(int listTotalCount)
        {
            this.listTotalCount = listTotalCount;
        }

        public void setRESULT(ResultStatus result)
        {
            this.result = result;
        }

        public void setRow(List<ProgramRow> rows)
        {
            this.rows = rows;
        }

        /**
         * Holds the CODE and MESSAGE pair; both stay null if the status block omits them.
         */
        public static class ResultStatus
        {
            @SerializedName("CODE")
            private String code;

            @SerializedName("MESSAGE")
            private String message;

            public String getCODE()
            {
                return code;
            }

            public String getMESSAGE()
            {
                return message;
            }

            public void setCODE(String rtn_val)
            {
                this.code = rtn_val;
            }

            public void setMESSAGE(String rtn_msg)
            {
                this.message = rtn_msg;
            }
        }

        /**
         * One scheduled airing: text fields for channel, program, episode and timing, plus two
         * numeric fields.
         */
        public static class ProgramRow
        {
            /**
             * Audio and channel values are stored exactly as sent; this class maps no code to a
             * meaning.
             */
            @SerializedName("AUDIO_TYPE")
            private String audioType;
            @SerializedName("CHANNEL_CODE")
            private String channelCode;
            @SerializedName("CHANNEL_NAME")
            private String channelName;
            @SerializedName("DISPLAY_NAME")
            private String displayName;
            @SerializedName("EPISODE_SUBJECT")
            private String episodeSubject;
            /**
             * The airing date and time are kept as raw strings exactly as sent; no parsing or
             * validation happens here.
             */
            @SerializedName("ON_DATE")
            private String onDate;
            @SerializedName("ON_TIME")
            private String onTime;
            @SerializedName("PROGRAM_DESCRIPTION")
            private String programDescription;
            @SerializedName("PROGRAM_ID")
            private String programId;
            @SerializedName("PROGRAM_MC")
            private String programMc;
            @SerializedName("PROGRAM_NAME")
            private String programName;
            @SerializedName("PROGRAM_TYPE")
            private String programType;
            @SerializedName("PROGRAM_URL")
            private String programUrl;

            /**
             * Another time value kept as text, separate from the date and time fields above.
             */
            @SerializedName("VIEW_TIME")
            private String viewTime;
            /**
             * RUNTIME and SCHEDULE_SEQ are doubles, so Gson accepts integer or fractional JSON
             * numbers for them. When a key is missing the value is 0.0, which cannot be told apart
             * from a real zero.
             */
            @SerializedName("RUNTIME")
            private double runtime;
            @SerializedName("SCHEDULE_SEQ")
            private double scheduleSeq;

            public String getAUDIO_TYPE()
            {
                return audioType;
            }

            public String getCHANNEL_CODE()
            {
                return channelCode;
            }

            public String getCHANNEL_NAME()
            {
                return channelName;
            }

            public String getDISPLAY_NAME()
            {
                return displayName;
            }

            public String getEPISODE_SUBJECT()
            {
                return episodeSubject;
            }

            public String getON_DATE()
            {
                return onDate;
            }

            public String getON_TIME()
            {
                return onTime;
            }

            public String getPROGRAM_DESCRIPTION()
            {
                return programDescription;
            }

            public String getPROGRAM_ID()
            {
                return programId;
            }

            public String getPROGRAM_MC()
            {
                return programMc;
            }

            public String getPROGRAM_NAME()
            {
                return programName;
            }

            public String getPROGRAM_TYPE()
            {
                return programType;
            }

            public String getPROGRAM_URL()
            {
                return programUrl;
            }

            public double getRUNTIME()
            {
                return runtime;
            }

            public double getSCHEDULE_SEQ()
            {
                return scheduleSeq;
            }

            public String getVIEW_TIME()
            {
                return viewTime;
            }

            public void setAUDIO_TYPE(String audioType)
            {
                this.audioType = audioType;
            }

            public void setCHANNEL_CODE(String channelCode)
            {
                this.channelCode = channelCode;
            }

            public void setCHANNEL_NAME(String channelName)
            {
                this.channelName = channelName;
            }

            public void setDISPLAY_NAME(String displayName)
            {
                this.displayName = displayName;
            }

            public void setEPISODE_SUBJECT(String episodeSubject)
            {
                this.episodeSubject = episodeSubject;
            }

            public void setON_DATE(String onDate)
            {
                this.onDate = onDate;
            }

            public void setON_TIME(String onTime)
            {
                this.onTime = onTime;
            }

            public void setPROGRAM_DESCRIPTION(String programDescription)
            {
                this.programDescription = programDescription;
            }

            public void setPROGRAM_ID(String programId)
            {
                this.programId = programId;
            }

            public void setPROGRAM_MC(String programMc)
            {
                this.programMc = programMc;
            }

            public void setPROGRAM_NAME(String programName)
            {
                this.programName = programName;
            }

            public void setPROGRAM_TYPE(String programType)
            {
                this.programType = programType;
            }

            public void setPROGRAM_URL(String programUrl)
            {
                this.programUrl = programUrl;
            }

            public void setRUNTIME(double runtime)
            {
                this.runtime = runtime;
            }

            public void setSCHEDULE_SEQ(double scheduleSeq)
            {
                this.scheduleSeq = scheduleSeq;
            }

            public void setVIEW_TIME(String viewTime)
            {
                this.viewTime = viewTime;
            }
        }
    }
}
