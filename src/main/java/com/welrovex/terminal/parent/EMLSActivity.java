/*
 * Base for the app's screens: it runs the subclass's init() inside onCreate, attaches the shared
 * Head view, listens on the app-wide broadcast channel, and keeps selected widget values across
 * launches. Widgets a subclass puts into savable are written to the user preferences under
 * "<SimpleClassName>_<key>" on every pause and read back on a fresh creation, so entered values
 * survive the process being killed. Navigation helpers record the calling class in a "caller"
 * extra, which goBack uses to return there. Broadcast commands can finish the screen or start or
 * cancel an authorization offer, and are then passed to handleCommand.
 */
package com.welrovex.terminal.parent;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.welrovex.terminal.R;
import com.welrovex.terminal.activity.MainActivity;
import com.welrovex.terminal.app.EMLSApp;
import com.welrovex.terminal.constant.BroadcastConstants;
import com.welrovex.terminal.field.FieldEditText;
import com.welrovex.terminal.util.Authorizer;
import com.welrovex.terminal.util.Easy;
import com.welrovex.terminal.util.ElGreco;
import com.welrovex.terminal.util.Registry;
import com.welrovex.terminal.util.Storage;
import com.welrovex.terminal.view.Head;
import com.flurry.android.FlurryAgent;
import com.yandex.metrica.YandexMetrica;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class EMLSActivity extends FragmentActivity {

    /**
     * Bundle key whose int value goTo adds to the intent flags; the key itself is still passed on
     * with the other extras.
     */
    public static final String FLAGS = "_flags";

    /**
     * When set before onPostCreate runs, it is applied to head there.
     */
    protected String headLabel;

    public Head head;
    private Authorizer authorizer;

    private Bundle savedState;

    protected boolean isMainActivity;

    /**
     * Called from onCreate before the header is attached, so it has to set a content view
     * containing R.id.fl_head; savable entries added after onCreate miss the restore done at its
     * end.
     */
    protected abstract void init();

    /**
     * Hook run for every broadcast command after the built-in handling of FINISH, NEED_AUTHORISE
     * and AUTHORIZED; any other command reaches only this hook.
     */
    protected void handleCommand(char command, Intent intent) {
    }

    /**
     * Maps a key to an EditText, TextView, Spinner, TabHost or FieldEditText; objects of other
     * types are ignored by both saveState and restoreState.
     */
    protected final Map<String, Object> savable = new HashMap<String, Object>();

    // starting EMLS activities

    public final void goTo(Class<? extends Activity> activity) {
        goTo(activity, new Bundle());
    }

    public final void goTo(Class<? extends Activity> activity, Bundle extras, int requestCode) {
        Intent intent = new Intent(this, activity);
        // Flags travel inside extras so callers pass a single Bundle, e.g. FLAGS set to
        // FLAG_ACTIVITY_CLEAR_TOP adds that flag to the intent.
        if (extras.containsKey(FLAGS)) {
            intent.addFlags(extras.getInt(FLAGS));
        }
        intent.putExtras(extras);
        // The started activity's goBack reads this extra to know where to return.
        intent.putExtra("caller", getClass().getName());
        // A request code of 0 means no result is wanted, which is how the overload without a code
        // starts the activity plainly.
        if (requestCode != 0) {
            startActivityForResult(intent, requestCode);
        } else {
            startActivity(intent);
        }
        overridePendingTransition(R.anim.appear_from_right, R.anim.disappear_to_left);
        Storage.put("last_opened", null);
    }

    public final void goTo(Class<? extends Activity> activity, Bundle extras) {
        goTo(activity, extras, 0);
    }

    public final void goBack() {
        try {
            String previousClassName = getIntent().getStringExtra("caller");
            // A missing caller is turned into ClassNotFoundException so both cases share the
            // fallback to MainActivity.
            if (previousClassName == null) {
                throw new ClassNotFoundException();
            }
            Class<?> previousClass = Class.forName(previousClassName);
            goBack(previousClass, new Bundle(0));
        } catch (ClassNotFoundException ex) {
            Easy.logE("Not found previous class");
            goBack(MainActivity.class, new Bundle(0));
        }
    }

    private void goBack(Class<?> activity, Bundle extras) {
        // With false, moveTaskToBack only takes effect when this activity is the root of its task.
        moveTaskToBack(false);
        Intent intent = new Intent(this, activity);
        intent.putExtras(extras);
        startActivity(intent);
        overridePendingTransition(R.anim.appear_from_left, R.anim.disappear_to_right);
        Storage.put("last_opened", null);
    }

    // handling an application state

    public final void exit() {
        // Every EMLSActivity with a registered receiver gets FINISH and closes unless it is the
        // main one; this activity then finishes itself as well.
        EMLSApp.broadcast(BroadcastConstants.FINISH);
        finish();
        overridePendingTransition(0, 0);
        ElGreco.deinitialize();
        ElGreco.clear();
        Storage.locationClient().unregister();
        Storage.put("last_opened", null);
    }

    // showing the messages to an user

    public final void showToast(CharSequence text) {
        Toast t = Toast.makeText(this, text, Toast.LENGTH_LONG);
        // Shown at the top of the screen, moved 150 px down from it.
        t.setGravity(Gravity.TOP, 0, 150);
        t.show();
    }

    public final void showToast(int id) {
        showToast(getString(id));
    }

    public final void showMessage(CharSequence text) {
        showMessage(text, false);
    }

    public final void showMessage(int id) {
        showMessage(getString(id), false);
    }

    protected final void showMessage(CharSequence text, View.OnClickListener extra) {
        showMessage(text, false, extra);
    }

    protected final void showMessage(CharSequence text, boolean returnToPreviousScreen) {
        showMessage(text, returnToPreviousScreen, null);
    }

    /**
     * With returnToPreviousScreen, pressing OK runs extra and then onBackPressed, and any
     * dismissal, including a touch outside, finishes the activity.
     */
    protected final void showMessage(CharSequence text, final boolean returnToPreviousScreen, final View.OnClickListener extra) {
        final Dialog dialog = new Dialog(this);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setContentView(R.layout.dialog_message);
        dialog.findViewById(R.id.b_message_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (extra != null) {
                    extra.onClick(v);
                }
                if (returnToPreviousScreen) {
                    onBackPressed();
                }
            }
        });
        if (returnToPreviousScreen) {
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    finish();
                }
            });
        }
        TextView message_TV = (TextView) dialog.findViewById(R.id.tv_message_message);
        message_TV.setText(text);
        message_TV.setMovementMethod(LinkMovementMethod.getInstance());
        // Skipped while finishing, since showing a dialog on a window that is going away fails.
        if (!isFinishing()) {
            dialog.show();
        }
    }

    // work with the saved JSON data

    protected final JSONObject getSavedJson(String name) {
        // Returns null both for a missing value and for unparsable text; unparsable text is also
        // erased so it is not parsed again next time.
        String saved = Storage.getUserPreferences().getString(name, "");
        if (!saved.equals("")) {
            try {
                return new JSONObject(saved);
            } catch (JSONException ex) {
                Storage.getUserPreferences().edit().putString(name, "").commit();
            }
        }
        return null;
    }

    // work with the keyboard

    public final boolean checkEmpty(EditText v) {
        // Whitespace-only input counts as empty.
        return (v.getText().toString().trim().equals(""));
    }

    public final void closeKeyBoard(EditText v) {
        InputMethodManager imm = (InputMethodManager) this.getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    public final void openKeyboard() {
        InputMethodManager inputMgr = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
        // toggleSoftInput flips the keyboard's state, so it hides a keyboard that is already open.
        inputMgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_NOT_ALWAYS);
    }

    // determining the current application state

    public final boolean isUIThread() {
        return (Looper.getMainLooper().getThread() == Thread.currentThread());
    }

    // typical activity methods

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.savedState = savedInstanceState;

        head = new Head(this);

        // restricting to the portrait mode if it is required

        if (getResources().getBoolean(R.bool.portrait_only)) {
            Easy.logD("Portrait only");
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            Easy.logD("Allows both orientations");
        }

        // initialization

        try {
            Easy.start();
            init();
            Easy.finish("Init " + getClass().getSimpleName() + ": ");
        } catch (OutOfMemoryError ex) {
            Easy.logE("Out of memory in", getClass().getSimpleName());
            ElGreco.clear();
            init();
        }

        // a header

        FrameLayout fl_head = (FrameLayout) findViewById(R.id.fl_head);
        // head is created before init() but attached only after it, once the content view exists.
        fl_head.addView(head);

        // global broadcast receiver

        registerReceiver(receiver, new IntentFilter(EMLSApp.BROADCAST_CHANNEL), "com.welrovex.terminal.permission.EMLS_BROADCAST", null);

        // restoring the EMLS state

        if (savedInstanceState == null) {
            Bundle bundle = new Bundle();
            Map<String, ?> preferences = Storage.getUserPreferences().getAll();
            for (String key : preferences.keySet()) {
                bundle.putString(key, String.valueOf(preferences.get(key)));
            }
            restoreState(bundle);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (Registry.optB("flurry_sessions")) {
            FlurryAgent.onStartSession(this, Registry.get("flurry_key"));
        }
    }

    @Override
    protected void onStop() {
        if (Registry.optB("flurry_sessions")) {
            FlurryAgent.onEndSession(this);
        }
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (Registry.optB("yandex_sessions")) {
            YandexMetrica.onResumeActivity(this);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        Easy.logD(getClass().getSimpleName(), "took new intent");
        // Replaces the stored intent so goBack reads the "caller" of the newest launch.
        setIntent(intent);
        super.onNewIntent(intent);
    }


    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (headLabel != null) {
            head.setLabel(headLabel);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // saveState runs before super fills outState, so it copies only entries a subclass put
        // into outState beforehand.
        saveState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        restoreState(savedInstanceState);
    }

    @Override
    protected void onPause() {
        // An empty Bundle means only the savable widgets are written to preferences on each pause.
        saveState(new Bundle());
        if (Registry.optB("yandex_sessions")) {
            YandexMetrica.onPauseActivity(this);
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(receiver);
        Easy.logD(getClass().getSimpleName() + " destroy");
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Storage.put("last_opened", null);
        overridePendingTransition(R.anim.appear_from_left, R.anim.disappear_to_right);
    }

    // restoring and saving the EMLS state

    protected void restoreState(Bundle savedInstanceState) {
        String prefix = getClass().getSimpleName() + "_";
        for (String key : savedInstanceState.keySet()) {
            try {
                // Stripping the class prefix turns "LoginActivity_phone" into "phone"; keys of
                // other activities keep their prefix and normally match nothing.
                Object element = savable.get(key.replace(prefix, ""));
                if (element != null) {
                    String entry = savedInstanceState.getString(key);
                    // For a Spinner, a non-numeric value throws NumberFormatException, which is
                    // caught below, so only that key is skipped.
                    if (element instanceof EditText) {
                        ((EditText) element).setText(entry);
                    } else if (element instanceof TextView) {
                        ((TextView) element).setText(entry);
                    } else if (element instanceof Spinner) {
                        ((Spinner) element).setSelection(Integer.valueOf(entry));
                    } else if (element instanceof TabHost) {
                        ((TabHost) element).setCurrentTabByTag(entry);
                    } else if (element instanceof FieldEditText) {
                        ((FieldEditText) element).setValue(entry);
                    }
                }
            } catch (Exception ex) {
                Easy.logE("restoreState method throws " + ex.getClass().getSimpleName());
            }
        }
    }

    protected void saveState(Bundle outState) {
        String prefix = getClass().getSimpleName() + "_";
        SharedPreferences.Editor pe = Storage.getUserPreferences().edit();
        for (Map.Entry<String, Object> entry : savable.entrySet()) {
            try {
                Object element = entry.getValue();
                // E.g. in LoginActivity the savable key "phone" is written as
                // "LoginActivity_phone".
                String key = prefix + entry.getKey();
                if (element instanceof EditText) {
                    pe.putString(key, ((EditText) element).getText().toString());
                } else if (element instanceof TextView) {
                    pe.putString(key, ((TextView) element).getText().toString());
                } else if (element instanceof Spinner) {
                    // The position is stored as text, e.g. 2 becomes "2", and parsed back with
                    // Integer.valueOf on restore.
                    pe.putString(key, String.valueOf(((Spinner) element).getSelectedItemPosition()));
                } else if (element instanceof TabHost) {
                    pe.putString(key, ((TabHost) element).getCurrentTabTag());
                } else if (element instanceof FieldEditText) {
                    pe.putString(key, ((FieldEditText) element).getValue());
                }
            } catch (Exception ex) {
                Easy.logE("saveState method throws " + ex.getClass().getSimpleName());
            }
        }
        // Extra entries of outState go under the same prefix; they are read with getString, so
        // values that are not strings become null.
        if (!outState.isEmpty()) {
            for (String key : outState.keySet()) {
                String prefixedKey = prefix + key;
                pe.putString(prefixedKey, outState.getString(key));
            }
        }
        // commit writes synchronously, so the values are stored before onPause continues.
        pe.commit();
    }

    public Bundle getSaved() {
        // The Bundle given to onCreate, null on a fresh start.
        return savedState;
    }

    // global broadcast receiver

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // '0' is the fallback when the intent carries no command extra.
            char command = intent.getCharExtra("command", '0');

            Easy.logI(EMLSActivity.this.getClass().getSimpleName(), "Принята команда:", BroadcastConstants.descriptions.get(command));

            switch (command) {

                // close every activity except the main one
                case BroadcastConstants.FINISH:
                    if (!isMainActivity) {
                        finish();
                    }

                    break;

                // offer the user to authorize
                case BroadcastConstants.NEED_AUTHORISE:

                    // Only one Authorizer exists at a time, so repeated NEED_AUTHORISE broadcasts
                    // do not stack offers.
                    if (authorizer == null) {
                        authorizer = new Authorizer(EMLSActivity.this);
                        authorizer.offerToAuthorize();
                    }

                    break;

                // cancel the pending authorization
                case BroadcastConstants.AUTHORIZED:

                    if (authorizer != null) {
                        authorizer.cancel();
                        // Clearing the field lets a later NEED_AUTHORISE offer authorization
                        // again.
                        authorizer = null;
                    }

                    break;
            }

            // Runs for every command, including the three handled above.
            handleCommand(command, intent);
        }
    };

}
