package com.yandex.metrica;

/**
 * Extension registry handed through the parsers. The messages declare no extensions, so null is
 * accepted wherever one is expected.
 */
public final class ProtoExtensions {
}
