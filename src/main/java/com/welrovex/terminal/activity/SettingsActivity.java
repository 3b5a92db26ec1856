/*
 * Builds a hidden settings screen. It shows one editable field per key in KEYS, filled from the
 * current Registry values, then the stored last error, any registry init problems and the app
 * version. Its buttons send the last error as a report, broadcast a test notification to
 * NotificationsReceiver, reload the registry from the bundled platforms resource and refill the
 * fields, or write the edited fields back into the registry and save them. The fields list links
 * the reset and apply handlers to the views created in init.
 */
package com.welrovex.terminal.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrovex.terminal.R;
import com.welrovex.terminal.app.EMLSApp;
import com.welrovex.terminal.field.FieldEditText;
import com.welrovex.terminal.notifications.NotificationsReceiver;
import com.welrovex.terminal.parent.EMLSActivity;
import com.welrovex.terminal.util.Registry;
import com.welrovex.terminal.util.Utils;

import java.util.LinkedList;
import java.util.List;

/**
 * Скрытые настройки: значения реестра текущей платформы, последняя ошибка, тестовый пуш, версия.
 */
public class SettingsActivity extends EMLSActivity {

	/**
	 * Registry keys shown as fields, in display order; the reset and apply handlers look each key
	 * up again through the field's getName.
	 */
	private static final String[] KEYS = {"host", "claim_host", "connection_timeout", "read_timeout",
			"request_delay", "show_id", "dev", "error_reporting"};

	private final List<FieldEditText> fields = new LinkedList<FieldEditText>();

	@Override
	protected void init() {
		setContentView(R.layout.activity_settings);
		final LinearLayout base_LL = (LinearLayout) findViewById(R.id.ll_settings_base);
		for (String key : KEYS) {
			String value = Registry.get(key);
			// A key that has no registry value shows as an empty field.
			FieldEditText field = new FieldEditText(this, key, key, "", value == null ? "" : value, 0, false);
			fields.add(field);
			base_LL.addView(field);
		}

		final SharedPreferences preferences = getSharedPreferences(EMLSApp.PREFERENCES_GLOBAL, Context.MODE_PRIVATE);
		// Read once when the screen opens: the report button sends this value even if a newer
		// error is stored while the screen is open.
		final String lastError = preferences.getString("last_error", "");
		StringBuilder error = new StringBuilder(lastError);
		// Each extra line starts with a newline, so with no stored error the text would begin with
		// a blank line; the trim below removes it.
		if (Registry.getNoInitException() != null) {
			error.append('\n').append(Registry.getNoInitException());
		}
		for (String key : Registry.getMissingKeys()) {
			error.append("\nНет ключа: ").append(key);
		}
		((TextView) findViewById(R.id.tv_settings_error)).setText(error.toString().trim());
		((TextView) findViewById(R.id.tv_settings_version)).setText(
				"Версия " + EMLSApp.getVersion() + " (" + EMLSApp.getVersionCode() + "), сборка " + EMLSApp.getBuildVersion());

		findViewById(R.id.b_settings_error).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (lastError.isEmpty()) {
					showToast("Ошибок нет");
				} else {
					Utils.reportError("last_error", "", lastError);
					showToast("Отчёт отправлен");
				}
			}
		});

		findViewById(R.id.b_settings_test_push).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent push = new Intent(SettingsActivity.this, NotificationsReceiver.class);
				push.putExtra("type", NotificationsReceiver.TYPE_INFO);
				push.putExtra("title", "Тест");
				push.putExtra("head", "Тестовое уведомление");
				push.putExtra("message", "Проверка push-уведомлений");
				push.putExtra("message_full", "Проверка push-уведомлений");
				sendBroadcast(push);
			}
		});

		findViewById(R.id.b_settings_clear).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only after a successful reload is the current platform selected again and every
				// field refilled; on failure the fields keep what was typed.
				if (Registry.reset(getResources().openRawResource(R.raw.platforms))) {
					Registry.switchPlatform(EMLSApp.CURRENT_PLATFORM);
					for (FieldEditText field : fields) {
						String value = Registry.get(field.getName());
						field.setValue(value == null ? "" : value);
					}
					showToast("Настройки сброшены");
				} else {
					showToast("Не удалось сбросить настройки");
				}
			}
		});

		findViewById(R.id.b_settings_apply).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean done = true;
				for (FieldEditText field : fields) {
					// Empty fields are skipped, so clearing a field never clears its key. Because
					// &= does not short-circuit, every field is still tried after a rejection,
					// while done stays false once any set fails.
					if (!field.getValue().isEmpty()) done &= Registry.set(field.getName(), field.getValue());
				}
				// The save runs even when some values were rejected, and its failure also turns
				// the toast into the partial message.
				done &= Registry.saveEdited();
				showToast(done ? "Настройки применены" : "Не все значения приняты");
			}
		});
	}
}
