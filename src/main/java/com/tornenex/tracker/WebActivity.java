/*
 * Hosts a WebView that shows one page named by the starting intent, with a title from the intent
 * above it. Links followed inside the page stay in the same view. The back key walks back through
 * their history before leaving. The on-screen back button closes the screen at once with a
 * slide-out animation, and the WebView is destroyed together with the activity.
 */
package com.tornenex.tracker;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import com.tornenex.PublicVersionTracker.R;
import com.tornenex.tracker.service.TorneNexApplication;
import com.tornenex.tracker.utils.TrackerLog;

/**
 * In-app page (discover, about, firmware notes): shows the page at extra "url" under the title in
 * extra "title". Pages on the tracker server's own address (the discover pages) go through the
 * server setting; other addresses load as given.
 */
public class WebActivity extends BaseActivity implements View.OnClickListener {

	private ImageButton backBtn;
	private TextView titleTv;
	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web);
		TorneNexApplication.getInstance().addActivity(this);
		backBtn = (ImageButton) findViewById(R.id.iv_back);
		titleTv = (TextView) findViewById(R.id.web_title_tv);
		webView = (WebView) findViewById(R.id.web_wv);
		backBtn.setOnClickListener(this);

		String title = getIntent().getStringExtra("title");
		// Without a title extra, the layout's own text stays.
		if (title != null) {
			titleTv.setText(title);
		}
		// WebView has JavaScript off by default; pages that need scripts depend on this line.
		webView.getSettings().setJavaScriptEnabled(true);
		// Links open in this view rather than in the browser.
		webView.setWebViewClient(new WebViewClient());

		String url = getIntent().getStringExtra("url");
		// With no url extra, the view stays blank.
		if (url != null) {
			TrackerLog.println(TrackerLog.getFileLineMethod(), "url = " + url);
			webView.loadUrl(url);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps through the page history first; only on the first page does it fall through
		// to the default handling, which closes the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		if (v == backBtn) {
			finish();
			// An enter animation of 0 means the screen coming back appears without animation; only
			// this one slides out.
			overridePendingTransition(0, R.anim.activity_bottom_out);
		}
	}

	@Override
	protected void onDestroy() {
		TorneNexApplication.getInstance().removeActivity(this);
		// Releases the WebView's resources; the view must not be touched after this.
		webView.destroy();
		super.onDestroy();
	}
}
