package com.cydefen.messaging;

/** The new state of one message, as /v1/messages/update takes and returns it. */
public class HttpMessageUpdate {

    /**
     * The same id as HttpMessage.messageId; the field names are the JSON keys.
     */
    private String messageId;
    private String state;

    public String getMessageId() { return messageId; }
    public void setMessageId(String messageId) { this.messageId = messageId; }
    public String getState() { return state; }
    public void setState(String state) { this.state = state; }
}
