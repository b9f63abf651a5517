package com.zoho.livechat.android.models;

/** A conversation, as stored in the conversations table (one column per field, keyed by CHATID). */
public class SalesIQChat {

    private String chid;
    private String convID;
    private String visitorid;
    private long chatEndTime;

    public String getChid() {
        return chid;
    }

    public void setChid(String chid) {
        this.chid = chid;
    }

    public String getConvID() {
        return convID;
    }

    public void setConvID(String convID) {
        this.convID = convID;
    }

    public String getVisitorid() {
        return visitorid;
    }

    public void setVisitorid(String visitorid) {
        this.visitorid = visitorid;
    }

    public long getChatEndTime() {
        return chatEndTime;
    }

    public void setChatEndTime(long chatEndTime) {
        this.chatEndTime = chatEndTime;
    }
}
