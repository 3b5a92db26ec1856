/*
 * Shows one checkbox for push notifications, starting from the stored "push_general" preference,
 * which defaults to true. Each toggle stores the new value and then registers or unregisters the
 * device through EMLSApp's GCM methods.
 */
package com.welrovex.terminal.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.welrovex.terminal.R;
import com.welrovex.terminal.app.EMLSApp;
import com.welrovex.terminal.field.FieldCheckBox;
import com.welrovex.terminal.parent.EMLSActivity;

import java.util.LinkedList;
import java.util.List;

public class OptionsActivity extends EMLSActivity
{
	private List<FieldCheckBox> fields;

    /**
     * The stored value is read from the first field's getValue(), not from isChecked. Nothing
     * happens until init has added a field.
     */
    private CompoundButton.OnCheckedChangeListener check = new CompoundButton.OnCheckedChangeListener()
	{
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
        {
	        SharedPreferences preferences = getSharedPreferences(EMLSApp.PREFERENCES_GLOBAL, Context.MODE_PRIVATE);
			if(fields == null || fields.isEmpty()) return;

			FieldCheckBox field = fields.get(0);

			boolean flag = (Boolean) field.getValue();
			// commit() writes the preference synchronously before registration starts.
			preferences.edit().putBoolean("push_general", flag).commit();
			if(flag)
			{
				((EMLSApp) getApplication()).registerInGCM(getSharedPreferences(EMLSApp.PREFERENCES_GLOBAL, Context.MODE_PRIVATE));
			}
			else
			{
				((EMLSApp) getApplication()).unregisterInGCM();
			}
		}
	};

	@Override
	protected void init()
	{
		setContentView(R.layout.activity_options);

		fields = new LinkedList<>();
		LinearLayout base_LL = (LinearLayout) findViewById(R.id.ll_options_base);

		SharedPreferences preferences = getSharedPreferences(EMLSApp.PREFERENCES_GLOBAL, Context.MODE_PRIVATE);

		FieldCheckBox push_general = new FieldCheckBox(this, "general", "Push уведомления", preferences.getBoolean("push_general", true));
		push_general.setOnCheckChangedListener(check);
		fields.add(push_general);
		base_LL.addView(push_general);
	}
}
