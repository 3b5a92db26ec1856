/*
 * Shows a support form prefilled with the stored user's name and email, and posts the typed
 * message to the feedback endpoint. The send handler builds a POST request, shows loading and
 * disables the button until the callback, then reads the "feedback" object of the first response
 * element to choose between a success message and the server's error text.
 */
package com.welrovex.terminal.activity;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.welrovex.terminal.R;
import com.welrovex.terminal.holder.User;
import com.welrovex.terminal.parent.EMLSActivity;
import com.welrovex.terminal.parent.RequestExecutor;
import com.welrovex.terminal.util.EMLSRequest;
import com.welrovex.terminal.util.Storage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Окно технической поддержки.<br/>
 * Через данное окно пользователь может отправить сообщение в саппорт.
 */
public class SupportActivity extends EMLSActivity {
	
	@Override
	protected void init() {
		setContentView(R.layout.activity_support);
		final EditText name_ET = (EditText) findViewById(R.id.et_support_name);
		final EditText email_ET = (EditText) findViewById(R.id.et_support_email);
		final EditText message_ET = (EditText) findViewById(R.id.et_support_message);
		final Button send_B = (Button) findViewById(R.id.button);

		final User user = Storage.user();
		name_ET.setText(user.fio);
		email_ET.setText(user.mail);
		
		// Закрыть клавиатуру при нажатии на пустую область  
		findViewById(R.id.rl_support_base).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				closeKeyBoard(message_ET);
			}
		});

		// Отправить сообщение
		send_B.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// When checkEmpty reports the message field, only a toast is shown and no request
				// is built.
				if(checkEmpty(message_ET)) {
					showToast(R.string.input_your_message);
				}
				else {
					String name = name_ET.getText().toString().trim();
					String email = email_ET.getText().toString().trim();
					final EMLSRequest request = new EMLSRequest("v1.1/feedback/", "POST");
	    			request.addPostParams("user_id", String.valueOf(user.id));
					// Name and email are sent only when non-empty after trimming; user_id, message
					// and user_os are always sent.
					if(!name.equals("")) { request.addPostParams("user_name", name); }
					if(!email.equals("")) { request.addPostParams("user_email", email); }
					request.addPostParams("message", message_ET.getText().toString().trim());
					request.addPostParams("user_os", "android");
	    			head.startLoading();
	    			// The button stays disabled until the callback re-enables it, so repeated taps
	    			// cannot queue duplicate submissions.
	    			send_B.setEnabled(false);
	    			request.execute(new RequestExecutor.Callback() {
						@Override
						public void handle(boolean success) {
							// The success flag is not consulted; the parsed response alone decides
							// which message appears.
							head.finishLoading();
			    			send_B.setEnabled(true);
			    			try {
								JSONObject feedback = request.getJsonArray().getJSONObject(0).getJSONObject("feedback");
								// An error value of 0 means the message was accepted; any other
								// value shows the server's error-message text.
								if(feedback.getInt("error") == 0) {
									showMessage(getString(R.string.message_send), true);
								}
								else {
									showMessage(feedback.getString("error-message"));
								}
							} 
			    			catch (JSONException e) {
			    				// A missing element or key in the response ends here with a
			    				// generic failure toast.
			    				showToast(R.string.unsuccessful_sending);
							}
			    			
						}
					});
				}
			}
		});
		savable.put("question", message_ET);
	}
}
