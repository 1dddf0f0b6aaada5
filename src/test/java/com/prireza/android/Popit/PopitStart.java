package com.prireza.android.Popit;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The app's start under Robolectric, its host here (the README's start command, not a test):
 * launches the manifest's launcher activity as Android would, lets the splash run its three
 * seconds, follows the intent it starts to the activity that resolves it, and saves a picture of
 * each screen as target/start-1-splash.png and target/start-2-menu.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PopitStart {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity splash = launchAndShow(launch, "target/start-1-splash.png");
		Intent next;
		while ((next = shadowOf(app).getNextStartedActivity()) == null) {
			Thread.sleep(100);
		}
		System.out.println("splash finished: " + splash.isFinishing() + ", started " + next.getAction());
		launchAndShow(next, "target/start-2-menu.png");
	}

	@SuppressWarnings("unchecked")
	private static Activity launchAndShow(Intent intent, String picture) throws Exception {
		String name = RuntimeEnvironment.getApplication().getPackageManager()
				.resolveActivity(intent, 0).activityInfo.name;
		Activity activity = Robolectric.buildActivity(
				(Class<Activity>) Class.forName(name), intent).setup().get();
		shadowOf(activity.getMainLooper()).idle();
		View screen = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(picture)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("started " + name + ", picture " + picture);
		return activity;
	}
}
