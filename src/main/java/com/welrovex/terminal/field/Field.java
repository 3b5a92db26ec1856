package com.welrovex.terminal.field;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welrovex.terminal.R;
import com.welrovex.terminal.util.Utils;

import java.util.Collections;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * This class is a base for all field views.<br>
 * Field is a view with a value. It can return value gained by user, and has an error.
 */
public abstract class Field extends RelativeLayout {

    /**
     * Its value must be a symbol which identifies a class, e.g. 'e' for FieldEditText.
     */
    public char type;
    private String name; // naming parameter of field
    private boolean freeze = false;

    protected Field(Context context, String name) {
        super(context);
        this.name = name;
    }

    public String errorMessage() {
        return "Проверьте правильность заполнения поля";
    }

    protected void setLayout(int layout) {
        ((Activity) getContext()).getLayoutInflater().inflate(layout, this, true);
    }

    public String getName() {
        return name;
    }

    /**
     * @return true if field data is valid
     */
    public final boolean check() {
        // A frozen field always passes the check, whatever isValid() would say.
        return freeze || isValid();
    }

    /**
     * If it is freezed, then value is empty.
     *
     * @return all values packed into List<NameValuePair>
     */
    public final List<NameValuePair> getAllValues() {
        // Frozen fields contribute no pairs to the upload.
        return freeze ? Collections.<NameValuePair>emptyList() : compileValues();
    }

    /**
     * @return data of a field
     */
    public abstract Object getValue();

    /**
     * @return field data validity
     */
    protected abstract boolean isValid();

    /**
     * This method returns all data from this field. But not the returned data is the same as the method getValue() returned.<br>
     * It is because the worker needs the natural data regardless of the data returned by getValue() method.
     *
     * @return values of the field which will be uploaded at once
     */
    protected abstract List<NameValuePair> compileValues();

    /**
     * If field is freezed, then check() returns true and getAllValues() returns an empty list.
     */
    public void freeze(boolean frozen) {
        // Passing false unfreezes the field, so check() and getAllValues() use its real state
        // again.
        freeze = frozen;
    }

    /**
     * @return a stub field, for debug purposes only.
     */
    public static Field getStub(Context context) {
        return new FieldStub(context);
    }

    /**
     * @return a field with a divider line
     */
    public static Field getDividerLine(Context context) {
        return new FieldWrapper(context, Utils.createDividerLine(context));
    }

    /**
     * @return this is an empty layout that may include any view of your choice
     */
    public static Field getEmptyWrapper(Context context) {
        return new FieldWrapper(context, null);
    }

    /**
     * Wraps a view into a relative layout
     *
     * @param field        must be a wrapper field
     * @param wrappingView
     * @return true if wrap was done successfully
     */
    public static boolean wrapView(Field field, View wrappingView) {
        // Only wrappers that do not yet hold a view accept a new one; every other case returns
        // false.
        if (field instanceof FieldWrapper) {
            if (!((FieldWrapper) field).wrapped) {
                ((FieldWrapper) field).wrap(wrappingView);
                return true;
            }
        }
        return false;
    }

    /**
     * Pointless field. It is never valid and its value is "true".
     */
    private static class FieldStub extends Field {
        protected FieldStub(Context context) {
            super(context, "stub_field");
            TextView label = new TextView(context);
            label.setLayoutParams(new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            label.setText("Stub field");
            addView(label);
        }

        @Override
        public Object getValue() {
            return "true";
        }

        @Override
        protected boolean isValid() {
            // Always invalid, so a stub left in a form blocks check() unless it is frozen.
            return false;
        }

        @Override
        protected List<NameValuePair> compileValues() {
            return Collections.emptyList();
        }
    }

    /**
     * This class is used to substitute any view.
     */
    private static class FieldWrapper extends Field {
        private boolean wrapped;

        /**
         * A null view leaves the wrapper empty, so wrapView can fill it later.
         */
        protected FieldWrapper(Context context, View wrappingView) {
            super(context, "");
            int margin = (int) context.getResources().getDimension(R.dimen.m_default);
            setPadding(margin, margin, margin, margin);
            if (wrappingView != null) {
                addView(wrappingView);
                wrapped = true;
            }
        }

        public void wrap(View wrappingView) {
            // The wrapped flag is set here, so a second call adds nothing.
            if (!wrapped) {
                addView(wrappingView);
                wrapped = true;
            }
        }

        @Override
        public Object getValue() {
            return "";
        }

        @Override
        protected boolean isValid() {
            return true;
        }

        @Override
        protected List<NameValuePair> compileValues() {
            return Collections.emptyList();
        }
    }

    /**
     * Data structure of name-value pair
     */
    public static class Value implements NameValuePair {
        public String name;
        public String value;

        public Value(String name, Object value) {
            this.name = name;
            // String.valueOf turns null into "null" and numbers into their text, for example 2
            // becomes "2".
            this.value = String.valueOf(value);
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getValue() {
            return value;
        }
    }
}
