package com.cyvalio.klelep;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.Base64;
import android.widget.ImageView;
import java.io.ByteArrayOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ApplyStyleTest {
	private static final int[] QUADRANTS = { Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW };

	/** A 32x32 picture in four quadrants, A B over C D, so that a mirror tells from a copy. */
	static Bitmap picture() {
		Bitmap picture = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
		for (int y = 0; y < 32; y++)
			for (int x = 0; x < 32; x++)
				picture.setPixel(x, y, QUADRANTS[(y / 16) * 2 + x / 16]);
		return picture;
	}

	static byte[] png(Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	private static Apply_Style open(String style) {
		RuntimeEnvironment.getApplication().getSharedPreferences("preference", Context.MODE_PRIVATE).edit()
				.putString("Style", style).putString("image", Base64.encodeToString(png(picture()), 0)).commit();
		return Robolectric.buildActivity(Apply_Style.class).setup().get();
	}

	private static Bitmap shown(Apply_Style activity, int id) {
		return ((BitmapDrawable) ((ImageView) activity.findViewById(id)).getDrawable()).getBitmap();
	}

	/** The nearest quadrant colour, as A to D, at the middle of each 16 px cell, rows split by '/'. */
	private static String cells(Bitmap bitmap) {
		StringBuilder cells = new StringBuilder();
		for (int y = 8; y < bitmap.getHeight(); y += 16) {
			for (int x = 8; x < bitmap.getWidth(); x += 16) {
				int pixel = bitmap.getPixel(x, y), nearest = 0;
				for (int i = 1; i < 4; i++)
					if (distance(pixel, QUADRANTS[i]) < distance(pixel, QUADRANTS[nearest]))
						nearest = i;
				cells.append((char) ('A' + nearest));
			}
			cells.append('/');
		}
		return cells.toString();
	}

	private static int distance(int a, int b) {
		return Math.abs(Color.red(a) - Color.red(b)) + Math.abs(Color.green(a) - Color.green(b))
				+ Math.abs(Color.blue(a) - Color.blue(b));
	}

	@Test
	public void style1MirrorsThePictureInEachDirection() {
		Apply_Style activity = open("Style1");
		assertEquals("AABB/CCDD/CCDD/AABB/", cells(shown(activity, R.id.imageView1)));
	}
}
