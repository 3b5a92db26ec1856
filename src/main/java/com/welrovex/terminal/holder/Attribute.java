package com.welrovex.terminal.holder;

import org.apache.http.message.BasicNameValuePair;

/**
 * Пара название:значение аттрибута объекта или проводки. Равенство и hashCode по названию и
 * значению (BalanceFragment держит проводки ключами в Map).
 */
public class Attribute extends BasicNameValuePair {

    public Attribute(String name, String value) {
        // Равенство учитывает и значение: одно название с разными значениями даёт разные ключи.
        super(name, value);
    }
}
