/*
 * Subclasses the Yandex Metrica content provider here and adds no members.
 */
package com.welrovex.terminal.external;

public class MetricaContentProvider extends com.yandex.metrica.MetricaContentProvider {
}
