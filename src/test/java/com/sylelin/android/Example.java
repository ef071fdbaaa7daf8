/*
 * Runs an activity the way an app would use Apps: make it, pass it the activity, set its view as
 * the content and call load. The test waits for the first boxes and then moves the main looper on
 * eight seconds. It then prints each box with its ad type and position, nesting the ads inside
 * roll boxes.
 */
package com.sylelin.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** The example (README): an app's Activity showing the ads of the stand-in ad server on 127.0.0.1:8086. */
@RunWith(RobolectricTestRunner.class)
public class Example {
	public static class ExampleActivity extends Activity {
		Apps apps;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			apps = new Apps();
			apps.setActivity(this);
			setContentView(apps.getView());
			apps.load();
		}
	}

	@Test
	public void run() throws Exception {
		Apps.host = "http://127.0.0.1:8086/adapi";
		ExampleActivity act = Robolectric.buildActivity(ExampleActivity.class).setup().get();
		// Fails after about five seconds if no box appears.
		AppsTest.waitFor(() -> act.apps.getView().getChildCount() > 0);
		// Eight seconds reaches 8000 ms, the point where AppsTest expects roll boxes to start
		// showing an ad.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
		System.out.println("The screen holds:");
		print(act.apps.getView(), "");
	}

	private static void print(ViewGroup layout, String indent) {
		for (int i = 0; i < layout.getChildCount(); i++) {
			ViewGroup box = (ViewGroup) layout.getChildAt(i);
			AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) box.getLayoutParams();
			View ad = box.getChildAt(0);
			// A box whose first child is a plain AbsoluteLayout is treated as a roll box, and its
			// children are printed one level deeper.
			boolean roll = ad != null && ad.getClass() == AbsoluteLayout.class;
			String kind = roll ? "roll box, showing:" : ad.getClass().getSimpleName()
					+ (box.getChildCount() > 2 ? " with close button" : "");
			System.out.println(indent + kind + " at x=" + lp.x + " y=" + lp.y + " width=" + lp.width + " height=" + lp.height);
			if (roll) print(box, indent + "  ");
		}
	}
}
