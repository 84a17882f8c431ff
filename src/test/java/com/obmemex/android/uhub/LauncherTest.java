/*
 * Starts the app the way the home screen does, with a MAIN/LAUNCHER intent limited to the app's
 * package. The splash page must show its progress bar and then hand over to the tips page, whose
 * ViewFlow holds four views.
 */
package com.obmemex.android.uhub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.obmemex.android.uhub.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

	@Test
	public void launcherFromTheManifestShowsTheSplashAndTheTips() {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(Host.app().getPackageName());
		SpaceInitActivity splash = Host.launch(main);
		assertTrue(splash.findViewById(R.id.space_load_progressBar).getVisibility() == View.VISIBLE);
		OverflowActivity tips = Host.next();
		assertEquals(4, ((com.obmemex.android.uhub.view.ViewFlow) tips.findViewById(R.id.viewflow)).getViewsCount());
	}
}
