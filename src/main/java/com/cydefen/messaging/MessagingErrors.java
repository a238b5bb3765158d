package com.cydefen.messaging;

/** A field the server refused in a messaging request, and why. */
public class MessagingErrors {

    /**
     * Filled only from JSON. There are no getters, so these values are read only through toString.
     */
    private String field;
    private String message;

    @Override
    public String toString() {
        return "MessagingErrors{field=" + field + ", message=" + message + "}";
    }
}
