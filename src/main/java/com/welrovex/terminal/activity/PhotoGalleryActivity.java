/*
 * Shows a swipeable gallery of the image URLs passed in the "urls" intent extra, starting at the
 * "index" extra. The adapter setup is posted to the pager, so it runs from the pager's message
 * queue rather than inside init. Each page is a PhotoView filled by a shared ElGreco container,
 * and the header loading indicator starts when a page is created and stops in the loader callback
 * when an image is set. Each page change rewrites the header counter and broadcasts the intent
 * extras with the new index.
 */
package com.welrovex.terminal.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.welrovex.terminal.R;
import com.welrovex.terminal.app.EMLSApp;
import com.welrovex.terminal.constant.BroadcastConstants;
import com.welrovex.terminal.parent.EMLSActivity;
import com.welrovex.terminal.util.BugFixedViewPager;
import com.welrovex.terminal.util.ElGreco;

import uk.co.senab.photoview.PhotoView;

public class PhotoGalleryActivity extends EMLSActivity {

	@Override
	protected void init() {
		setContentView(R.layout.activity_photo_gallery);
		head.setTransparentBackground(true);
		// The base label is captured once, so each page change rebuilds the counter from it
		// instead of appending another counter.
		final String label = head.getLabel();

		final BugFixedViewPager pager = (BugFixedViewPager) findViewById(R.id.vp_gallery);
		pager.post(new Runnable() {
			@Override
			public void run() {
				final String[] urls = getIntent().getStringArrayExtra("urls");
				final int index = getIntent().getIntExtra("index", 0);

				pager.setAdapter(new SamplePagerAdapter(urls));
				pager.setCurrentItem(index);
				pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
					@Override
					public void onPageSelected(int position) {
						head.setLabel(label + " (" + (position + 1) + " из " + urls.length + ")");
						// The current position is written back into the intent and broadcast with
						// code SHOW_IMAGE, so listeners and a recreated activity see the latest index.
						getIntent().putExtra("index", position);
						EMLSApp.broadcast(BroadcastConstants.SHOW_IMAGE, getIntent().getExtras());
					}

					@Override
					public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
					}

					@Override
					public void onPageScrollStateChanged(int state) {
					}
				});
				// The listener is attached after setCurrentItem, so the first page's label is set
				// here directly; for example, index 2 with 5 urls shows label + " (3 из 5)".
				head.setLabel(label + " (" + (index + 1) + " из " + urls.length + ")");
			}
		});
	}

	class SamplePagerAdapter extends PagerAdapter {
		private final String[] urls;
		private final ElGreco.Container imagesLoader;

		public SamplePagerAdapter(String[] urls) {
			this.urls = urls;
			// One loader container serves all pages of this adapter and is given the broken
			// drawable through setBroken.
			this.imagesLoader = ElGreco.withContainer();
			this.imagesLoader.setBroken(BitmapFactory.decodeResource(getResources(), R.drawable.broken));
			this.imagesLoader.setCallback(new ElGreco.Callback() {
				@Override
				public void onImageSets(Bitmap result, ImageView view, String url) {
					head.finishLoading();
				}
			});
		}

		@Override
		public int getCount() {
			return urls.length;
		}

		@Override
		public View instantiateItem(ViewGroup container, int position) {
			// A new PhotoView is made for every instantiation; destroyItem removes it, and
			// isViewFromObject works because the view itself is returned as the page key.
			PhotoView photoView = new PhotoView(container.getContext());
			container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			imagesLoader.obtain(urls[position], photoView);
			// Paired with finishLoading in the loader callback, which runs when the image for this
			// page is set.
			head.startLoading();
			return photoView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}
}
