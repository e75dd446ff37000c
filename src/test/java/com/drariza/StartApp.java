/*
 * Launches the app's launcher activity under Robolectric against local test servers and accepts
 * the first dialog. It then lets the background replies arrive and dumps the screen before and
 * after as printed text and PNG files.
 */
package com.drariza;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import com.drariza.print.FeiECloudPrinter;

import standin.PrintingCloud;

/**
 * The start (README): runs the app in its host, Robolectric, against the stand-in backend. Not part of the
 * test run: mvn -q test -Dtest=StartApp. Prints the texts on screen and writes target/start-*.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		TestBackend.start();
		// The printer cloud is started with port 0, and the port it reports through port() is the
		// one stored in the setting below.
		PrintingCloud cloud = PrintingCloud.start(0, FeiECloudPrinter.user, FeiECloudPrinter.ukey);
		// commit() writes synchronously, so the printer address is stored before the activity
		// reads it.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString(FeiECloudPrinter.KEY_CLOUDPRINT_IP, "127.0.0.1:" + cloud.port()).commit();
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		// The launcher class comes from the manifest's launch intent, so the run follows whatever
		// activity the app declares.
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		// Runs the tasks queued on the main looper during setup so the first dialog is showing.
		shadowOf(Looper.getMainLooper()).idle();

		// Takes the latest dialog as the first screen and casts it to AlertDialog to press its
		// positive button.
		Dialog dialog = ShadowDialog.getLatestDialog();
		show("privacy", dialog.getWindow().getDecorView());
		((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Forty rounds of 100 ms looper time plus a 25 ms real sleep give about 4 s of posted
		// tasks and 1 s of wall time for network threads to answer.
		for (int i = 0; i < 40; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(25);
		}
		show("launcher", activity.getWindow().getDecorView());
	}

	private static void show(String name, View root) throws Exception {
		System.out.println("== " + name);
		print(root);
		// Math.max keeps both sizes at least 1, since createBitmap rejects a zero width or height
		// for a view never laid out.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/start-" + name + ".png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== screen written to " + png.getPath());
	}

	private static void print(View view) {
		// An invisible or gone view is skipped together with its whole subtree.
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println(((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}
