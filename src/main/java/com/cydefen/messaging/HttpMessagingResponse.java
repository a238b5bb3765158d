/*
 * Holds the parsed reply of the send and get calls: the messages returned, any fields the server
 * refused, and the recipient as the server knows it; toString lists all three for logging.
 */
package com.cydefen.messaging;

import java.util.List;

/** The answer of /v1/messages/send and /v1/messages/get. */
public class HttpMessagingResponse {

    private List<HttpMessage> messages;
    private List<MessagingErrors> fieldErrors;
    private RemoteContact remoteContact;

    public List<HttpMessage> getMessages() { return messages; }
    public List<MessagingErrors> getFieldErrors() { return fieldErrors; }
    public RemoteContact getRemoteContact() { return remoteContact; }

    @Override
    public String toString() {
        return "HttpMessagingResponse{messages=" + messages + ", fieldErrors=" + fieldErrors
                + ", remoteContact=" + remoteContact + "}";
    }
}
