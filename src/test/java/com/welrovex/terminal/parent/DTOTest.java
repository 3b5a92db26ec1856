package com.welrovex.terminal.parent;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.SharedPreferences;

import com.welrovex.terminal.holder.User;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** A server reply read into a holder and saved, as the login reads its "auth" object (Authorizer.authorize). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DTOTest {

    /** A JSON null reads as an absent field: a reply with no key leaves the user unauthorised, and nothing is saved for it. */
    @Test
    public void aNullFieldStaysUnset() throws Exception {
        // A real preferences file, so the test can check that nothing was saved for the key.
        SharedPreferences saved = RuntimeEnvironment.getApplication().getSharedPreferences("user", 0);
        User user = new User();
        // key and mail are present as JSON null, not missing. They must read as null, not as a
        // string.
        user.initFromJSON(new JSONObject("{\"status-id\":\"3\",\"id\":\"1\",\"key\":null,\"mail\":null}"), saved);
        assertNull(user.key);
        assertFalse(user.isAuthorised());
        assertFalse(saved.contains("key"));
    }
}
