/*
 * Reads the current member's id from Globals, opens the system's image picker, and on its answer
 * decodes the picked picture, shrinks or enlarges it to fit the preset icon size and writes it as
 * a PNG to Util.getCustomIconFile. Only a saved file ends the screen with RESULT_OK; no member, a
 * cancelled pick or any failure ends it with RESULT_CANCELED.
 */
package com.lanlevik.easytrackme;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import org.json.JSONObject;

import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Lets the user pick a picture for the current member. It is scaled to the size of the preset
 * icons and saved where Util.getIcon reads a "custom" icon; MartixActivity then stores "custom".
 */
public class CustomIconActivity extends BaseActivity {

	private static final int WAIT_PICTURE_SELECT = 0;

	private int member_id;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			Globals g = (Globals) getApplicationContext();
			JSONObject member = g.GetCurrentMember();
			if (member == null) {
				cancelRequest();
				// finish does not stop onCreate, so the return keeps the picker from opening.
				return;
			}
			member_id = member.getInt("member_id");
			// On a re-creation the picker is already open.
			if (savedInstanceState == null) {
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("image/*");
				startActivityForResult(intent, WAIT_PICTURE_SELECT);
			}
		} catch (Exception e) {
			e.printStackTrace();
			cancelRequest();
		}
	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.activity_custom_icon;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The conditions are checked left to right, so saveIcon runs only for a picker answer that
		// carries a Uri; any other request code also cancels.
		if (requestCode == WAIT_PICTURE_SELECT && resultCode == RESULT_OK && data != null
				&& data.getData() != null && saveIcon(data.getData())) {
			Intent dataIntent = new Intent();
			setResult(RESULT_OK, dataIntent);
			finish();
		} else {
			cancelRequest();
		}
	}

	private boolean saveIcon(Uri uri) {
		try {
			// The presets' size, so a custom icon looks like the others on maps and grids.
			Bitmap preset = BitmapFactory.decodeResource(getResources(), R.drawable.vehicle);
			int width = preset.getWidth();
			int height = preset.getHeight();

			InputStream in = getContentResolver().openInputStream(uri);
			Bitmap picture = BitmapFactory.decodeStream(in);
			in.close();
			// decodeStream gives null for data that is not a decodable image.
			if (picture == null)
				return false;

			// Fits the picture inside the icon size, keeping its proportions.
			float scale = Math.min((float) width / picture.getWidth(), (float) height / picture.getHeight());
			// Example: a 64×64 preset and a 400×200 picture give scale min(0.16, 0.32) = 0.16 and
			// a 64×32 icon; a 32×32 picture is enlarged to 64×64; for 1000×1 the height rounds to
			// 0 and Math.max keeps it at 1.
			Bitmap icon = Bitmap.createScaledBitmap(picture, Math.max(1, Math.round(picture.getWidth() * scale)),
					Math.max(1, Math.round(picture.getHeight() * scale)), true);

			FileOutputStream out = new FileOutputStream(Util.getCustomIconFile(this, member_id));
			// PNG is lossless, so the quality 100 is ignored; an earlier file of the same member
			// is overwritten.
			boolean saved = icon.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			return saved;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	private void cancelRequest() {
		Intent dataIntent = new Intent();
		setResult(RESULT_CANCELED, dataIntent);
		finish();
	}
}
