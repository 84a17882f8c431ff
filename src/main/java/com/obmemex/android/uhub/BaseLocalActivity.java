/*
 * Abstract NavigationActivity subclass that adds nothing; its onCreate only calls the superclass.
 */
package com.obmemex.android.uhub;

import android.os.Bundle;

abstract class BaseLocalActivity extends NavigationActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

}
