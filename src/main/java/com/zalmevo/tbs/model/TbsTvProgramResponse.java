/*
 * Mirrors a TV program listing response so Gson can map it into objects. The top-level key
 * ListTBSTVProgramInfo holds a ProgramListData, which carries a total count, a RESULT status with
 * code and message, and a row array of ProgramRow entries. Gson binds JSON keys to fields through
 * their SerializedName values, or the field name where none is given, and not through the getters.
 * The upper-case getter and setter names can therefore be renamed without affecting parsing, but
 * the annotation strings cannot. Callers reach the rows through getListTBSTVProgramInfo followed
 * by getRow.
 */
package com.zalmevo.tbs.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class TbsTvProgramResponse {

    /**
     * Declared static so Gson can construct it without an enclosing TbsTvProgramResponse instance.
     */
    public static class ProgramListData {

        public static class ResultStatus {

            /**
             * The status code and message come from the CODE and MESSAGE keys inside RESULT. Both
             * are kept as strings and are not interpreted here.
             */
            @SerializedName("CODE")
            private String code;

            @SerializedName("MESSAGE")
            private String message;

            public String getCODE() {
                return code;
            }

            public String getMESSAGE() {
                return message;
            }

            public void setCODE(String code) {
                this.code = code;
            }

            public void setMESSAGE(String message) {
                this.message = message;
            }

        }

        /**
         * This is a primitive int, so it reads as 0 when the key is absent. It is taken from the
         * response as given and is not checked against the length of row.
         */
        @SerializedName("list_total_count")
        private int listTotalCount;

        /**
         * Null when the response has no RESULT object, so callers must check it before calling
         * getCODE.
         */
        @SerializedName("RESULT")
        private ResultStatus result;

        /**
         * Has no SerializedName, so Gson matches the lower-case key row exactly, and renaming this
         * field would stop the rows from being read. It is null, not an empty list, when the key
         * is missing.
         */
        private List<ProgramRow> row;

        public int getList_total_count() {
            return listTotalCount;
        }

        public ResultStatus getRESULT() {
            return result;
        }

        public List<ProgramRow> getRow() {
            return row;
        }

        public void setList_total_count(int list_total_count) {
            this.listTotalCount = list_total_count;
        }

        public void setRESULT(ResultStatus result) {
            this.result = result;
        }

        public void setRow(List<ProgramRow> row) {
            this.row = row;
        }

        /**
         * One schedule entry. Each field maps a single upper-case key, and only SCHEDULE_SEQ and
         * RUNTIME are numeric.
         */
        public static class ProgramRow {

            /**
             * Primitive, so a missing SCHEDULE_SEQ reads as 0 rather than null.
             */
            @SerializedName("SCHEDULE_SEQ")
            private int scheduleSeq;

            @SerializedName("CHANNEL_CODE")
            private String channelCode;

            @SerializedName("CHANNEL_NAME")
            private String channelName;

            @SerializedName("PROGRAM_ID")
            private String programId;

            @SerializedName("PROGRAM_NAME")
            private String programName;

            @SerializedName("PROGRAM_TYPE")
            private String programType;

            @SerializedName("PROGRAM_MC")
            private String programMc;

            @SerializedName("PROGRAM_URL")
            private String programUrl;

            @SerializedName("EPISODE_SUBJECT")
            private String episodeSubject;

            @SerializedName("DISPLAY_NAME")
            private String displayName;

            /**
             * Date and time values are kept as the raw strings received; nothing here parses or
             * validates them.
             */
            @SerializedName("ON_DATE")
            private String onDate;

            @SerializedName("ON_TIME")
            private String onTime;

            @SerializedName("VIEW_TIME")
            private String viewTime;

            /**
             * As with SCHEDULE_SEQ, a missing RUNTIME reads as 0.
             */
            @SerializedName("RUNTIME")
            private int runtime;

            @SerializedName("AUDIO_TYPE")
            private String audioType;

            @SerializedName("PROGRAM_DESCRIPTION")
            private String programDescription;

            public String getAUDIO_TYPE() {
                return audioType;
            }

            public String getCHANNEL_CODE() {
                return channelCode;
            }

            public String getCHANNEL_NAME() {
                return channelName;
            }

            public String getDISPLAY_NAME() {
                return displayName;
            }

            public String getEPISODE_SUBJECT() {
                return episodeSubject;
            }

            public String getON_DATE() {
                return onDate;
            }

            public String getON_TIME() {
                return onTime;
            }

            public String getPROGRAM_DESCRIPTION() {
                return programDescription;
            }

            public String getPROGRAM_ID() {
                return programId;
            }

            public String getPROGRAM_MC() {
                return programMc;
            }

            public String getPROGRAM_NAME() {
                return programName;
            }

            public String getPROGRAM_TYPE() {
                return programType;
            }

            public String getPROGRAM_URL() {
                return programUrl;
            }

            public int getRUNTIME() {
                return runtime;
            }

            public int getSCHEDULE_SEQ() {
                return scheduleSeq;
            }

            public String getVIEW_TIME() {
                return viewTime;
            }

            public void setAUDIO_TYPE(String AUDIO_TYPE) {
                this.audioType = AUDIO_TYPE;
            }

            public void setCHANNEL_CODE(String CHANNEL_CODE) {
                this.channelCode = CHANNEL_CODE;
            }

            public void setCHANNEL_NAME(String CHANNEL_NAME) {
                this.channelName = CHANNEL_NAME;
            }

            public void setDISPLAY_NAME(String DISPLAY_NAME) {
                this.displayName = DISPLAY_NAME;
            }

            public void setEPISODE_SUBJECT(String EPISODE_SUBJECT) {
                this.episodeSubject = EPISODE_SUBJECT;
            }

            public void setON_DATE(String ON_DATE) {
                this.onDate = ON_DATE;
            }

            public void setON_TIME(String ON_TIME) {
                this.onTime = ON_TIME;
            }

            public void setPROGRAM_DESCRIPTION(String PROGRAM_DESCRIPTION) {
                this.programDescription = PROGRAM_DESCRIPTION;
            }

            public void setPROGRAM_ID(String PROGRAM_ID) {
                this.programId = PROGRAM_ID;
            }

            public void setPROGRAM_MC(String PROGRAM_MC) {
                this.programMc = PROGRAM_MC;
            }

            public void setPROGRAM_NAME(String PROGRAM_NAME) {
                this.programName = PROGRAM_NAME;
            }

            public void setPROGRAM_TYPE(String PROGRAM_TYPE) {
                this.programType = PROGRAM_TYPE;
            }

            public void setPROGRAM_URL(String PROGRAM_URL) {
                this.programUrl = PROGRAM_URL;
            }

            public void setRUNTIME(int RUNTIME) {
                this.runtime = RUNTIME;
            }

            public void setSCHEDULE_SEQ(int SCHEDULE_SEQ) {
                this.scheduleSeq = SCHEDULE_SEQ;
            }

            public void setVIEW_TIME(String VIEW_TIME) {
                this.viewTime = VIEW_TIME;
            }

        }

    }

    /**
     * Null when the top-level ListTBSTVProgramInfo key is absent, so getListTBSTVProgramInfo can
     * return null and callers must check it before reading rows.
     */
    @SerializedName("ListTBSTVProgramInfo")
    private ProgramListData programInfo;

    public ProgramListData getListTBSTVProgramInfo() {
        return programInfo;
    }

    public void setListTBSTVProgramInfo(ProgramListData listTBSTVProgramInfo) {
        this.programInfo = listTBSTVProgramInfo;
    }

}
