/*
 * Complaint form about an object. It builds five fields in a fixed order: name, email, phone,
 * complaint type and a multi-line message. Enter moves focus from name to email, then phone, then
 * message, skipping the type selector. Sending checks the fields in order and stops at the first
 * failure. Otherwise it posts every field's values plus the object id, the base's description and
 * a mobile flag to the claim host. The button stays disabled while the request runs; a reply with
 * error 0 leaves the screen, and any other outcome shows a message and re-enables the button.
 */
package com.welrovex.terminal.activity;

import android.view.View;
import android.widget.LinearLayout;

import com.welrovex.terminal.R;
import com.welrovex.terminal.field.Field;
import com.welrovex.terminal.field.FieldEditText;
import com.welrovex.terminal.field.FieldSelector;
import com.welrovex.terminal.holder.Id;
import com.welrovex.terminal.parent.EMLSActivity;
import com.welrovex.terminal.parent.RequestExecutor;
import com.welrovex.terminal.util.EMLSRequest;
import com.welrovex.terminal.util.FieldsDescriptor;
import com.welrovex.terminal.util.Registry;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ClaimActivity extends EMLSActivity {

	@Override
	protected void init() {
		setContentView(R.layout.activity_claim);
		LinearLayout base_LL = (LinearLayout) findViewById(R.id.ll_claim_base);
		// The list keeps the same order as the views, and the send handler validates in that
		// order.
		final List<Field> fields = new LinkedList<Field>();

		FieldEditText name = new FieldEditText(this, "name", "Имя*", "", "", 0, true);
		final FieldEditText email = new FieldEditText(this, "email", "email", "", "", 0,	false);
		final FieldEditText phone = new FieldEditText(this, "phone", "ваш телефон", "", "",	0, false);
		// Keys are the labels shown to the user, and values are the codes sent. "Другое" (code 2)
		// is the initial choice.
		Map<String, String> typesMap = new HashMap<String, String>(2);
		typesMap.put("Объект не существует", "1");
		typesMap.put("Другое", "2");
		FieldSelector type = new FieldSelector(this, "type", "Тип жалобы", typesMap, "Другое");
		final FieldEditText message = new FieldEditText(this, "text", "Сообщение", "", "", 0, true);
		message.setMultiLine();

		base_LL.addView(name, 0);
		fields.add(name);
		base_LL.addView(email, 1);
		fields.add(email);
		base_LL.addView(phone, 2);
		fields.add(phone);
		base_LL.addView(type, 3);
		fields.add(type);
		base_LL.addView(message, 4);
		fields.add(message);

		// Only the three contact fields are put into savable; the type and message are not.
		savable.put("name", name);
		savable.put("email", email);
		savable.put("phone", phone);

		// Reads the category_codes raw resource with a space separator. It is used below to turn
		// the id's base into the idbase parameter.
		final FieldsDescriptor descriptor = new FieldsDescriptor(getResources().openRawResource(R.raw.category_codes), " ", false);

		final Id id = getIntent().getParcelableExtra("id");

		final View.OnClickListener send = new View.OnClickListener() {

			public void onClick(final View v) {
				EMLSRequest request = new EMLSRequest("ajax/badagentadd/", "POST");
				request.setHost(Registry.get("claim_host"));
				request.setUrlEncoding(RequestExecutor.ENCODING_UTF8);

				for (Field field : fields) {
					// On the first invalid field the request is dropped, even though earlier
					// fields' values were already added to it.
					if (!field.check()) {
						showToast(field.errorMessage());
						field.requestFocus();
						return;
					}
					request.addPostParams(field.getAllValues());
				}
				request.addPostParams("idobject", id.getId());
				request.addPostParams("idbase", descriptor.getDescription(id.getBase()));
				request.addPostParams("mobile", 1);
				// Disabling the button before sending blocks duplicate complaints while the
				// request runs.
				v.setEnabled(false);
				request.execute(new RequestExecutor.Callback() {
					@Override
					public void handle(boolean success) {
						if (success) {
							JSONObject json = getSelfRequest().getJson();
							// optInt falls back to -1, so a reply without "error" counts as a
							// failure; only 0 means accepted.
							if (json.optInt("error", -1) == 0) {
								showToast("Жалоба отправлена");
								onBackPressed();
								return;
							}
							// The server's own error-message is shown if present, otherwise a
							// generic failure text.
							showToast(json.optString("error-message", "Не удалось отправить жалобу"));
						} else {
							showToast("Не удалось отправить жалобу");
						}
						// Reached on every failure path, so the user can retry.
						v.setEnabled(true);
					}
				});
			}
		};

		name.setEnterClick(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				email.requestFocus();
			}
		});

		email.setEnterClick(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				phone.requestFocus();
			}
		});

		phone.setEnterClick(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				message.requestFocus();
			}
		});

		findViewById(R.id.b_claim_send).setOnClickListener(send);
	}
}
