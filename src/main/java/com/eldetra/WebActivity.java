/*
 * Shows one help page in a WebView, chosen by the integer "mode" extra and the device language,
 * and keeps every followed link inside the same view.
 */
package com.eldetra;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.eldetra.base.BaseActivity;
import com.eldetra.widget.ProgressWebView;

import java.util.Locale;

public class WebActivity extends BaseActivity{
	ProgressWebView webView;
	TextView text_title;
	int mode;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A missing extra gives 0, the installation page.
		mode = getIntent().getIntExtra("mode", 0);
		setContentView(R.layout.activity_web);
	}
	
	@Override
	public void onClick(View v) {
		
	}
	
	@Override
	protected void initView() {
		text_title = (TextView)findViewById(R.id.text_title);
		webView = (ProgressWebView)findViewById(R.id.webView);
		webView.setWebViewClient(new WebViewClient(){
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Every link loads in this WebView instead of an outside browser; returning true
				// marks the URL as handled.
				view.loadUrl(url);
				return true;
			}
		});
		webView.getSettings().setJavaScriptEnabled(true);
		// 获取系统语言
		Locale locale = getResources().getConfiguration().locale;
		// The language code picks the page variant, e.g. "de" in mode 2 loads faq_de.html. A mode
		// outside 0 to 3 leaves the title empty and loads nothing.
		String lang = locale.getLanguage();
		switch (mode) {
		// 安装说明
		case 0:
			text_title.setText(R.string.setup_instruction);
			webView.loadUrl("http://www.doorbell-support.example/support/az_" + lang + ".html");
			break;
		// 产品说明书
		case 1:
			text_title.setText(R.string.product_manuals);
			webView.loadUrl("http://www.doorbell-support.example/support/cp_" + lang + ".html");
			break;
		// 常见问题
		case 2:
			text_title.setText(R.string.faq);
			webView.loadUrl("http://www.doorbell-support.example/support/faq_" + lang + ".html");
			break;
		// 关于我们
		case 3:
			text_title.setText(R.string.about_me);
			webView.loadUrl("http://www.doorbell-support.example/support/about_" + lang + ".html");
			break;
		}
		
	}
}
