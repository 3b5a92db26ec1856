/*
 * Keeps the constructor arguments and returns them by index, cast to the caller's type or as text.
 */
package com.welrovex.terminal.holder;

public class Cartage {

    Object[] fields;

    public Cartage(Object... args) {
        this.fields = args;
    }

    public <T> T get(int index) {
        return (T) fields[index];
    }

    public String getString(int index) {
        return String.valueOf(fields[index]);
    }
}
