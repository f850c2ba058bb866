/*
 * Shows a list of image files full screen, one per page. The paths and start position are read
 * from the intent before setContentView, because BaseActivity's setContentView calls initView,
 * which builds the pager from them. Each page is a fresh ImageView decoded from its file and added
 * to the pager's container. destroyItem removes it again, and isViewFromObject works because the
 * page object is the view itself.
 */
package com.eldetra;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.eldetra.base.BaseActivity;
import com.eldetra.utils.ImageUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * Shows the pictures of "filePaths" full screen, one page each, starting at "index".
 */
public class ScreenshotDetailActivity extends BaseActivity {
	ViewPager viewPager;
	ArrayList<String> filePaths;
	int index;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		filePaths = getIntent().getStringArrayListExtra("filePaths");
		// Defaults to 0, the first page, when the extra is absent.
		index = getIntent().getIntExtra("index", 0);
		setContentView(R.layout.activity_screenshot_detail);
	}

	@Override
	protected void initView() {
		viewPager = (ViewPager) findViewById(R.id.viewPager);
		viewPager.setAdapter(new ImagePagerAdapter());
		// ViewPager clamps a start index past the end to the last page.
		viewPager.setCurrentItem(index);
	}

	@Override
	public void onClick(View v) {
	}

	private class ImagePagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return filePaths.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			DisplayMetrics metrics = getResources().getDisplayMetrics();
			ImageView imageView = new ImageView(mContext);
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			// Decoded no larger than the screen.
			imageView.setImageBitmap(ImageUtils.getBitmap(new File(filePaths.get(position)),
					metrics.widthPixels, metrics.heightPixels));
			// It is added at full size with FIT_CENTER, so the whole picture shows centred without
			// cropping.
			container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			return imageView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}
}
