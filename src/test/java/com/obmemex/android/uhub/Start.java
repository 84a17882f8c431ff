/*
 * Drives one first run of the app from launch to the dashboard sections and records every screen
 * on the way. It seeds the local cloud server with a folder and four files, then walks the tips,
 * the reminder, login, the dashboard and four sections. For each screen, show() runs a frame,
 * prints the visible texts through print(), draws the window into a bitmap, lays SurfaceView
 * frames over it through surfaces(), and writes a numbered PNG. The shot counter is the only state
 * the helpers share, and it fixes the file order. The server is stopped in the finally block, so a
 * failed step does not leave it running.
 */
package com.obmemex.android.uhub;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.obmemex.android.uhub.host.Cloud;
import com.obmemex.android.uhub.host.Host;
import com.obmemex.android.uhub.host.ShadowDeviceSurfaceView;
import com.obmemex.android.uhub.view.ViewFlow;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import localcloud.LocalCloudServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: the local cloud server up with a few files, the manifest's launcher launched under
 * Robolectric, and a first run walked through (tips, reminder, login, dashboard, each section).
 * Each screen's visible texts are printed and the screen is saved under target/screens/.
 * Run with {@code mvn test -Dtest=Start}; it is not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	/**
	 * Number of the last saved screen. It is incremented before use, so the first file is 01 and
	 * the prefixes sort in the order the screens were taken.
	 */
	private int shot;

	@Test
	public void start() throws IOException {
		LocalCloudServer cloud = Cloud.start();
		String alice = "alice@mail.example";
		cloud.putFile(alice, "/SPACE/CLOUD/Documents", null);
		cloud.putFile(alice, "/SPACE/CLOUD/Documents/notes.txt", "Shopping list\n".getBytes("UTF-8"));
		// The music and video entries only need a name and a size, so they hold zeroed bytes; the
		// picture gets a real JPEG from photo() so it can be decoded.
		cloud.putFile(alice, "/SPACE/CLOUD/Music/song.mp3", new byte[2048]);
		cloud.putFile(alice, "/SPACE/CLOUD/Videos/clip.mp4", new byte[4096]);
		cloud.putFile(alice, "/SPACE/CLOUD/Photos/beach.jpg", photo());
		try {
			Activity splash = Host.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
					.setPackage(Host.app().getPackageName()));
			show(splash, "splash");
			OverflowActivity tips = Host.next();
			ViewFlow flow = (ViewFlow) tips.findViewById(R.id.viewflow);
			// Each page is selected and a frame is run before the capture, so the saved image
			// shows the page just selected and not the previous one.
			for (int i = 0; i < flow.getViewsCount(); i++) {
				flow.setSelection(i);
				Host.frame();
				show(tips, "tips page " + (i + 1));
			}
			// After the loop the selected page is the last one, and that page is where the login
			// button is looked up.
			flow.getSelectedView().findViewById(R.id.overflow_login_btn).performClick();
			// Hands the finished tips screen's result back to the splash; the activity that
			// follows is captured as a second splash.
			Host.result(tips, splash);
			Activity again = Host.next();
			show(again, "splash");
			showDialog("reminder");
			Host.press(AlertDialog.BUTTON_POSITIVE);
			LoginActivity login = Host.next();
			// This button only opens the form, so the fields are filled after a frame has run.
			login.findViewById(R.id.login_btn).performClick();
			Host.frame();
			((EditText) login.findViewById(R.id.username)).setText("alice");
			((EditText) login.findViewById(R.id.password)).setText("alice123");
			// Lets pending work run before the capture; the argument is passed to Host as it
			// stands.
			Host.settle(1500);
			show(login, "login");
			login.findViewById(R.id.login).performClick();
			// A reminder dialog appears again after login and must be accepted before the
			// dashboard is reached.
			showDialog("reminder");
			Host.press(AlertDialog.BUTTON_POSITIVE);
			DashBoardTabsActivity home = Host.next();
			Host.settle(1500);
			show(home, "dashboard");
			// Each label opens its section through Host.section, and the label's text also names
			// the screenshot.
			int[] sections = {R.string.movie, R.string.jukebox, R.string.gallery, R.string.all_files};
			for (int label : sections) {
				Activity section = Host.section(home, label);
				Host.settle(2000);
				show(section, home.getString(label));
				// The section is finished and a frame is run, so the next section is opened from
				// the dashboard again.
				section.finish();
				Host.frame();
			}
		} finally {
			Cloud.stop();
		}
	}

	/** A small JPEG, so the photo lists have a picture to show. */
	private static byte[] photo() throws IOException {
		// A 64 by 48 bitmap filled with one colour and compressed at quality 90.
		Bitmap b = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		b.eraseColor(0xff3a7bd5);
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	private void show(Activity a, String name) throws IOException {
		// The name joins the label and the class, for example "login (LoginActivity)".
		show(a.getWindow().getDecorView(), name + " (" + a.getClass().getSimpleName() + ")");
	}

	private void showDialog(String name) throws IOException {
		// Host.dialog() runs first; the dialog captured is then the latest one Robolectric
		// recorded.
		Host.dialog();
		Dialog d = ShadowDialog.getLatestDialog();
		show(d.getWindow().getDecorView(), name);
	}

	private void show(View root, String name) throws IOException {
		Host.frame();
		System.out.println("=== " + name + " ===");
		print(root);
		// Bitmap.createBitmap throws on a zero width or height. A view that was never laid out
		// therefore still has its texts printed, but no file is saved for it.
		if (root.getWidth() == 0 || root.getHeight() == 0) {
			return;
		}
		Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(screen);
		root.draw(canvas);
		surfaces(root, canvas);
		File dir = new File("target/screens");
		dir.mkdirs();
		// Worked example: "tips page 1 (OverflowActivity)" as the second shot becomes
		// 02-tips-page-1-OverflowActivity-.png, because each run of other characters turns into
		// one dash.
		File file = new File(dir, String.format("%02d-%s.png", ++shot, name.replaceAll("[^A-Za-z0-9]+", "-")));
		try (OutputStream out = new FileOutputStream(file)) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("saved " + file);
	}

	/** A SurfaceView's pixels are on its own surface: they are laid over the window's. */
	private static void surfaces(View v, Canvas canvas) {
		// Only shown SurfaceViews are overlaid. Their frame comes from the ShadowDeviceSurfaceView
		// shadow and is drawn over what root.draw left in that area.
		if (v instanceof SurfaceView && v.isShown()) {
			Bitmap frame = ((ShadowDeviceSurfaceView) Shadow.extract(v)).frame();
			// A null frame means the surface has nothing to show, so the window's own pixels stay.
			if (frame != null) {
				int[] at = new int[2];
				// The position is relative to the window, which matches the canvas origin because
				// the canvas holds the decor view.
				v.getLocationInWindow(at);
				canvas.drawBitmap(frame, at[0], at[1], null);
			}
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				surfaces(((ViewGroup) v).getChildAt(i), canvas);
			}
		}
	}

	private static void print(View v) {
		// isShown also checks the ancestors, so a hidden group silences its whole subtree.
		if (!v.isShown()) {
			return;
		}
		if (v instanceof TextView) {
			TextView t = (TextView) v;
			// An empty text falls back to the hint, so an unfilled field prints its hint. Text
			// that is only whitespace is skipped. Field values are printed in brackets and
			// untrimmed; other texts are trimmed.
			CharSequence text = t.getText().length() > 0 ? t.getText() : t.getHint();
			if (text != null && text.toString().trim().length() > 0) {
				System.out.println("  " + (v instanceof EditText ? "[" + text + "]" : text.toString().trim()));
			}
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				print(((ViewGroup) v).getChildAt(i));
			}
		}
	}
}
