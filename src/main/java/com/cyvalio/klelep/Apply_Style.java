/*
 * Builds a mirrored version of a photo that earlier screens stored in shared preferences as a
 * Base64 string, then lets the user pick a mirror direction, tint it with a gallery overlay, share
 * it or save it. The "Style" preference chooses the layout: "Style1" joins the image to a flipped
 * copy along one of four sides, and "Style2" stacks a blurred, overlaid flipped copy under the
 * original. The static bitmap helpers read the shared static overlay_Bitmap, so a caller must set
 * it before any overlay step runs. Share and save both render the whole layout into a PNG under
 * the external storage directory's "Mirror" folder.
 */
package com.cyvalio.klelep;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Calendar;

public class Apply_Style extends Activity {
	ImageView img, top, down, left, right, share, overlay_image, save;
	Bitmap received_Bitmap, result_Bitmap;
	/**
	 * Static so the static overlay helpers can read it; set from a drawable before each overlay
	 * call and replaced on every gallery pick.
	 */
	static Bitmap overlay_Bitmap;
	static final String PREFS_NAME = "preference";
	RelativeLayout rl1;
	/**
	 * Holds the current mirror direction ("top", "down", "left" or "right") for Style1.
	 */
	String effect, mImagename;
	/**
	 * Set by captureImage to the last PNG written; share reads it right after calling
	 * captureImage.
	 */
	File file;
	ProgressDialog progress;
	int imageView_width, imageView_height;
	Global global;
	/**
	 * Gallery thumbnails and overlay sources, indexed by gallery position; position 0 is treated
	 * as "no overlay" by giving it alpha 0.
	 */
	Integer[] imageIDs = { R.drawable.e0, R.drawable.e1, R.drawable.e2,
			R.drawable.e3, R.drawable.e4, R.drawable.e5, R.drawable.e6,
			R.drawable.e7, R.drawable.e8, R.drawable.e9, R.drawable.e10 };

	/**
	 * Decodes the stored photo, inflates the layout named by the "Style" preference and wires
	 * every button; if "Style" is neither value, no layout is set and no listeners are attached.
	 */
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_ACTION_BAR);
		getActionBar().hide();
		global = (Global) getApplicationContext();
		// Both values come from the same private preferences file; "Style" falls back to "Style1"
		// when absent.
		final SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		String Style = settings.getString("Style", "Style1");
		String image_String = settings.getString("image", "default");
		byte[] decodedByte = Base64.decode(image_String, Base64.DEFAULT);
		received_Bitmap = BitmapFactory.decodeByteArray(decodedByte, 0,decodedByte.length);
		Log.i("style", "" + Style);
		Log.i("image", "" + received_Bitmap);
		Log.i("image width...", "" + received_Bitmap.getWidth());
		Log.i("image height...", "" + received_Bitmap.getHeight());
		// String.matches takes a regex, but these literals have no special characters, so it acts
		// as a whole-string equality test.
		if (Style.matches("Style1")) {
			setContentView(R.layout.activity_apply__style_1);
			Gallery gallery = (Gallery) findViewById(R.id.gallery1);
			gallery.setAdapter(new ImageAdapter(this));
			rl1 = (RelativeLayout) findViewById(R.id.rl1);
			img = (ImageView) findViewById(R.id.imageView1);
			share = (ImageView) findViewById(R.id.imageView2);
			overlay_image = (ImageView) findViewById(R.id.imageView3);
			save = (ImageView) findViewById(R.id.imageView4);
			left = (ImageView) findViewById(R.id.imageView5);
			right = (ImageView) findViewById(R.id.imageView6);
			top = (ImageView) findViewById(R.id.imageView7);
			down = (ImageView) findViewById(R.id.imageView8);
			// Measured sizes are only known once layout runs, so they are read in the first
			// pre-draw pass; removing the listener keeps it from firing on every frame.
			ViewTreeObserver vto = img.getViewTreeObserver();
			vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
	                public boolean onPreDraw() {
	                    img.getViewTreeObserver().removeOnPreDrawListener(this);
	                    imageView_height = img.getMeasuredHeight();
	                    imageView_width = img.getMeasuredWidth();
	                    Log.i("image_view width...",""+imageView_width);
	                    Log.i("image_view height...",""+imageView_height);
	                    return true;
	                }
	            });

			// Style1 opens showing the "top" mirror until the user taps a direction.
			effect = "top";
			result_Bitmap = Reflection_1(received_Bitmap, effect);
			img.setImageBitmap(result_Bitmap);
			left.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The previous result is recycled before being replaced so only one mirrored
					// bitmap is held at a time.
					if (result_Bitmap != null) {
						result_Bitmap.recycle();
						result_Bitmap = null;
					}
					effect = "left";
					result_Bitmap = Reflection_1(received_Bitmap, effect);
					img.setImageBitmap(result_Bitmap);
				}
			});
			right.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (result_Bitmap != null) {
						result_Bitmap.recycle();
						result_Bitmap = null;
					}
					effect = "right";
					// The source is flipped horizontally first, so after Reflection_1 mirrors it
					// again the original lands on the right and its mirror on the left, the
					// reverse of "left".
					Bitmap temp_ = received_Bitmap;
					Matrix matrix = new Matrix();
					matrix.preScale(-1.0f, 1.0f);
					temp_ = Bitmap.createBitmap(temp_, 0, 0, temp_.getWidth(), temp_.getHeight(),matrix, true);
					result_Bitmap = Reflection_1(temp_, effect);
					img.setImageBitmap(result_Bitmap);
					// The flipped copy is only an input; Reflection_1 draws it into a new bitmap,
					// so it can be released here.
					if (temp_ != null) {
						temp_.recycle();
					}
				}
			});
			top.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (result_Bitmap != null) {
						result_Bitmap.recycle();
						result_Bitmap = null;
					}
					effect = "top";
					result_Bitmap = Reflection_1(received_Bitmap, effect);
					img.setImageBitmap(result_Bitmap);
				}
			});
			down.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (result_Bitmap != null) {
						result_Bitmap.recycle();
						result_Bitmap = null;
					}
					effect = "down";
					// Same idea as "right" but vertical: the flipped source goes on top and the
					// upright original ends up in the lower half.
					Bitmap temp_ = received_Bitmap;
					Matrix matrix = new Matrix();
					matrix.preScale(1.0f, -1.0f);
					temp_ = Bitmap.createBitmap(temp_, 0, 0, temp_.getWidth(),temp_.getHeight(), matrix, true);
					result_Bitmap = Reflection_1(temp_, effect);
					img.setImageBitmap(result_Bitmap);
					if (temp_ != null) {
						temp_.recycle();
					}

				}
			});
			share.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Runs on the UI thread before the intent is built, so file already points at
					// the new PNG.
					captureImage();
					Intent sharingIntent = new Intent(Intent.ACTION_SEND);
					Uri screenshotUri = Uri.fromFile(file);

					sharingIntent.setType("image/*");
					sharingIntent.putExtra(Intent.EXTRA_STREAM, screenshotUri);
					startActivity(Intent.createChooser(sharingIntent, "Share image using"));
				}
			});
			overlay_image.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (gallery.getVisibility() == View.VISIBLE) {
						gallery.setVisibility(View.INVISIBLE);
					} else {
						gallery.setVisibility(View.VISIBLE);
					}
				}
			});
			save.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					new SaveImageTask().executeOnExecutor(
							AsyncTask.THREAD_POOL_EXECUTOR);
				}
			});
			gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View v,int position, long id) {
					Toast.makeText(getBaseContext(),"pic" + (position + 1) + " selected",Toast.LENGTH_SHORT).show();
					int id_image = imageIDs[position];
					overlay_Bitmap = BitmapFactory.decodeResource(getApplicationContext().getResources(),id_image);
					int alpha_value;
					// Paint alpha runs 0–255, so 0 hides the first item entirely and 100 draws the
					// others at about 39% opacity.
					if(position==0){
						alpha_value=0;
					}
					else{
						 alpha_value=100;
					}
					// The overlaid bitmap is shown but not stored, so the next pick tints the
					// untinted result again instead of stacking overlays.
					Bitmap overlaid=overlay_transparent(result_Bitmap,alpha_value);
					img.setImageBitmap(overlaid);
				}
			});
		} else if (Style.matches("Style2")) {
			setContentView(R.layout.activity_apply__style_2);
			Gallery gallery = (Gallery) findViewById(R.id.gallery1);
			gallery.setAdapter(new ImageAdapter(this));
			rl1 = (RelativeLayout) findViewById(R.id.rl1);
			img = (ImageView) findViewById(R.id.imageView1_style2);
			share = (ImageView) findViewById(R.id.imageView2);
			overlay_image = (ImageView) findViewById(R.id.imageView3);
			save = (ImageView) findViewById(R.id.imageView4);
			// Must come before Reflection_2, whose overlay step reads overlay_Bitmap.
			overlay_Bitmap = BitmapFactory.decodeResource(getResources(),R.drawable.rip);
			result_Bitmap = Reflection_2(received_Bitmap);
			img.setImageBitmap(result_Bitmap);
			share.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					captureImage();
					Intent sharingIntent = new Intent(Intent.ACTION_SEND);
					Uri screenshotUri = Uri.fromFile(file);

					sharingIntent.setType("image/*");
					sharingIntent.putExtra(Intent.EXTRA_STREAM, screenshotUri);
					startActivity(Intent
							.createChooser(sharingIntent, "Share image using"));
				}
			});
			overlay_image.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (gallery.getVisibility() == View.VISIBLE) {
						gallery.setVisibility(View.INVISIBLE);
					} else {
						gallery.setVisibility(View.VISIBLE);
					}
				}
			});
			save.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					new SaveImageTask().executeOnExecutor(
							AsyncTask.THREAD_POOL_EXECUTOR);

				}
			});
			gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View v,
						int position, long id) {
					Toast.makeText(getBaseContext(),
							"pic" + (position + 1) + " selected",
							Toast.LENGTH_SHORT).show();
					int id_image = imageIDs[position];
					overlay_Bitmap = BitmapFactory.decodeResource(
							getApplicationContext().getResources(), id_image);
					int alpha_value;
					if (position == 0) {
						alpha_value = 0;
					} else {
						alpha_value = 100;
					}
					Bitmap overlaid = overlay_transparent(result_Bitmap,
							alpha_value);
					img.setImageBitmap(overlaid);
				}
			});
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.apply__style, menu);
		return true;
	}

	/**
	 * Draws the source next to a flipped copy. For "left"/"right" the output is twice as wide; for
	 * "top"/"down" both halves are stretched to double width and stacked, e.g. a 200x100 input
	 * gives 400x100 or 400x200.
	 */
	public static Bitmap Reflection_1(Bitmap imageBitmap, String effect) {

		int width = imageBitmap.getWidth();
		int height = imageBitmap.getHeight();
		Matrix matrix = new Matrix();
		// top and down both flip vertically, and left and right both flip horizontally; the caller
		// pre-flips the source to swap which half is the original.
		if (effect.matches("top")) {
			matrix.preScale(1.0f, -1.0f);
		} else if (effect.matches("down")) {
			matrix.preScale(1.0f, -1.0f);
		} else if (effect.matches("right")) {
			matrix.preScale(-1.0f, 1.0f);
		} else if (effect.matches("left")) {
			matrix.preScale(-1.0f, 1.0f);
		}
		Bitmap reflectionImage = Bitmap.createBitmap(imageBitmap, 0, 0, width,height, matrix, false);

		Bitmap bitmapWithReflection;
		// Side-by-side case: the original at x 0 and its mirror at x = width, on a canvas of the
		// input's height.
		if (effect.matches("left") || effect.matches("right")) {
			Log.i("enter", "ok");
			bitmapWithReflection = Bitmap.createBitmap(width + width,height, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmapWithReflection);
			canvas.drawBitmap(imageBitmap, 0, 0, null);
			Paint defaultPaint = new Paint();
			canvas.drawRect(0, height, width, height, defaultPaint);
			canvas.drawBitmap(reflectionImage, width, 0, null);
			Paint paint = new Paint();
			paint.setXfermode(new PorterDuffXfermode(
					PorterDuff.Mode.DST_IN));
			canvas.drawRect(0, height, width,
					bitmapWithReflection.getHeight(), paint);
			Log.i("exit", "ok");
		} else {
			// Stacked case: both the original and its flipped copy are stretched to double width
			// without filtering, then drawn at y 0 and y = height.
			reflectionImage=Bitmap.createScaledBitmap(reflectionImage, width+width,height, false);
			Bitmap scaledBitmap_final = Bitmap.createScaledBitmap(imageBitmap,width+width, height, false);
			bitmapWithReflection = Bitmap.createBitmap(width + width ,
					height + height, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmapWithReflection);
			canvas.drawBitmap(scaledBitmap_final, 0, 0, null);
			Paint defaultPaint = new Paint();
			canvas.drawRect(0, height, width, height, defaultPaint);
			canvas.drawBitmap(reflectionImage, 0, height, null);
			Paint paint = new Paint();
			
			paint.setXfermode(new PorterDuffXfermode(
					PorterDuff.Mode.DST_IN));
			
			canvas.drawRect(0, height, width,
					bitmapWithReflection.getHeight(), paint);
			
		}
		return bitmapWithReflection;
	}
	/**
	 * Builds a double-height image: the original on top and, below it, a vertically flipped copy
	 * that is blurred and then covered with overlay_Bitmap.
	 */
	public static Bitmap Reflection_2(Bitmap imageBitmap) {
		// Blur factor: the flipped image is shrunk by this factor and enlarged again, so detail
		// finer than about 8 pixels is smoothed away.
		final int blur = 8;
		int width = imageBitmap.getWidth();
		int height = imageBitmap.getHeight();
		Matrix matrix = new Matrix();
		matrix.preScale(1.0f, -1.0f);
		Bitmap reflectionImage = Bitmap.createBitmap(imageBitmap, 0, 0, width,height, matrix, false);
		// Create a first scaledBitmap from the original, to reduce execution
		// time and memory needed
		Bitmap smallBitmap = Bitmap.createScaledBitmap(reflectionImage, reflectionImage.getWidth()/ blur, reflectionImage.getHeight()/ blur, true);
		// Scale this much smaller bitmap to the original size, thus
		// blurring the edges (yields nice antialias)
		Bitmap blurredBitmap = Bitmap.createScaledBitmap(smallBitmap,smallBitmap.getWidth() * blur, smallBitmap.getHeight() * blur, true);
		// Integer division can lose up to 7 pixels per side, e.g. a width of 803 goes to 100 and
		// back to 800, so this rescale restores the exact source size.
		Bitmap fittedBitmap = Bitmap.createScaledBitmap(blurredBitmap, width,height, true);
		// Requires overlay_Bitmap to be set, or scaling it fails.
		reflectionImage = overlay(fittedBitmap);
		Bitmap bitmapWithReflection = Bitmap.createBitmap(width, height + height,Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmapWithReflection);
		canvas.drawBitmap(imageBitmap, 0, 0, null);
		Paint defaultPaint = new Paint();
		canvas.drawRect(0, height, width, height, defaultPaint);
		canvas.drawBitmap(reflectionImage, 0, height, null);
		Paint paint = new Paint();
		paint.setXfermode(new PorterDuffXfermode(
				PorterDuff.Mode.DST_IN));
		canvas.drawRect(0, height, width,
				bitmapWithReflection.getHeight(), paint);
		return bitmapWithReflection;
	}

	/**
	 * Returns a new bitmap the size of the background with overlay_Bitmap stretched to fit and
	 * drawn fully opaque on top; the config is taken from the overlay.
	 */
	private static Bitmap overlay(Bitmap background) {
		Bitmap scaledOverlay = Bitmap.createScaledBitmap(overlay_Bitmap, background.getWidth(),background.getHeight(), true);
		Bitmap bmOverlay = Bitmap.createBitmap(scaledOverlay.getWidth(),scaledOverlay.getHeight(), scaledOverlay.getConfig());
		Canvas canvas = new Canvas(bmOverlay);
		canvas.drawBitmap(background, new Matrix(), null);
		canvas.drawBitmap(scaledOverlay, new Matrix(), null);
		return bmOverlay;
	}

	/**
	 * Like overlay, but the stretched overlay is drawn through a paint with the given alpha, so 0
	 * leaves just the background.
	 */
	private static Bitmap overlay_transparent(Bitmap background, int alpha_value) {
		Bitmap scaledOverlay = Bitmap.createScaledBitmap(overlay_Bitmap, background.getWidth(),background.getHeight(), true);

		Bitmap bmOverlay = Bitmap.createBitmap(scaledOverlay.getWidth(),scaledOverlay.getHeight(), scaledOverlay.getConfig());
		Canvas canvas = new Canvas(bmOverlay);
		Paint paint = new Paint();
		paint.setAlpha(alpha_value);
		canvas.drawBitmap(background, new Matrix(), null);
		canvas.drawBitmap(scaledOverlay, new Matrix(), paint);
		return bmOverlay;
	}

	/**
	 * Renders the whole rl1 layout, including anything drawn over the image, into a bitmap the
	 * size of rl1 and writes it as PNG.
	 */
	private void captureImage() {
		Calendar c = Calendar.getInstance();

		Bitmap bitmap = Bitmap.createBitmap(rl1.getWidth(), rl1.getHeight(),Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		rl1.draw(canvas);
		File filepath = Environment.getExternalStorageDirectory();
		// mkdirs is called every time; when the folder already exists it does nothing.
		File dir = new File(filepath.getAbsolutePath() + "/Mirror/");
		dir.mkdirs();
		// A millisecond timestamp gives each capture a separate file name.
		mImagename = "image" + c.getTimeInMillis() + ".png";
		file = new File(dir, mImagename);
		// Write failures are only logged, and file still points at the new path, so share can be
		// handed a path with no finished image.
		try {
			OutputStream output = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
			output.flush();
			output.close();
		}

		catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Runs captureImage off the UI thread while a modal progress dialog is shown; the dialog is
	 * shown before the work and dismissed after it.
	 */
	class SaveImageTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progress = ProgressDialog.show(Apply_Style.this, "","Please wait...");
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Any exception from dismissing the dialog is ignored.
			try {
				progress.dismiss();
			} catch (Exception e) {
			}
			
		}

		@Override
		protected Void doInBackground(Void... params) {
			Log.i("asynk call ", "from");
			captureImage();
			return null;
		}
	}
	
	/**
	 * Feeds the gallery one thumbnail per imageIDs entry; as an inner class it uses the activity's
	 * imageIDs and themed attributes.
	 */
	public class ImageAdapter extends BaseAdapter {
		private Context context;
		private int itemBackground;

		public ImageAdapter(Context c) {
			context = c;
			// ---setting the style---
			TypedArray a = obtainStyledAttributes(R.styleable.Gallery1);
			// Reads the theme's gallery item background, falling back to 0 (no background) when
			// the attribute is absent.
			itemBackground = a.getResourceId(R.styleable.Gallery1_android_galleryItemBackground, 0);
			a.recycle();
		}

		// ---returns the number of images---
		public int getCount() {
			return imageIDs.length;
		}

		// ---returns the item---
		public Object getItem(int position) {
			// The position itself serves as both item and ID; click handlers index imageIDs with
			// it directly.
			return position;
		}

		// ---returns the ID of an item---
		public long getItemId(int position) {
			return position;
		}

		// ---returns an ImageView view---
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new ImageView is created on every call instead of reusing convertView, each fixed
			// at 150x150 pixels.
			ImageView imageView = new ImageView(context);
			imageView.setImageResource(imageIDs[position]);
			imageView.setLayoutParams(new Gallery.LayoutParams(150, 150));
			imageView.setBackgroundResource(itemBackground);
			return imageView;
		}
	}

}
