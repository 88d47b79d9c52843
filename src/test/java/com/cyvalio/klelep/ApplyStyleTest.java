/*
 * Robolectric tests with native graphics that drive Apply_Style on a known picture. open() seeds
 * the preferences with a style and a Base64 PNG of a four-colour quadrant picture, then launches
 * the activity. shown() fetches the displayed bitmap, and cells() reduces it to a grid of quadrant
 * letters, so each layout can be checked as a short string. The tests cover Style1's four mirror
 * directions, Style2's blurred reflection, the gallery overlay, saving and sharing.
 */
package com.cyvalio.klelep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.Gallery;
import android.widget.ImageView;
import java.io.ByteArrayOutputStream;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ApplyStyleTest {
	/**
	 * The index is row*2+col, so A is red top-left, B green top-right, C blue bottom-left and D
	 * yellow bottom-right.
	 */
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
		// PNG is lossless, so the quality argument is ignored and the pixels decode back exactly.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	private static Apply_Style open(String style) {
		// This is the file MainActivity writes through Apply_Style.PREFS_NAME. It is committed
		// before the activity is built, so its onCreate reads these values. Flag 0 is
		// Base64.DEFAULT.
		RuntimeEnvironment.getApplication().getSharedPreferences("preference", Context.MODE_PRIVATE).edit()
				.putString("Style", style).putString("image", Base64.encodeToString(png(picture()), 0)).commit();
		// setup() runs create, start and resume, so the views exist and hold their bitmaps.
		return Robolectric.buildActivity(Apply_Style.class).setup().get();
	}

	private static Bitmap shown(Apply_Style activity, int id) {
		// Throws ClassCastException if the view does not hold a BitmapDrawable.
		return ((BitmapDrawable) ((ImageView) activity.findViewById(id)).getDrawable()).getBitmap();
	}

	/** The nearest quadrant colour, as A to D, at the middle of each 16 px cell, rows split by '/'. */
	private static String cells(Bitmap bitmap) {
		StringBuilder cells = new StringBuilder();
		// Samples at 8, 24, 40 and so on, the centre of each 16 px cell. A 64x64 bitmap yields
		// four letters in each of four rows.
		for (int y = 8; y < bitmap.getHeight(); y += 16) {
			for (int x = 8; x < bitmap.getWidth(); x += 16) {
				// Ties keep the lower index, since only a strictly smaller distance replaces
				// nearest.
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
		// Sum of RGB differences, ignoring alpha. Red against yellow gives 0+255+0 = 255.
		return Math.abs(Color.red(a) - Color.red(b)) + Math.abs(Color.green(a) - Color.green(b))
				+ Math.abs(Color.blue(a) - Color.blue(b));
	}

	@Test
	public void style1MirrorsThePictureInEachDirection() {
		Apply_Style activity = open("Style1");
		// Style1 starts with the picture on top and its upside-down mirror below.
		assertEquals("AABB/CCDD/CCDD/AABB/", cells(shown(activity, R.id.imageView1)));
		activity.findViewById(R.id.imageView8).performClick();
		// imageView8 puts the mirror above the picture.
		assertEquals("CCDD/AABB/AABB/CCDD/", cells(shown(activity, R.id.imageView1)));
		activity.findViewById(R.id.imageView5).performClick();
		// imageView5 puts the picture beside its left-right mirror.
		assertEquals("ABBA/CDDC/", cells(shown(activity, R.id.imageView1)));
		activity.findViewById(R.id.imageView6).performClick();
		// imageView6 puts the mirror on the left.
		assertEquals("BAAB/DCCD/", cells(shown(activity, R.id.imageView1)));
		activity.findViewById(R.id.imageView7).performClick();
		// imageView7 restores the starting layout.
		assertEquals("AABB/CCDD/CCDD/AABB/", cells(shown(activity, R.id.imageView1)));
	}

	@Test
	public void style2PutsABlurredMirrorUnderThePicture() {
		Bitmap result = shown(open("Style2"), R.id.imageView1_style2);
		// The lower two rows are the picture flipped upside down.
		assertEquals("AB/CD/CD/AB/", cells(result));
		// an exact mirror would be pure blue at the edge of the blue and yellow quadrants
		assertNotEquals(Color.BLUE, result.getPixel(15, 40));
		// the ripple, a pale blue band across the middle of the mirror, lightens the blue in it
		assertTrue(Color.green(result.getPixel(8, 46)) > 50);
	}

	@Test
	public void galleryTogglesAndLaysTheChosenOverlay() {
		Apply_Style activity = open("Style1");
		Gallery gallery = activity.findViewById(R.id.gallery1);
		View toggle = activity.findViewById(R.id.imageView3);
		// The first click hides the gallery and the second shows it again.
		toggle.performClick();
		assertEquals(View.INVISIBLE, gallery.getVisibility());
		toggle.performClick();
		assertEquals(View.VISIBLE, gallery.getVisibility());

		Bitmap reflection = shown(activity, R.id.imageView1);
		// Item 0 leaves the bitmap's pixels unchanged, while item 2 alters them; each toast names
		// the item.
		gallery.performItemClick(null, 0, 0);
		assertTrue(reflection.sameAs(shown(activity, R.id.imageView1)));
		assertEquals("pic1 selected", ShadowToast.getTextOfLatestToast());
		gallery.performItemClick(null, 2, 2);
		assertFalse(reflection.sameAs(shown(activity, R.id.imageView1)));
		assertEquals("pic3 selected", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void saveWritesThePictureAreaAsPng() throws InterruptedException {
		Apply_Style activity = open("Style1");
		// imageView4 starts the save, which shows the progress dialog while it runs.
		activity.findViewById(R.id.imageView4).performClick();
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals("Please wait...", shadowOf(progress).getMessage().toString());
		// Polls for up to 500 × 10 ms = 5 s, idling the main looper so posted work can dismiss the
		// dialog.
		for (int i = 0; i < 500 && progress.isShowing(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Exactly one file must exist in the Mirror folder, and its size must match the rl1 view.
		File[] saved = new File(Environment.getExternalStorageDirectory(), "Mirror").listFiles();
		assertEquals(1, saved.length);
		BitmapFactory.Options options = new BitmapFactory.Options();
		Bitmap png = BitmapFactory.decodeFile(saved[0].getPath(), options);
		assertEquals("image/png", options.outMimeType);
		View area = activity.findViewById(R.id.rl1);
		assertEquals(area.getWidth(), png.getWidth());
		assertEquals(area.getHeight(), png.getHeight());
	}

	@Test
	public void shareOffersTheSavedPngToAChooser() {
		Apply_Style activity = open("Style1");
		// imageView2 starts a share chooser whose SEND intent streams a non-empty file.
		activity.findViewById(R.id.imageView2).performClick();
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Share image using", chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/*", send.getType());
		Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertTrue(new File(stream.getPath()).length() > 0);
	}
}
