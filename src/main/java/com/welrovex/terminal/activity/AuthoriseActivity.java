/*
 * Splash screen that checks Play services availability, though it only logs the result. It queues
 * a database task that stores the most frequent search category in global preferences. After one
 * second it moves on to MainActivity. When the "lottery" registry flag is set and the offer has
 * never been answered, a second one-second timer shows a yes/no offer instead, and closing that
 * dialog drives the navigation. Either answer records that the offer was shown, so later launches
 * skip it.
 */
package com.welrovex.terminal.activity;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;

import com.welrovex.terminal.R;
import com.welrovex.terminal.app.EMLSApp;
import com.welrovex.terminal.database.DBAdapter;
import com.welrovex.terminal.database.DatabaseInvoker;
import com.welrovex.terminal.database.DatabaseTask;
import com.welrovex.terminal.parent.EMLSActivity;
import com.welrovex.terminal.util.Easy;
import com.welrovex.terminal.util.Registry;
import com.welrovex.terminal.view.YesNoDialog;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

public class AuthoriseActivity extends EMLSActivity {

	@Override
	protected void init() {
		setContentView(R.layout.activity_authorise);

		boolean google = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS;
		Easy.logD("Google play services available:", google ? "yes" : "no");

		final SharedPreferences sp = getSharedPreferences(EMLSApp.PREFERENCES_GLOBAL, MODE_PRIVATE);

		// After one second the splash leaves for MainActivity unless the activity is already
		// finishing, for example after exit from back press, or the lottery offer below is still
		// unanswered; the offer's dialog leaves once it is closed.
		head.postDelayed(new Runnable() {

			@Override
			public void run() {
				// `&&` binds tighter than `||`. The timer therefore stands down either when
				// finishing, or when the lottery is on and the offer is still pending. Both timers
				// use the same one-second delay and run in posting order, so this check happens
				// before the offer dialog appears.
				if (isFinishing() || Registry.optB("lottery") && sp.getBoolean("show_lottery_dialog", true)) {
					return;
				}
				goTo(MainActivity.class);
				finish();
				overridePendingTransition(R.anim.stay, R.anim.disappear_to_right);
			}
		}, 1000);

		// Posting defers the database work until after init returns, so layout and timers are set
		// up first.
		head.post(new Runnable() {

			@Override
			public void run() {
				initialiseApp();
			}
		});

		// Without the lottery flag no offer timer is scheduled, and only the first timer
		// navigates.
		if (!Registry.optB("lottery")) {
			return;
		}

		head.postDelayed(new Runnable() {

			@Override
			public void run() {
				if (sp.getBoolean("show_lottery_dialog", true)) {
					// The preference is read again when the timer fires, in case the offer has
					// been answered since init.
					final YesNoDialog dialog = new YesNoDialog(AuthoriseActivity.this);
					dialog.setMessage(R.string.lottery_offer_message);

					dialog.setYesClick(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The lottery opens over the main screen, so back from it returns there.
							goTo(MainActivity.class);
							goTo(LotteryActivity.class);
							// finish() comes before dismiss(), so the dismiss listener sees
							// isFinishing() and skips its own navigation.
							finish();
							dialog.dismiss();
							sp.edit().putBoolean("show_lottery_dialog", false).commit();

						}
					});

					dialog.setNoClick(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// Saving before dismissing means the dismiss listener's jump to
							// MainActivity happens with the offer already marked as answered.
							sp.edit().putBoolean("show_lottery_dialog", false).commit();
							dialog.dismiss();
						}
					}, false);

					// However the dialog closes, the splash then leaves for MainActivity, unless Yes has already left.
					dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface d) {
							if (!isFinishing()) {
								goTo(MainActivity.class);
								finish();
								overridePendingTransition(R.anim.stay, R.anim.disappear_to_right);
							}
						}
					});

					// A back press during the wait may already be finishing the activity, so the
					// dialog is not shown over a closing screen.
					if (!isFinishing()) {
						dialog.show();
					}
				}
			}
		}, 1000);
	}

	private void initialiseApp() {
		DatabaseTask calculateCommon = new DatabaseTask() {

			@Override
			protected Object run(DBAdapter db) {
				// A null result leaves any previously stored common_category unchanged.
				String commonCategory = db.commonSearchCategory();
				if (commonCategory != null) {
					getApplication().getSharedPreferences(EMLSApp.PREFERENCES_GLOBAL, MODE_PRIVATE).edit().putString("common_category", commonCategory).commit();
				}
				return null;
			}
		};
		DatabaseInvoker.addTask(calculateCommon, "Вычисление наиболее частого запроса");
	}

	@Override
	public void onBackPressed() {
		// Back goes through exit() rather than the default back behaviour.
		exit();
	}
}
