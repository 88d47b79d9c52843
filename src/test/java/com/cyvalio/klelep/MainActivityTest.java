/*
 * Robolectric tests of MainActivity's picking flow. One test clicks button2, answers the picker
 * with a file URI to a known PNG, and checks that Apply_Style starts. It also checks that the
 * preferences hold "Style2" and the exact PNG bytes, and that the started screen shows the style-2
 * view. The other test cancels the pick and checks that nothing starts and no image is stored.
 */
package com.cyvalio.klelep;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Base64;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
	@Test
	public void pickingAPictureForAStyleOpensApplyStyle() throws IOException {
		MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
		// button2's tag is "Style2", checked below.
		launcher.findViewById(R.id.button2).performClick();
		Intent pick = shadowOf(launcher).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		assertEquals("image/*", pick.getType());

		byte[] png = ApplyStyleTest.png(ApplyStyleTest.picture());
		// Written to the cache directory so a file URI can stand in for a content pick and be
		// opened by the content resolver.
		File file = new File(launcher.getCacheDir(), "picked.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(png);
		}
		// Delivers the result as if the picker returned this file.
		shadowOf(launcher).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		Intent started = shadowOf(launcher).getNextStartedActivity();
		assertEquals(Apply_Style.class.getName(), started.getComponent().getClassName());
		SharedPreferences preference = launcher.getSharedPreferences("preference", 0);
		assertEquals("Style2", preference.getString("Style", null));
		// The Base64 round trip must give back the PNG byte for byte.
		assertArrayEquals(png, Base64.decode(preference.getString("image", null), 0));
		// Building Apply_Style from the started intent proves the stored style selects the style-2
		// layout.
		Apply_Style screen = Robolectric.buildActivity(Apply_Style.class, started).setup().get();
		assertNotNull(screen.findViewById(R.id.imageView1_style2));
	}

	@Test
	public void aCancelledPickStartsNothing() {
		MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
		launcher.findViewById(R.id.button1).performClick();
		// The null data is never read, because a cancelled result returns before touching it.
		shadowOf(launcher).receiveResult(shadowOf(launcher).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		assertNull(shadowOf(launcher).getNextStartedActivity());
		// Each test starts with empty preferences, so any "image" here could only come from this
		// pick.
		assertFalse(launcher.getSharedPreferences("preference", 0).contains("image"));
		assertFalse(launcher.isFinishing());
	}
}
