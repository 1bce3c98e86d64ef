/*
 * Drives the app in Robolectric from its launcher activity through up to ten screens that the app
 * opens on its own, for a person to look at rather than to assert anything. start() makes sure a
 * server answers on port 8765, resolves the launcher, then loops. Each pass builds the activity,
 * gives it up to five seconds of real and looper time, and hands its window, plus any showing
 * dialog, to show(). show() prints the texts that collect() gathers and saves a PNG of the view
 * tree.
 */
package com.ralvetia.liveclubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.Socket;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The host's part of starting the app: Robolectric plays Android. It starts the replacement server
 * (unless one already listens), launches the manifest's LAUNCHER activity, runs the main looper and
 * follows each activity the app starts by itself, printing each screen's texts and writing its
 * picture to target/screens/. It touches nothing. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		// A connection that succeeds means some server already listens, so it is left running; any
		// failure starts one inside this JVM on the same port.
		try {
			new Socket("127.0.0.1", 8765).close();
		} catch (Exception e) {
			server.Server.start(8765);
		}
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// get(0) throws if the manifest has no LAUNCHER activity for this package, so the run
		// fails before any screen is built.
		ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(intent, 0).get(0);
		intent.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);

		// The screen counter caps the run at ten screens, so an app that keeps starting activities
		// still ends; a null next intent ends it earlier.
		for (int screen = 1; intent != null && screen <= 10; screen++) {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
			// Lets the screen's own work (server replies, delayed posts) run for a few seconds.
			Intent next = null;
			// Fifty rounds of 100 ms allow at most five seconds. The real sleep lets background
			// threads such as server calls finish, and the idle then runs what they posted to the
			// main looper. The loop stops at the first started activity.
			for (int i = 0; i < 50 && next == null; i++) {
				Thread.sleep(100);
				shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
				next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			}
			show(screen, activity.getClass().getSimpleName(), activity.getWindow().getDecorView());
			// The latest dialog is looked up across the whole application, and isShowing() leaves
			// out one that was already dismissed.
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog != null && dialog.isShowing()) {
				show(screen, activity.getClass().getSimpleName() + "-dialog", dialog.getWindow().getDecorView());
			}
			intent = next;
		}
	}

	/**
	 * Writes the texts as one console line per screen, then renders the root view into an ARGB
	 * bitmap and saves it as a full-quality PNG.
	 */
	private static void show(int screen, String name, View root) throws Exception {
		StringBuilder texts = new StringBuilder();
		collect(root, texts);
		System.out.println("Screen " + screen + ": " + name + texts);
		// Bitmap.createBitmap rejects a zero width or height, so a view that was never laid out
		// still gets a 1×1 image.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// Screen 3 showing LiveClubsMapActivity, for example, becomes
		// target/screens/3-LiveClubsMapActivity.png, and its dialog becomes
		// 3-LiveClubsMapActivity-dialog.png.
		File file = new File("target/screens/" + screen + "-" + name + ".png");
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	/**
	 * Walks the tree depth-first in layout order and appends each non-empty TextView text on a new
	 * line indented by two spaces. A view that is not VISIBLE is skipped together with all of its
	 * children, so hidden parts of the screen add nothing.
	 */
	private static void collect(View view, StringBuilder texts) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.append("\n  ").append(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
