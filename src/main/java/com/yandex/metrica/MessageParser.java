package com.yandex.metrica;

/**
 * Reads one message of type T; required fields are not checked here.
 */
public interface MessageParser<T> {

    /**
     * Reads up to the input's current limit, where readTag returns 0.
     */
    T parsePartialFrom(ProtoInput input, ProtoExtensions extensionRegistry) throws ProtoParseException;
}
