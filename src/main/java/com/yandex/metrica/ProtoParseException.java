package com.yandex.metrica;

import java.io.IOException;

/**
 * Malformed or truncated input. It may carry the part of the message read before the failure.
 */
public class ProtoParseException extends IOException {
    private static final long serialVersionUID = 0L;

    /**
     * Null unless setUnfinishedMessage was called.
     */
    private MessageApi unfinishedMessage;

    public ProtoParseException(String description) {
        super(description);
    }

    /**
     * Returns this so that the call can sit inside a throw statement.
     */
    public ProtoParseException setUnfinishedMessage(MessageApi unfinishedMessage) {
        this.unfinishedMessage = unfinishedMessage;
        return this;
    }

    public MessageApi getUnfinishedMessage() {
        return unfinishedMessage;
    }
}
