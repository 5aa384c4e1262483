/*
 * Drives a launcher start the way a device would, under Robolectric with native graphics.
 * LoadingActivity is built from a MAIN/LAUNCHER intent, and the main looper is advanced past the
 * splash delay so the splash starts MainActivity. That started intent is then replayed into a real
 * MainActivity. After giving background work time, the code walks the decor view to print every
 * shown, non-empty text, then renders the same view into a bitmap saved as a PNG.
 */
package com.mo8.appremove;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

/**
 * The launcher's part for `bash stubs/start.sh` (not a test: the test command doesn't run it). It starts
 * LoadingActivity as the launcher does, lets the splash hand over to MainActivity, prints the main
 * screen's visible texts and writes a PNG of it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

	@Test
	public void launch() throws Exception {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		Robolectric.buildActivity(LoadingActivity.class, launch).setup();
		// Two seconds of looper time let the splash's delayed hand-over run; until then no
		// activity has been started.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Intent main = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		Activity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
		// The lists are read and the storage figure animates on background threads.
		for (int i = 0; i < 50; i++) {
			// Real sleeps let the worker threads make progress, while idleFor runs what they
			// posted to the main looper; 50 rounds give about five seconds of each.
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		View screen = activity.getWindow().getDecorView();
		System.out.println("== " + activity.getClass().getSimpleName() + ": visible texts");
		printTexts(screen);

		// The bitmap takes the decor view's size as laid out by setup, and ARGB_8888 keeps full
		// colour for the PNG.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// The path comes from the screenshot system property, falling back to
		// target/main-screen.png relative to the working directory.
		File png = new File(System.getProperty("screenshot", "target/main-screen.png")).getAbsoluteFile();
		OutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("== screenshot: " + png);
	}

	/**
	 * Depth-first walk: a view that isn't shown is skipped together with its whole subtree, since
	 * none of its descendants can be shown either.
	 */
	private static void printTexts(View view) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printTexts(group.getChildAt(i));
			}
		}
	}
}
