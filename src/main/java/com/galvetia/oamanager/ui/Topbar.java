/*
 * Custom title bar that reads its title, a right-hand text button and left and right icon
 * drawables from XML attributes. It builds those child views in code on a fixed dark background.
 * The left icon calls leftClick, and the right icon and right text both call rightClick on one
 * shared listener. Later setters change the title and hide or show the right-hand children.
 */
package com.galvetia.oamanager.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvetia.oamanager.R;
import com.galvetia.oamanager.util.DensityUtils;

@SuppressLint("NewApi")
public class Topbar extends RelativeLayout {

	private TextView rightTv;
	private TextView tvTitle;
	private int rightTextColor;
	private Drawable rightBackground;
	private String rightText;
	private float rightTextSize;
	private float rightWidth;
	private float rightHeght;
	private float titleTextSize;
	private int titleTextColor;
	private String title;
	private RelativeLayout.LayoutParams leftParams;
	private RelativeLayout.LayoutParams rightParams;
	private RelativeLayout.LayoutParams rightButtonParams;
	private RelativeLayout.LayoutParams titleParams;

	private ImageView leftImage;
	private ImageView rightImage;
	private Drawable leftSrc;
	private Drawable rightSrc;

	/**
	 * This must be set before the user taps an icon or the right text, because each click handler
	 * calls it directly.
	 */
	private topbarCilkListener listener;

	public void setOnTopbarClickListener(topbarCilkListener listener) {
		this.listener = listener;
	}

	public interface topbarCilkListener {
		public void leftClick();

		public void rightClick();
	}

	public Topbar(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.Topbar);
		// Missing color and dimension attributes fall back to 0, and missing drawables and strings
		// come back null.
		rightTextColor = ta.getColor(R.styleable.Topbar_rightTextColor, 0);
		rightBackground = ta.getDrawable(R.styleable.Topbar_rightBackground);
		rightText = ta.getString(R.styleable.Topbar_rightText);
		rightTextSize = ta.getDimension(R.styleable.Topbar_rightTextSize, 0);
		rightWidth = ta.getDimension(R.styleable.Topbar_rightWidth, 0);
		rightHeght = ta.getDimension(R.styleable.Topbar_rightHeight, 0);

		titleTextSize = ta.getDimension(R.styleable.Topbar_titleTextSize, 0);
		titleTextColor = ta.getColor(R.styleable.Topbar_titleTextColor, 0);
		title = ta.getString(R.styleable.Topbar_title);

		leftSrc = ta.getDrawable(R.styleable.Topbar_leftSrc);
		rightSrc = ta.getDrawable(R.styleable.Topbar_rightSrc);

		// All attributes are copied into fields before recycling, since the TypedArray must not be
		// read after it is returned.
		ta.recycle();

		rightTv = new TextView(context);
		tvTitle = new TextView(context);

		leftImage = new ImageView(context);
		rightImage = new ImageView(context);

		rightTv.setTextColor(rightTextColor);
		rightTv.setBackground(rightBackground);
		rightTv.setText(rightText);
		// These sizes come from the attributes, but the fixed 43x22dp layout params added below
		// give an exact measure spec, and that decides the final bounds.
		rightTv.setWidth((int) rightWidth);
		rightTv.setHeight((int) rightHeght);
		// getDimension returns pixels while setTextSize(float) expects sp, so the value goes
		// through px2sp.
		rightTv.setTextSize(DensityUtils.px2sp(context, rightTextSize));
		rightTv.setGravity(Gravity.CENTER);

		tvTitle.setTextSize(DensityUtils.px2sp(context, titleTextSize));
		tvTitle.setTextColor(titleTextColor);
		tvTitle.setText(title);
		tvTitle.setGravity(Gravity.CENTER);

		leftImage.setImageDrawable(leftSrc);
		rightImage.setImageDrawable(rightSrc);

		// This is set after the super constructor has applied XML attributes, so it replaces any
		// background given in the layout.
		setBackgroundColor(Color.parseColor("#3d3d47"));

		leftParams = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.MATCH_PARENT);
		leftParams.addRule(ALIGN_PARENT_LEFT, TRUE);
		leftParams.addRule(START_OF, TRUE);
		leftParams.setMargins(0, 0, 0, 0);
		addView(leftImage, leftParams);

		
		//图片的
		rightParams = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.MATCH_PARENT);
		rightParams.addRule(ALIGN_PARENT_RIGHT, TRUE);
		rightParams.addRule(START_OF, TRUE);
		// The text button below uses the same right alignment and 14dp margin, so the two overlap
		// at the right end and are hidden one by one with setRightGone and setImageGone.
		rightParams.setMargins(0, 0, DensityUtils.dp2px(context, 14), 0);
		addView(rightImage, rightParams);

		
		//文字的
		rightButtonParams = new LayoutParams(DensityUtils.dp2px(context, 43),DensityUtils.dp2px(context, 22));
		rightButtonParams.addRule(ALIGN_PARENT_RIGHT, TRUE);
		rightButtonParams.addRule(CENTER_VERTICAL, TRUE);
		rightButtonParams.setMargins(0, 0, DensityUtils.dp2px(context, 14), 0);
		addView(rightTv, rightButtonParams);

		
		// With the view centred in the parent and its text gravity centred, the title stays in the
		// middle whatever the widths of the side views.
		titleParams = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.MATCH_PARENT);
		titleParams.addRule(CENTER_IN_PARENT, TRUE);
		addView(tvTitle, titleParams);

		leftImage.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				listener.leftClick();
			}
		});
		rightImage.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				listener.rightClick();
			}
		});
		rightTv.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				listener.rightClick();
			}
		});

	}

	public void setTitle(String title) {
		tvTitle.setText(title);
	}
	

	/**
	 * GONE also removes the text from layout, and this class offers no call to show it again.
	 */
	public void setRightGone(){
		rightTv.setVisibility(View.GONE);
	}
	
	public void setImageGone(){
		rightImage.setVisibility(View.GONE);
	}
	
	/**
	 * Undoes setImageGone by making the right icon visible again.
	 */
	public void setImageVisbility(){
		rightImage.setVisibility(View.VISIBLE);
	}
}
