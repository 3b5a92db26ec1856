/*
 * Pages through realty objects in a ViewPager. The ids passed in the intent pick the objects from
 * Storage, and each page is a RealtyViewFragment built when the adapter asks for it. The pager
 * then opens at the requested index. Navigation buttons on every page share one listener, which
 * moves the pager by the step stored in the button's tag.
 */
package com.welrovex.terminal.activity;

import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;

import com.welrovex.terminal.R;
import com.welrovex.terminal.fragment.RealtyViewFragment;
import com.welrovex.terminal.holder.Id;
import com.welrovex.terminal.parent.EMLSActivity;
import com.welrovex.terminal.util.Storage;

import java.util.Arrays;

/**
 * Карточка объекта: по странице RealtyViewFragment на каждый объект из extra "ids",
 * открывается на странице "index".
 */
public class RealtyViewActivity extends EMLSActivity {

	private ViewPager pager;

	// Тег кнопки навигации — шаг листания: 1 вперёд, -1 назад.
	private final View.OnClickListener navigationClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			pager.setCurrentItem(pager.getCurrentItem() + (Integer) v.getTag(), true);
		}
	};

	@Override
	protected void init() {
		setContentView(R.layout.activity_realty_view);
		Parcelable[] extra = getIntent().getParcelableArrayExtra("ids");
		// Turns the Parcelable array into an Id[] so that each position indexes a typed id; the
		// "ids" extra is required.
		final Id[] ids = Arrays.copyOf(extra, extra.length, Id[].class);
		final DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		pager = (ViewPager) findViewById(R.id.vp_realty_view);
		pager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				RealtyViewFragment fragment = new RealtyViewFragment();
				// The last two arguments count the pages before and after this one: with 5 ids,
				// position 0 gets 0 and 4, and position 4 gets 4 and 0.
				fragment.init(Storage.objects().opt(ids[position]), metrics, navigationClick,
						position, ids.length - 1 - position);
				return fragment;
			}

			@Override
			public int getCount() {
				return ids.length;
			}
		});
		// Without an "index" extra the pager opens at the first page.
		pager.setCurrentItem(getIntent().getIntExtra("index", 0));
	}
}
