/*
 * Plain mutable holder for one conversation, with a getter and a setter for each field and no
 * checks on the values set. Callers fill it through the setters or the five-argument constructor,
 * then read it back field by field. Only draft normalises its input, and canShowQueue is the one
 * derived answer, computed from the queue position. Times are held as plain longs, except
 * queueEndTime, which is an int.
 */
package com.zoho.livechat.android.models;

/** A conversation, as stored in the conversations table (one column per field, keyed by CHATID). */
public class SalesIQChat {

    /**
     * The first three fields are the identifiers that the five-argument constructor sets, together
     * with time and status.
     */
    private String chid;
    private String convID;
    private String visitorid;
    private long chatEndTime;
    private String rchatid;
    private String visitid;
    private String question;
    private String deptid;
    private String departmentName;
    private int status;
    /**
     * Starts as "" and setDraft turns null into "", so getDraft does not return null.
     */
    private String draft = "";
    /**
     * Set by the constructor; lastmsgtime and the timer fields start at 0 until a caller sets
     * them.
     */
    private long time;
    private long lastmsgtime;
    private boolean topSyncCompleted;
    private String attenderName;
    private String attenderEmail;
    private String attenderid;
    private String attenderImgkey;
    private boolean botAttender;
    private boolean triggeredChat;
    private long pkid;
    /**
     * A value of zero (the default) or below means the chat has no queue place, and canShowQueue
     * tests for a value above 0.
     */
    private int queuePosition;
    private long queueStartTime;
    private int queueEndTime;
    private long timerStartTime;
    private long timerEndTime;
    private long waitingTimerStartTime;

    /**
     * Leaves every field at its default (null, 0, false, and "" for draft) for callers that set
     * fields one by one.
     */
    public SalesIQChat() {
    }

    /** Status: 1 waiting, 2 open, 3 missed, 4 ended, 5 queued, 6 waiting for a department, 7 proactive. */
    public SalesIQChat(String convID, String chid, String visitorid, long time, int status) {
        // The arguments arrive as convID then chid, the reverse of the field order, and since both
        // are Strings the compiler cannot catch a swap at a call site.
        this.convID = convID;
        this.chid = chid;
        this.visitorid = visitorid;
        this.time = time;
        // Stored as given, so any int is kept, not only the codes 1 to 7 listed above.
        this.status = status;
    }

    public String getRchatid() {
        return rchatid;
    }

    public void setRchatid(String rchatid) {
        this.rchatid = rchatid;
    }

    public String getVisitid() {
        return visitid;
    }

    public void setVisitid(String visitid) {
        this.visitid = visitid;
    }

    public String getQuestion() {
        return question;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    public String getDeptid() {
        return deptid;
    }

    public void setDeptid(String deptid) {
        this.deptid = deptid;
    }

    public String getDepartmentName() {
        return departmentName;
    }

    public void setDepartmentName(String departmentName) {
        this.departmentName = departmentName;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getDraft() {
        return draft;
    }

    public void setDraft(String draft) {
        // For example, setDraft(null) followed by getDraft() gives "".
        this.draft = draft == null ? "" : draft;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public long getLastmsgtime() {
        return lastmsgtime;
    }

    public void setLastmsgtime(long lastmsgtime) {
        this.lastmsgtime = lastmsgtime;
    }

    public boolean getTopSyncCompleted() {
        return topSyncCompleted;
    }

    public void setTopSyncCompleted(boolean topSyncCompleted) {
        this.topSyncCompleted = topSyncCompleted;
    }

    public String getAttenderName() {
        return attenderName;
    }

    public void setAttenderName(String attenderName) {
        this.attenderName = attenderName;
    }

    public String getAttenderEmail() {
        return attenderEmail;
    }

    public void setAttenderEmail(String attenderEmail) {
        this.attenderEmail = attenderEmail;
    }

    public String getAttenderid() {
        return attenderid;
    }

    public void setAttenderid(String attenderid) {
        this.attenderid = attenderid;
    }

    public String getAttenderImgkey() {
        return attenderImgkey;
    }

    public void setAttenderImgkey(String attenderImgkey) {
        this.attenderImgkey = attenderImgkey;
    }

    public boolean isBotAttender() {
        return botAttender;
    }

    public void setBotAttender(boolean botAttender) {
        this.botAttender = botAttender;
    }

    public boolean isTriggeredChat() {
        return triggeredChat;
    }

    public void setTriggeredChat(boolean triggeredChat) {
        this.triggeredChat = triggeredChat;
    }

    /** The row id of the chat's stored row. */
    public long getPkid() {
        return pkid;
    }

    public void setPkid(long pkid) {
        this.pkid = pkid;
    }

    public int getQueuePosition() {
        return queuePosition;
    }

    public void setQueuePosition(int queuePosition) {
        this.queuePosition = queuePosition;
    }

    public long getQueueStartTime() {
        return queueStartTime;
    }

    public void setQueueStartTime(long queueStartTime) {
        this.queueStartTime = queueStartTime;
    }

    /** The expected wait per queue position. */
    public int getQueueEndTime() {
        return queueEndTime;
    }

    public void setQueueEndTime(int queueEndTime) {
        this.queueEndTime = queueEndTime;
    }

    public long getTimerStartTime() {
        return timerStartTime;
    }

    public void setTimerStartTime(long timerStartTime) {
        this.timerStartTime = timerStartTime;
    }

    public long getTimerEndTime() {
        return timerEndTime;
    }

    public void setTimerEndTime(long timerEndTime) {
        this.timerEndTime = timerEndTime;
    }

    public long getWaitingTimerStartTime() {
        return waitingTimerStartTime;
    }

    public void setWaitingTimerStartTime(long waitingTimerStartTime) {
        this.waitingTimerStartTime = waitingTimerStartTime;
    }

    /** Whether the chat has a place in the operators' queue to show. */
    public boolean canShowQueue() {
        // Positive positions show the queue: 1 gives true, while 0 (never set) or a negative value
        // gives false.
        return queuePosition > 0;
    }

    public boolean canShowQueueLayout() {
        // Gives the same answer as canShowQueue.
        return canShowQueue();
    }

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
