/*
 * Draws itself from four optional drawables chosen by the checked state: the background fills the
 * whole view and the thumb sits at one end. A tap toggles the state through CompoundButton's own
 * click handling, which setClickable turns on.
 */
package com.mo8.andashi.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.CompoundButton;

import com.mo8.appremove.R;

/**
 * An on/off switch: a tap toggles it; the background and thumb come from the SwitchView
 * attributes, the thumb sitting left when off and right when on.
 */
public class SwitchView extends CompoundButton {

	private Drawable backgroundOff;
	private Drawable backgroundOn;
	private Drawable thumbOff;
	private Drawable thumbOn;
	private int thumbWidth;
	private int thumbHeight;

	public SwitchView(Context context) {
		this(context, null);
	}

	public SwitchView(Context context, AttributeSet attrs) {
		super(context, attrs, 0);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SwitchView);
		backgroundOff = a.getDrawable(R.styleable.SwitchView_backgroundOff);
		backgroundOn = a.getDrawable(R.styleable.SwitchView_backgroundOn);
		thumbOff = a.getDrawable(R.styleable.SwitchView_thumbOff);
		thumbOn = a.getDrawable(R.styleable.SwitchView_thumbOn);
		thumbWidth = a.getDimensionPixelSize(R.styleable.SwitchView_thumbWidth, 0);
		thumbHeight = a.getDimensionPixelSize(R.styleable.SwitchView_thumbHeight, 0);
		// thumbWidth and thumbHeight default to 0 when unset, which onDraw reads as half the width
		// and the full height.
		a.recycle();
		setClickable(true);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Drawable bg = isChecked() ? backgroundOn : backgroundOff;
		// With no background the size comes from the thumb alone: a thumbWidth of 30 and
		// thumbHeight of 20 give 60 by 20 before resolveSize applies the parent's limits.
		int w = bg != null ? bg.getIntrinsicWidth() : thumbWidth * 2;
		int h = bg != null ? bg.getIntrinsicHeight() : thumbHeight;
		// Math.max keeps room for two thumbs side by side.
		setMeasuredDimension(resolveSize(Math.max(w, thumbWidth * 2), widthMeasureSpec),
				resolveSize(Math.max(h, thumbHeight), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int w = getWidth();
		int h = getHeight();
		Drawable bg = isChecked() ? backgroundOn : backgroundOff;
		if (bg != null) {
			bg.setBounds(0, 0, w, h);
			bg.draw(canvas);
		}
		Drawable thumb = isChecked() ? thumbOn : thumbOff;
		if (thumb != null) {
			int tw = thumbWidth > 0 ? thumbWidth : w / 2;
			int th = thumbHeight > 0 ? thumbHeight : h;
			// In a 120 by 40 view with no thumb size set, the thumb is 60 by 40 and is drawn at
			// left 60 when on and at 0 when off.
			int left = isChecked() ? w - tw : 0;
			int top = (h - th) / 2;
			thumb.setBounds(left, top, left + tw, top + th);
			thumb.draw(canvas);
		}
	}
}
