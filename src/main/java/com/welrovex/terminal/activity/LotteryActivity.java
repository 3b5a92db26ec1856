/*
 * Shows the lottery site in a WebView, at the registry's host plus the lottery path, with the
 * participant's uid as the query parameter.
 */
package com.welrovex.terminal.activity;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.welrovex.terminal.R;
import com.welrovex.terminal.constant.URL;
import com.welrovex.terminal.parent.EMLSActivity;
import com.welrovex.terminal.util.Registry;
import com.welrovex.terminal.util.Storage;

/**
 * Сайт лотереи: host + lottery/ с идентификатором участника, который отправляется и при входе.
 */
public class LotteryActivity extends EMLSActivity {

	@Override
	protected void init() {
		setContentView(R.layout.activity_lottery);
		WebView lottery_WV = (WebView) findViewById(R.id.wv_lottery);
		lottery_WV.getSettings().setJavaScriptEnabled(true);
		// A plain WebViewClient keeps links that the page opens inside this WebView instead of
		// handing them to an external browser.
		lottery_WV.setWebViewClient(new WebViewClient());
		lottery_WV.loadUrl(Registry.get("host") + URL.LOTTERY_SITE + "?uid=" + Storage.lotteryUid());
	}
}
