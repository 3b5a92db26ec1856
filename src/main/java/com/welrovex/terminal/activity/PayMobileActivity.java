/*
 * Collects a phone number and a sum and sends them as a signed POST billing request. In the mobile
 * case it goes to the mobile top-up endpoint with an operator code picked in a spinner; otherwise
 * it goes to a second endpoint whose success reply is turned into a URL opened with an ACTION_VIEW
 * intent. init picks the layout by type and wires both the pay button and the Enter key on the sum
 * field to click. click ignores repeat calls through the sending flag. The request callback
 * restores the button and loading indicator before parsing the response object named after the
 * endpoint used.
 */
package com.welrovex.terminal.activity;

import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.welrovex.terminal.R;
import com.welrovex.terminal.parent.EMLSActivity;
import com.welrovex.terminal.parent.RequestExecutor;
import com.welrovex.terminal.util.EMLSRequest;
import com.welrovex.terminal.util.EMLSSignedRequest;
import com.welrovex.terminal.util.Utils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PayMobileActivity extends EMLSActivity {
	/**
	 * Read from the "type" intent char extra; any value other than TYPE_MOBILE takes the
	 * non-mobile branch in every check below.
	 */
	public static final char TYPE_MOBILE = 'm', TYPE_SITE = 's';

	private EditText number_ET;
	private EditText sum_ET;

	private Spinner spinner;
	/**
	 * Maps the operator names shown in the spinner to the code sent as pay_operator; the keys are
	 * also the spinner items, so the selected item text looks up its code directly.
	 */
	private Map<String, String> operatorsDictionary;
	private Button pay_B;

	private char type;

	/**
	 * True while a request is in flight; set before execute and cleared first in the callback, so
	 * taps or Enter presses in between are ignored.
	 */
	private boolean sending;

	@Override
	protected void init() {

		this.type = getIntent().getCharExtra("type", TYPE_MOBILE);

		setContentView(type == TYPE_MOBILE ? R.layout.activity_paymobile : R.layout.activity_paymobile_qiwi);

		this.number_ET = (EditText) findViewById(R.id.et_paymobile_number);
		this.sum_ET = (EditText) findViewById(R.id.et_paymobile_sum);
		this.pay_B = (Button) findViewById(R.id.b_paymobile_pay);

		// savables
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		savable.put("number", number_ET);
		savable.put("sum", sum_ET);

		// The spinner items come from this HashMap's key set, so their order and the item at
		// position 0 follow the map's iteration order, not the order of the put calls.
		operatorsDictionary = new HashMap<String, String>(3);
		operatorsDictionary.put("Билайн", "1004");
		operatorsDictionary.put("Мегафон", "1801");
		operatorsDictionary.put("МТС", "1800");
		if (type == TYPE_MOBILE) {
			spinner = (Spinner) findViewById(R.id.sp);
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.item_selector,
					operatorsDictionary.keySet().toArray(new String[operatorsDictionary.keySet().size()]));
			adapter.setDropDownViewResource(R.layout.item_selector);
			spinner.setAdapter(adapter);
			spinner.setSelection(0);

			// savable
			savable.put("operator", spinner);
		}

		// listeners
		sum_ET.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only ACTION_DOWN is handled, so one Enter press runs click once rather than on
				// both key down and key up.
				if (event.getAction() != KeyEvent.ACTION_DOWN)
					return false;
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					click();
					return true;
				}
				return false;
			}
		});

		pay_B.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				click();
			}
		});
	}

	private void click() {
		if (sending)
			return;
		final String number = number_ET.getText().toString(), sum = sum_ET.getText().toString();
		if (number.length() == 0 || sum.length() == 0) {
			showToast(R.string.fill_all_fields);
			return;
		}

		final EMLSRequest request;
		if (type == TYPE_MOBILE) {
			request = new EMLSSignedRequest("v1.1/billing/moneyaddmobile/", "POST");
			// spinner is only created for TYPE_MOBILE, which is the case this branch handles.
			request.addPostParams("pay_operator", operatorsDictionary.get(spinner.getSelectedItem().toString()));
		} else request = new EMLSSignedRequest("v1.1/billing/moneyaddqiwi/", "POST");

		// The number format is checked only after both fields are non-empty; the sum is sent
		// exactly as typed.
		if (!Utils.checkNumber(number)) {
			showToast(R.string.format_phone_number);
			return;
		}

		request.addPostParams("pay_phone", number);
		request.addPostParams("pay_summa", sum);

		sending = true;
		pay_B.setEnabled(false);
		head.startLoading();
		request.execute(new RequestExecutor.Callback() {
			@Override
			public void handle(boolean success) {
				sending = false;
				pay_B.setEnabled(true);
				head.finishLoading();
				if (!success) {
					showToast(R.string.try_pay_later);
					return;
				}
				try {
					// The reply is read as the first element of a JSON array holding an object
					// keyed by the endpoint name; a missing key or another shape ends in the
					// JSONException handler.
					JSONObject response = request.getJsonArray().getJSONObject(0)
							.getJSONObject(type == TYPE_MOBILE ? "moneyaddmobile" : "moneyaddqiwi");
					// A response without an error field shows nothing to the user.
					if (response.has("error")) {
						switch (response.getInt("error")) {
						case 0:
							if (type == TYPE_MOBILE)
								showMessage(getString(R.string.success_pay), true);
							else {
								// Every field except error and url becomes a query parameter
								// encoded with ENCODING_CP1251. For example, url "u" with one
								// extra field a gives "u?a=<encoded a>&iframe=true"; the closing
								// iframe=true follows the last appended '&'.
								StringBuilder url = new StringBuilder(response.getString("url") + "?");
								Iterator<String> iterator = response.keys();
								while (iterator.hasNext()) {
									String key = iterator.next();
									if (!key.equals("error") && !key.equals("url"))
										url.append(key).append('=')
												.append(RequestExecutor.encodeParameter(response.getString(key), RequestExecutor.ENCODING_CP1251))
												.append('&');
								}
								url.append("iframe=true");
								startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url.toString())));
								// This screen closes once the view intent has been started.
								finish();
							}
							break;
						default:
							// Falls back to the generic retry text when error-message is absent or
							// empty.
							String message = response.optString("error-message");
							showMessage(message != null && message.length() != 0 ? message
									: getString(R.string.try_pay_later));
						}
					}
				} catch (JSONException e) {
					showToast(R.string.try_pay_later);
				}
			}
		});
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Applies the custom transition pair after the default back handling.
		overridePendingTransition(R.anim.start_balance_activity, R.anim.finish_pay_activities);
	}

}
