package com.eldetra.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.eldetra.R;

/**
 * Base of the app's screens. setContentView(int) looks up the title bar's back button (closing the
 * screen unless a subclass sets its own listener) and then calls initView(), so the views are
 * there right after setContentView returns.
 */
public abstract class BaseActivity extends Activity implements View.OnClickListener {
	protected Context mContext;
	protected ImageView image_back_button;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		image_back_button = (ImageView) findViewById(R.id.image_back_button);
		if (image_back_button != null) {
			image_back_button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}
		initView();
	}

	protected abstract void initView();

	@Override
	public abstract void onClick(View v);

	public void startActivity(Class<?> cls) {
		startActivity(new Intent(this, cls));
	}
}
