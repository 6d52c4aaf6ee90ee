/*
 * Picks the landscape or portrait background drawable from the activity's current orientation and
 * applies it to its container view, running on the UI thread so any thread can call it.
 */
package com.telnoro.ui;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.ViewGroup;

import com.telnoro.R;

public class UIUtils {

	public static void updateBackground(final Activity context) {
		context.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ViewGroup background = (ViewGroup) context.findViewById(R.id.container);
				// Layouts without a container view are left unchanged.
				if (background != null) {
					int bgResId = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? R.drawable.background_landscape
							: R.drawable.background_portrait;

					background.setBackgroundResource(bgResId);
				}
			}
		});
	}

}
