package com.welvano.medusa;

import android.app.Activity;
import android.os.Bundle;

/**
 * Temporary home candidate that MedusaSettings enables around the home chooser, so the chooser
 * offers a choice again. Chosen, it only finishes.
 */
public class ResetHome extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		finish();
	}
}
