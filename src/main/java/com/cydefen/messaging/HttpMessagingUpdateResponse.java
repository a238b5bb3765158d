package com.cydefen.messaging;

import java.util.List;

/** The answer of /v1/messages/update: the messages whose new state the server took. */
public class HttpMessagingUpdateResponse {

    /**
     * Null when the answer has no messages key.
     */
    private List<HttpMessageUpdate> messages;

    public List<HttpMessageUpdate> getMessages() { return messages; }
}
