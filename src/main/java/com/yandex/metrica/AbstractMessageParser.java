package com.yandex.metrica;

/**
 * Base of the PARSER of each message in MetricaMessages.
 */
public abstract class AbstractMessageParser<T> implements MessageParser<T> {
}
