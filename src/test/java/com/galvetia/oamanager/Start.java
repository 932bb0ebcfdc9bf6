/*
 * Runs the app's launcher screen once against the test server and dumps what it shows. It starts
 * TestServer and resolves the launcher intent through the package manager. It opens that activity
 * and waits until the server has logged the index.php checkin call. It then prints the screen's
 * class name and all its texts. Finally it renders the decor view into an ARGB bitmap and writes
 * it as a PNG.
 */
package com.galvetia.oamanager;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start (not a test: run it with `mvn -q test -Dtest=Start`): starts the server replacement,
 * launches the manifest's launcher activity in Robolectric, prints the texts it shows and saves its
 * picture to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		TestServer.start();
		Intent launch = TestServer.app().getPackageManager().getLaunchIntentForPackage(TestServer.app().getPackageName());
		Activity screen = TestServer.open(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch);
		// The wait means the printout and the picture are taken only after the screen has made its
		// checkin call, not while it is still starting.
		TestServer.waitFor(() -> TestServer.server.calls.contains("index.php checkin"));
		View decor = screen.getWindow().getDecorView();
		System.out.println("Screen: " + screen.getClass().getSimpleName());
		System.out.print(TestServer.texts(decor));
		// The bitmap takes the decor view's laid-out size. The quality argument 100 has no effect
		// on PNG, which is lossless.
		Bitmap picture = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(picture));
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Picture: target/start.png");
	}
}
