/*
 * Draws the view's current drawable cropped to a circle centered in the padded area. A ring can be
 * added, with its width and color taken from the border_width and border_color layout attributes.
 * onDraw turns the drawable into a Bitmap, then places it through a matrix on a BitmapShader. It
 * then paints a filled circle with that shader and finally strokes the ring.
 */
package com.galvetia.oamanager.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.galvetia.oamanager.R;

/**
 * 圆形头像:图片按中心裁剪画在圆里,border_width大于0时外面画一圈border_color的边。
 */
public class CircleImageView extends ImageView {

	private int borderWidth;
	private Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Matrix shaderMatrix = new Matrix();
	// shader是用shaderBitmap建的,图换了才重建
	private BitmapShader shader;
	private Bitmap shaderBitmap;

	/**
	 * border_width defaults to 0, which draws no ring, and border_color defaults to black.
	 */
	public CircleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.CircleImageView);
		borderWidth = ta.getDimensionPixelSize(R.styleable.CircleImageView_border_width, 0);
		borderPaint.setColor(ta.getColor(R.styleable.CircleImageView_border_color, Color.BLACK));
		ta.recycle();
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setStrokeWidth(borderWidth);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Bitmap bitmap = getBitmap(getDrawable());
		if (bitmap == null) {
			return;
		}
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		int height = getHeight() - getPaddingTop() - getPaddingBottom();
		float cx = getPaddingLeft() + width / 2f;
		float cy = getPaddingTop() + height / 2f;
		float radius = Math.min(width, height) / 2f;

		// 图片缩放到盖满整个圆,居中
		float scale = Math.max(2 * radius / bitmap.getWidth(), 2 * radius / bitmap.getHeight());
		// Taking the larger ratio makes the image cover the whole circle. For a 100-pixel diameter
		// and a 200×100 image, the scale is max(0.5, 1) = 1, so the image stays 200×100 and its
		// left and right sides fall outside the circle.
		shaderMatrix.setScale(scale, scale);
		shaderMatrix.postTranslate(cx - bitmap.getWidth() * scale / 2f, cy - bitmap.getHeight() * scale / 2f);
		// A drawable that is not a BitmapDrawable yields a new Bitmap on every draw, so for those
		// the shader is rebuilt each time.
		if (bitmap != shaderBitmap) {
			shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
			shaderBitmap = bitmap;
		}
		shader.setLocalMatrix(shaderMatrix);
		bitmapPaint.setShader(shader);
		// The image circle is shrunk by the full border width, while the ring is stroked at radius
		// minus half the width. The stroke therefore covers exactly the outer borderWidth pixels.
		canvas.drawCircle(cx, cy, radius - borderWidth, bitmapPaint);

		if (borderWidth > 0) {
			canvas.drawCircle(cx, cy, radius - borderWidth / 2f, borderPaint);
		}
	}

	/**
	 * 取出Drawable的图片;不是BitmapDrawable的先画到一张图上。
	 */
	private Bitmap getBitmap(Drawable drawable) {
		if (drawable == null) {
			return null;
		}
		if (drawable instanceof BitmapDrawable) {
			return ((BitmapDrawable) drawable).getBitmap();
		}
		// A drawable without an intrinsic size reports a value of 0 or less here, so the view's
		// own size is used instead.
		int w = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : getWidth();
		int h = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : getHeight();
		if (w <= 0 || h <= 0) {
			return null;
		}
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, w, h);
		drawable.draw(canvas);
		return bitmap;
	}
}
