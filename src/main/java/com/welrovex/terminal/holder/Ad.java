package com.welrovex.terminal.holder;

import com.welrovex.terminal.parent.DTO;

public class Ad extends DTO {
    public String id_ad;
    public String date;
    public String state;
    public String editionId;

    public Ad() {
    }

    public Ad(String date) {
        this.date = date;
    }

    @Override
    public boolean equals(Object o) {
        // Equality uses only the date, so two ads with the same date are equal whatever their id
        // or state; an ad with a null date equals only itself.
        return o == this || date != null && o instanceof Ad && date.equals(((Ad) o).date);
    }

    @Override
    public int hashCode() {
        return date == null ? 0 : date.hashCode();
    }
}
