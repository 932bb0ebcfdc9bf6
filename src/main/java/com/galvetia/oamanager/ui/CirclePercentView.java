/*
 * Shows an integer percent as a ring with a progress arc and the number in the middle. Radius,
 * stripe width, colors, text size and the starting percent come from layout attributes, with
 * density-scaled defaults. setPercent stores a new value and requests a redraw.
 */
package com.galvetia.oamanager.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.galvetia.oamanager.R;

/**
 * 百分比圆环:bigColor画整个底环,smallColor从顶部顺时针画percent的弧,中间写"percent%"。
 */
public class CirclePercentView extends View {

	private float radius;
	private float stripeWidth;
	private int percent;
	private int smallColor;
	private int bigColor;
	private float centerTextSize;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private RectF rect = new RectF();

	public CirclePercentView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = context.getResources().getDisplayMetrics().density;
		float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.CirclePercentView);
		radius = ta.getDimension(R.styleable.CirclePercentView_radius, 50 * density);
		stripeWidth = ta.getDimension(R.styleable.CirclePercentView_stripeWidth, 8 * density);
		percent = ta.getInt(R.styleable.CirclePercentView_percent, 0);
		smallColor = ta.getColor(R.styleable.CirclePercentView_smallColor, Color.parseColor("#5842c3"));
		bigColor = ta.getColor(R.styleable.CirclePercentView_bigColor, Color.parseColor("#e5e5e5"));
		centerTextSize = ta.getDimension(R.styleable.CirclePercentView_centerTextSize, 18 * scaledDensity);
		ta.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// wrap_content时大小为直径
		int size = (int) (radius * 2);
		// resolveSize returns this size when unconstrained, the smaller of it and the limit under
		// AT_MOST, and the given size when the spec is exact.
		setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		// The ring radius is limited to half the smaller side, then reduced by half the stroke so
		// the stroke stays inside the view. A 100 px radius with a 16 px stripe in a 200×200 view
		// gives r = 92.
		float r = Math.min(radius, Math.min(cx, cy)) - stripeWidth / 2f;
		rect.set(cx - r, cy - r, cx + r, cy + r);

		// 底环
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(stripeWidth);
		paint.setColor(bigColor);
		canvas.drawCircle(cx, cy, r, paint);

		// 进度弧
		paint.setColor(smallColor);
		// The arc starts at -90 degrees, which is the top, and its sweep is the percent scaled to
		// 360. A percent of 25 sweeps 90 degrees.
		canvas.drawArc(rect, -90, percent * 360f / 100, false, paint);

		// 中间的百分比
		paint.setStyle(Paint.Style.FILL);
		paint.setTextSize(centerTextSize);
		paint.setTextAlign(Paint.Align.CENTER);
		Paint.FontMetrics fm = paint.getFontMetrics();
		// Moving the baseline by half of ascent plus descent centers the text vertically on cy.
		canvas.drawText(percent + "%", cx, cy - (fm.ascent + fm.descent) / 2, paint);
	}

	public void setPercent(int percent) {
		this.percent = percent;
		invalidate();
	}
}
