/*
 * Drives the app's start path under Robolectric with native graphics. It launches the `first`
 * activity, waits for its ad request, advances the main looper three seconds so the shortcut
 * dialog appears, confirms it, visits every guide page, taps through to the main screen and waits
 * for the shop pictures. At each stop, show prints the visible texts and saves a numbered PNG of
 * the window. The shots counter is the only state shared across calls, and it fixes the order of
 * the files.
 */
package com.norsarel.view;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app as a user would (README: the start command): the API stand-in on a free port, the
 * launcher `first`, the shortcut dialog, the guide, the main screen. Prints the texts each screen shows
 * and writes a PNG of each to target/screens/.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppHarness {
	/**
	 * Counts the screenshots taken so far. show increments it before building the name, so the
	 * files run 01, 02 and onward in call order.
	 */
	private int shots;

	@Test
	public void start() throws Exception {
		System.out.println("API stand-in at " + server.base());
		setLocation(23.0210, 113.7520); // the device knows where it is
		first splash = Robolectric.buildActivity(first.class).setup().get();
		waitForRequest("/api/shop/shop_ad.php");
		show("splash", splash.getWindow().getDecorView());
		// Moves the looper's clock forward so work the splash posted with a delay can run. The
		// dialog read on the next line comes from that work.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		Dialog dialog = ShadowDialog.getLatestDialog();
		show("shortcut dialog", dialog.getWindow().getDecorView());
		dialog.findViewById(R.id.dialog_ok).performClick();
		WelcomeActivity guide = next(splash, WelcomeActivity.class);
		ViewPager pager = (ViewPager) guide.findViewById(R.id.viewpager);
		for (int page = 0; page < pager.getAdapter().getCount(); page++) {
			pager.setCurrentItem(page, false);
			idle();
			show("guide page " + (page + 1), guide.getWindow().getDecorView());
		}
		// Every pager child that has a click listener is tapped, so the test does not need to know
		// which guide page holds the button that leaves the guide.
		for (int i = 0; i < pager.getChildCount(); i++) {
			if (pager.getChildAt(i).hasOnClickListeners()) pager.getChildAt(i).performClick();
		}
		Activity main = next(guide, Index_Menu.class);
		waitForRequest("/api/shop/shop_tuijian.php");
		waitUntil(() -> picturesShown(main.getWindow().getDecorView())); // the shop tiles' pictures come after the list
		show("main screen", main.getWindow().getDecorView());
	}

	/**
	 * Returns true once no news_pic image still shows the empty_photo placeholder, comparing
	 * drawables by constant state. It returns false at the first placeholder found, and a tree
	 * with no news_pic views at all counts as shown.
	 */
	private static boolean picturesShown(View view) {
		if (view.getId() == R.id.news_pic) {
			Drawable d = ((ImageView) view).getDrawable();
			return d.getConstantState() != view.getResources().getDrawable(R.drawable.empty_photo, null).getConstantState();
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			if (!picturesShown(((ViewGroup) view).getChildAt(i))) return false;
		}
		return true;
	}

	private void show(String name, View root) throws Exception {
		idle();
		StringBuilder texts = new StringBuilder();
		collect(root, texts);
		System.out.println("== " + name + ":" + texts);
		// A dialog's decor view may not have been laid out yet. It is measured at exactly 480 px
		// wide and at most 800 px tall so the bitmap gets a size.
		if (root.getWidth() == 0) {
			root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
			root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
		}
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File dir = new File("target/screens");
		dir.mkdirs();
		// For example, the second call, named "shortcut dialog", writes 02-shortcut-dialog.png.
		File file = new File(dir, String.format("%02d-%s.png", ++shots, name.replace(' ', '-')));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("   written " + file);
	}

	private static void collect(View view, StringBuilder texts) {
		// A view that is not VISIBLE is skipped together with its whole subtree, so hidden texts
		// never reach the output.
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.append(" [").append(((TextView) view).getText()).append(']');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
		}
	}
}
