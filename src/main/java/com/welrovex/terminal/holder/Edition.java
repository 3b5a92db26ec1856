/*
 * Data holder extending DTO that determineType sorts into one of three categories stored in cat,
 * and compareTo orders editions by that byte. Because cat starts null, determineType must have run
 * on both editions before they are compared, or compareTo throws NullPointerException.
 */
package com.welrovex.terminal.holder;

import com.welrovex.terminal.parent.DTO;

import java.util.LinkedList;
import java.util.List;

public class Edition extends DTO implements Comparable {

    public static final byte DIVIDER = 0;
    public static final byte AGENCY_ADD = 1;
    public static final byte INTERNET_ADD = 2;
    public static final byte PRINTED_ADD = 3;

    public String id;

    public String name;

    public String day;

    public String price;

    public String with__date;

    public String history;

    public String modul__name;

    public String history__comment;

    public String type;

    public String modul__id;

    public String subtype__name;

    public String subtype__id;

    public Byte cat;

    public final List<Ad> historyValues = new LinkedList<>();

    public void determineType() {
        // A type of "0" takes precedence over with__date, so type "0" with a date still gives
        // AGENCY_ADD (1). Otherwise a null with__date gives 2 and any date gives 3.
        if ("0".equals(type)) {
            cat = AGENCY_ADD;
        } else {
            if (with__date == null) {
                cat = INTERNET_ADD;
            } else {
                cat = PRINTED_ADD;
            }
        }
    }

    @Override
    public int compareTo(Object another) {
        if (another instanceof Edition) {
            Edition anotherEdition = (Edition) another;
            return cat.compareTo(anotherEdition.cat);
        } else {
            return 1;
        }
    }
}
