/*
 * Lets the user choose a style and then a picture, and hands both to Apply_Style through shared
 * preferences. Both buttons share one listener, which saves the clicked button's tag as "Style"
 * and opens an image picker. When the picker returns OK, the picked content is read into memory,
 * Base64-encoded, saved as "image" in the same preferences, and only then is Apply_Style started.
 * So the style is always written before the image.
 */
package com.cyvalio.klelep;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class MainActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		View.OnClickListener pick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// commit() writes before returning, so the tag is stored before the picker opens;
				// button2's tag is "Style2".
				getSharedPreferences(Apply_Style.PREFS_NAME, MODE_PRIVATE).edit().putString("Style", (String) v.getTag()).commit();
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("image/*");
				startActivityForResult(intent, 1);
			}
		};
		findViewById(R.id.button1).setOnClickListener(pick);
		findViewById(R.id.button2).setOnClickListener(pick);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick stores nothing and starts nothing. The request code is not checked.
		if (resultCode != RESULT_OK) {
			return;
		}
		try {
			InputStream input = getContentResolver().openInputStream(data.getData());
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			// read returns -1 at end of stream; each pass copies at most 8192 bytes.
			for (int n; (n = input.read(buffer)) != -1;) {
				output.write(buffer, 0, n);
			}
			input.close();
			getSharedPreferences(Apply_Style.PREFS_NAME, MODE_PRIVATE).edit()
					.putString("image", Base64.encodeToString(output.toByteArray(), Base64.DEFAULT)).commit();
			startActivity(new Intent(this, Apply_Style.class));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
