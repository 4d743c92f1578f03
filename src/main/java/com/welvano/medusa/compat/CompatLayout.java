package com.welvano.medusa.compat;

import android.app.Activity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * For API levels below 11, where no action bar can be hidden: the screen goes without a title bar,
 * and with FLAG_FULLSCREEN (2) among the flags, full screen.
 */
public class CompatLayout {

	public static final int FLAG_FULLSCREEN = 0x2;

	private final Activity activity;
	private final int flags;

	private CompatLayout(Activity activity, int flags) {
		this.activity = activity;
		this.flags = flags;
	}

	public static CompatLayout wrap(Activity activity, View anchorView, int flags) {
		return new CompatLayout(activity, flags);
	}

	public void apply() {
		activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
		if ((flags & FLAG_FULLSCREEN) != 0) {
			activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}
}
