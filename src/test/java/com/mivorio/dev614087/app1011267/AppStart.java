/*
 * Finds every launcher activity in the app's own package and builds each one through setup, then
 * drains pending main-looper work. It prints the visible texts and WebView addresses of the view
 * tree and writes a PNG of the decor view under target/screens. The test fails when no launcher
 * entry exists or when an activity throws while starting.
 */
package com.mivorio.dev614087.app1011267;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The start command: starts each launcher entry of the manifest, prints what it shows, saves a screenshot. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
	@Test
	public void startsEachLauncherEntry() throws Exception {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(RuntimeEnvironment.getApplication().getPackageName());
		List<ResolveInfo> entries = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
		assertFalse("no launcher entry", entries.isEmpty());
		for (ResolveInfo entry : entries) {
			Intent intent = new Intent(main).setClassName(entry.activityInfo.packageName, entry.activityInfo.name);
			Activity activity = Robolectric.buildActivity(Class.forName(entry.activityInfo.name).asSubclass(Activity.class), intent).setup().get();
			// Runs posted callbacks so the tree shows what the activity displays once started.
			shadowOf(Looper.getMainLooper()).idle();
			View root = activity.getWindow().getDecorView();
			StringBuilder texts = new StringBuilder();
			collect(root, texts);
			System.out.println("== " + entry.activityInfo.name + "\n" + texts);
			// A view not yet measured has zero size, which createBitmap rejects, so each side is
			// at least one pixel.
			Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			// Named by the simple class name, so an entry ending in .MainActivity is saved as
			// MainActivity.png.
			File png = new File("target/screens/" + entry.activityInfo.name.substring(entry.activityInfo.name.lastIndexOf('.') + 1) + ".png");
			png.getParentFile().mkdirs();
			try (FileOutputStream out = new FileOutputStream(png)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("screenshot: " + png);
		}
	}

	private static void collect(View view, StringBuilder texts) {
		// A hidden or gone view skips its whole subtree.
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.append("  ").append(((TextView) view).getText()).append('\n');
		if (view instanceof WebView) texts.append("  [page] ").append(((WebView) view).getUrl()).append('\n');
		if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
	}
}
