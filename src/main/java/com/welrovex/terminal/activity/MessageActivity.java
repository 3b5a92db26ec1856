/*
 * Shows the "message" extra as text and uses the "title" extra as the header label, but only when
 * a title is present.
 */
package com.welrovex.terminal.activity;

import android.widget.TextView;

import com.welrovex.terminal.R;
import com.welrovex.terminal.parent.EMLSActivity;

public class MessageActivity extends EMLSActivity
{
	
	@Override
	protected void init()
	{
		setContentView(R.layout.activity_message);
		String title = getIntent().getStringExtra("title");
        if(title != null)
        {
            head.setLabel(title);
        }
		((TextView) findViewById(R.id.tv_message_message)).setText(getIntent().getStringExtra("message"));
	}
}
