package com.welrovex.terminal;

import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Android hands a started service a copy of the intent given to startService; Robolectric records
 * the intent itself. MainActivity.performPreLoading reuses one intent for every category, so tests
 * that run the recorded starts (AppHost.runServices) take this shadow, which records copies.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class CopyingContextImpl extends ShadowContextImpl {
    @Implementation
    @Override
    protected ComponentName startService(Intent service) {
        // Records a copy, so later changes to a reused intent leave the recorded start as it was.
        return super.startService(new Intent(service));
    }
}
