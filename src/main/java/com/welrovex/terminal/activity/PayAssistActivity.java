/*
 * Collects last name, name, email and amount, checks them, and posts them to
 * "v1.1/billing/moneyaddassist/". If the response has error 0, a payment URL is built from the
 * returned fields and opened with ACTION_VIEW, and the screen closes. Any other error shows the
 * server's message or a fallback text. The sending flag and the disabled button stop a second
 * request from starting while one is in flight.
 */
package com.welrovex.terminal.activity;

import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.welrovex.terminal.R;
import com.welrovex.terminal.parent.EMLSActivity;
import com.welrovex.terminal.parent.RequestExecutor;
import com.welrovex.terminal.util.EMLSRequest;
import com.welrovex.terminal.util.EMLSSignedRequest;
import com.welrovex.terminal.util.Utils;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PayAssistActivity extends EMLSActivity
{
    private EditText lastName_ET;
    private EditText name_ET;
    private EditText email_ET;
    private EditText sum_ET;

    private Button pay_B;

    /**
     * Set just before the request runs and cleared first in its callback, so click() ignores
     * repeated submits in between.
     */
    private boolean sending;

    @Override
    protected void init()
    {
        setContentView(R.layout.activity_payassist);

        lastName_ET = (EditText) findViewById(R.id.et_payassist_lastname);
        name_ET = (EditText) findViewById(R.id.et_payassist_name);
        email_ET = (EditText) findViewById(R.id.et_payassist_email);
        sum_ET = (EditText) findViewById(R.id.et_payassist_sum);
        pay_B = (Button) findViewById(R.id.b_payassist_pay);

        // The keyboard stays hidden when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        savable.put("last_name", lastName_ET);
        savable.put("name", name_ET);
        savable.put("email", email_ET);
        savable.put("sum", sum_ET);

        sum_ET.setOnKeyListener(new View.OnKeyListener()
        {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                // Enter submits the form only on key down, so one press does not fire twice.
                if(event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER)
                {
                    click();
                    return true;
                }
                return false;
            }
        });
        pay_B.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                click();
            }
        });
    }

    private void click()
    {
        if(!sending)
        {
            final EMLSRequest request = new EMLSSignedRequest("v1.1/billing/moneyaddassist/", "POST");
            String lastName = lastName_ET.getText().toString().trim();
            String name = name_ET.getText().toString().trim();
            String email = email_ET.getText().toString().trim();
            String sum = sum_ET.getText().toString().trim();
            // All four trimmed fields are required, and the email must pass Utils.checkEmail. The
            // sum is not checked here.
            if(lastName.length() == 0 || name.length() == 0 || email.length() == 0 || sum.length() == 0)
            {
                showToast(R.string.fill_all_fields);
            }
            else if(!Utils.checkEmail(email))
            {
                showToast(R.string.wrong_email_format);
            }
            else
            {
                request.addPostParams("pay_last_name", lastName);
                request.addPostParams("pay_name", name);
                request.addPostParams("pay_email", email);
                request.addPostParams("pay_summa", sum);

                sending = true;
                pay_B.setEnabled(false);
                head.startLoading();

                request.execute(new RequestExecutor.Callback()
                {
                    @Override
                    public void handle(boolean success)
                    {
                        // The form is unlocked before the response is parsed, so a failure at any
                        // point below still allows a retry.
                        sending = false;
                        pay_B.setEnabled(true);
                        head.finishLoading();

                        if(!success)
                        {
                            showToast(R.string.try_pay_later);
                        }
                        else
                        {
                            try
                            {
                                JSONArray arr = request.getJsonArray();
                                JSONObject obj = arr.getJSONObject(0);
                                obj = obj.getJSONObject("moneyaddassist");

                                // A response object without an "error" key gives no feedback at
                                // all.
                                if(obj.has("error"))
                                {
                                    switch(obj.getInt("error"))
                                    {
                                        case 0: //success
                                            // Builds the URL as url + "?" followed by key=value&
                                            // for each remaining key, skipping five keys, with
                                            // values encoded as CP1251, then ends with
                                            // MobileDevice=2. For example:
                                            // url?K1=v1&K2=v2&MobileDevice=2, where v1 and v2 are
                                            // the encoded values.
                                            StringBuilder sb = new StringBuilder(obj.getString("url") + "?");

                                            Iterator<String> iterator = obj.keys();
                                            while(iterator.hasNext())
                                            {
                                                String key = iterator.next();
                                                if("error".equals(key) || "url".equals(key) || "MiddleName".equals(key)
                                                        || "Address".equals(key) || "URL_RETURN".equals(key))
                                                {
                                                    continue;
                                                }
                                                sb.append(key).append('=').append(RequestExecutor.encodeParameter(obj.getString(key), RequestExecutor.ENCODING_CP1251)).append('&');
                                            }
                                            sb.append("MobileDevice=2");
                                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(sb.toString())));
                                            // The screen closes once the payment page has been
                                            // handed to the browser.
                                            finish();
                                            break;
                                        default: //some error
                                            // An empty or missing error-message falls back to the
                                            // generic try-later text.
                                            String errorMessage = obj.optString("error-message");
                                            showMessage(errorMessage.length() == 0? getString(R.string.try_pay_later)
                                                    : errorMessage);
                                    }
                                }
                            } catch (JSONException e)
                            {
                                // A response missing the expected array, object or keys is treated
                                // like a failed request.
                                showToast(R.string.try_pay_later);
                            }
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        // The custom transition is set after super, which starts the closing of the screen.
        overridePendingTransition(R.anim.start_balance_activity, R.anim.finish_pay_activities);
    }
}
