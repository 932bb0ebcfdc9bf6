/*
 * Shows the image at the "image-path" extra, and on save cuts the largest centred region with the
 * aspectX:aspectY ratio. It overwrites the file with that region and returns RESULT_OK with the
 * same path. Discard, an unreadable image or a write error all return RESULT_CANCELED.
 */
package com.galvetia.oamanager.weight.cropimage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.galvetia.oamanager.R;
import com.galvetia.oamanager.util.ImageUtils;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 裁剪图片:显示image-path的图片,保存时按aspectX:aspectY(默认1:1)裁出中间部分,
 * 写回原文件,返回RESULT_OK和image-path;取消返回RESULT_CANCELED。
 */
public class CropImage extends Activity {

	private static final String TAG = "CropImage";

	private String mImagePath;
	private Bitmap mBitmap;
	private int mAspectX;
	private int mAspectY;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cr_cropimage);

		Intent intent = getIntent();
		mImagePath = intent.getStringExtra("image-path");
		mAspectX = intent.getIntExtra("aspectX", 1);
		mAspectY = intent.getIntExtra("aspectY", 1);

		// 大图按2的倍数缩小,避免内存溢出
		mBitmap = ImageUtils.decodeBitmap(mImagePath, 1280);
		// Null when the file can't be decoded; the activity closes before any button is wired.
		if (mBitmap == null) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		((ImageView) findViewById(R.id.image)).setImageBitmap(mBitmap);

		findViewById(R.id.discard).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onSaveClicked();
			}
		});
	}

	/**
	 * 裁出中间部分,覆盖原文件后返回
	 */
	private void onSaveClicked() {
		int width = mBitmap.getWidth();
		int height = mBitmap.getHeight();
		int cropWidth = width;
		// Full width first, height reduced if it would not fit. 1000×800 at 16:9 gives 1000×562
		// (integer division), offset (0, 119). At the default 1:1, the height 1000 exceeds 800, so
		// the crop is 800×800 at offset (100, 0).
		int cropHeight = width * mAspectY / mAspectX;
		if (cropHeight > height) {
			cropHeight = height;
			cropWidth = height * mAspectX / mAspectY;
		}
		Bitmap cropped = Bitmap.createBitmap(mBitmap, (width - cropWidth) / 2, (height - cropHeight) / 2, cropWidth, cropHeight);

		// png保持png,其他都存成jpg
		Bitmap.CompressFormat format = mImagePath.toLowerCase().endsWith(".png") ? Bitmap.CompressFormat.PNG
				: Bitmap.CompressFormat.JPEG;
		try {
			FileOutputStream out = new FileOutputStream(mImagePath);
			// Quality 90 applies to JPEG; PNG is lossless and ignores it.
			cropped.compress(format, 90, out);
			out.close();
		} catch (IOException e) {
			Log.e(TAG, "cannot save " + mImagePath, e);
			setResult(RESULT_CANCELED);
			finish();
			return;
		}

		Intent data = new Intent();
		// The same path is returned, since the crop replaced the original file.
		data.putExtra("image-path", mImagePath);
		setResult(RESULT_OK, data);
		finish();
	}
}
