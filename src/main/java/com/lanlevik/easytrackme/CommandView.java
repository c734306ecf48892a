/*
 * Builds a vertical LinearLayout that centres an ImageView above a centred TextView, both sized to
 * their content, with the same padding on every side.
 */
package com.lanlevik.easytrackme;

import android.content.Context;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A command button of the live screen's bar: the icon over its label. The screen swaps both
 * through imageView and textView.
 */
public class CommandView extends LinearLayout {

	public ImageView imageView;
	public TextView textView;

	public CommandView(Context context, int icon, String text) {
		super(context);
		setOrientation(LinearLayout.VERTICAL);
		setGravity(Gravity.CENTER);
		// Four density-independent pixels in real pixels, truncated: density 2.0 gives 8, density
		// 1.5 gives 6.
		int padding = (int) (4 * context.getResources().getDisplayMetrics().density);
		setPadding(padding, padding, padding, padding);

		imageView = new ImageView(context);
		imageView.setImageResource(icon);
		addView(imageView, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		textView = new TextView(context);
		textView.setText(text);
		textView.setGravity(Gravity.CENTER);
		addView(textView, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}
}
