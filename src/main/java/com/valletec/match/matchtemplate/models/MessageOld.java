package com.valletec.match.matchtemplate.models;

import java.util.Date;

/**
 * Mock message. The type is "sender" or "recipient", as seen by the signed-in user.
 */
public class MessageOld {
    private int id;
    private int threadId;
    private UserMock sender;
    private String subject;
    private StringBuffer body;
    private Date sentAt;
    private String type;

    public MessageOld(int id, int threadId, UserMock sender, String subject, StringBuffer body, Date sentAt) {
        this.id = id;
        this.threadId = threadId;
        this.sender = sender;
        this.subject = subject;
        this.body = body;
        this.sentAt = sentAt;
    }

    public void setType(String type) {
        this.type = type;
    }
}
