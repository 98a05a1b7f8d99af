package com.dalmelia.falle.full;

/*
 * Stand-in for an ad network's banner. No ad network is named in this project, so this contacts
 * none: it shows a plain placeholder bar with the word "Ad" at the bottom of the screen.
 */

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdManager {
	private TextView banner;

	public AdManager(Main main) {
		banner = new TextView(main);
		banner.setText("Ad");
		banner.setGravity(Gravity.CENTER);
		banner.setTextColor(Color.BLACK);
		banner.setBackgroundColor(Color.rgb(255, 200, 0));
		banner.setVisibility(View.GONE);
		int height = Math.round(50 * main.getResources().getDisplayMetrics().density);
		main.addContentView(banner, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, height, Gravity.BOTTOM));
	}

	public void show() {
		banner.setVisibility(View.VISIBLE);
	}

	public void hide() {
		banner.setVisibility(View.GONE);
	}
}
