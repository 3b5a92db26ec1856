package com.yandex.metrica;

/**
 * Thrown by a builder's build() when a required field is missing.
 */
public class MessageNotInitializedException extends RuntimeException {
    private static final long serialVersionUID = 0L;

    public MessageNotInitializedException() {
        // Unchecked, so callers of build() need not declare it.
        super("Message is missing required fields");
    }
}
