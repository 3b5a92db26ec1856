/*
 * Builds an ad screen from a JSON string passed in the intent extra "info". It loads the image
 * into the banner, sets the header title, the headline with the display phone, and the
 * description. It then sizes the banner to the screen width, keeping the image's aspect ratio. Two
 * buttons log an event and open either the dialer with the call number or a viewer for the site
 * URL. A missing or malformed field during setup shows an error toast and leaves the screen.
 */
package com.welrovex.terminal.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welrovex.terminal.R;
import com.welrovex.terminal.parent.EMLSActivity;
import com.welrovex.terminal.util.Easy;
import com.welrovex.terminal.util.ElGreco;

import org.json.JSONException;
import org.json.JSONObject;

public class AdActivity extends EMLSActivity {
	@Override
	protected void init() {
		setContentView(R.layout.activity_ad);
		try {
			// `info` is final so both click listeners can read it later, long after this setup has
			// run.
			final JSONObject info = new JSONObject(getIntent().getStringExtra("info")); 
			ImageView banner_IV = (ImageView)findViewById(R.id.iv_ad_banner);
			ElGreco.obtain(info.getString("image"), banner_IV);
			head.setLabel(info.getString("title"));
			((TextView)findViewById(R.id.tv_ad_name)).setText(info.getString("headline") +	"\n" + info.getString("phone_for_display"));
			((TextView)findViewById(R.id.tv_ad_description)).setText(info.getString("text"));
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			// Height keeps the image's proportions at full screen width. For example, a 600×300
			// image on a 1080-pixel-wide screen gives 300 / 600 × 1080 = 540 pixels.
			int height = (int)(info.getDouble("image_height") / info.getDouble("image_width") * metrics.widthPixels);
			banner_IV.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height));
			findViewById(R.id.b_ad_call).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The event is logged before the intent is built, so it counts even when
					// dialing then fails.
					Easy.metricaEvent("banner-call");
					try {
						// ACTION_DIAL only opens the dialer with the number filled in; the user
						// still places the call.
						Intent intent = new Intent(Intent.ACTION_DIAL);
						intent.setData(Uri.parse("tel:" + info.getString("phone_for_call")));
						startActivity(intent);
					} catch (Exception e) {
						Easy.logE(e);
					}

				}
			});
			findViewById(R.id.b_ad_go_site).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Easy.metricaEvent("banner-open-site");
					try {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(info.getString("url")));
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
						showToast("Не найдено приложение для просмотра ссылки");
					} catch (JSONException e) {
						showToast("Произошла ошибка");
					}
				}
			});
		} catch (JSONException e) {
			// A JSONException can come after part of the screen is already filled, so the screen
			// is abandoned as a whole.
			showToast(R.string.error_in_form);
			onBackPressed();
		}
	}

}
