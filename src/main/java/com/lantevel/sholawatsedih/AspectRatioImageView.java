/*
 * Sizes an image view so its drawable keeps its own aspect ratio, filling the width, the height,
 * or whichever of the two fits, as picked by the constrain attribute. The constructor reads the
 * flags, an optional ancestor id and two ratios from XML once. onMeasure takes the room left in
 * the measure specs after padding and may cap it by a fraction of that ancestor's size. It then
 * hands ImageView's own measuring EXACTLY specs built from the scaled drawable size. With no
 * drawable, no flag or a non-positive intrinsic size, the incoming specs pass through unchanged.
 */
package com.lantevel.sholawatsedih;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	private final boolean constrainWidth;
	private final boolean constrainHeight;
	private final int parentId;
	private final double widthRatio;
	private final double heightRatio;
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		// The TypedArray is valid only until recycle() at the end of the constructor, so every
		// attribute is copied into a final field first.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		//	constrain holds the flags: bit 1 = width, bit 2 = height
		constrainWidth = ((a.getInt(R.styleable.AspectRatioImageView_constrain, 0) & 1) == 1);
		// For example, a constrain value of 3 sets both flags, 1 only width and 2 only height.
		constrainHeight = ((a.getInt(R.styleable.AspectRatioImageView_constrain, 0) & 2) == 2);
		// An ancestor id of -1 turns the ancestor cap off; ratios default to 1.0.
		parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, (float)1.0);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, (float)1.0);
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		int horizontalPadding = getPaddingLeft()+getPaddingRight();
		int verticalPadding = getPaddingTop()+getPaddingBottom();
		
		// The mode is not consulted: the spec size minus padding is taken as the room whatever the
		// mode, and it goes negative when padding exceeds the size.
		double availableWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
		double availableHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;

		//	If this control has a relative-sized parent, determine the available width and height differently
		if (parentId != -1 && (widthRatio != 1.0 || heightRatio != 1.0))
		{
			//	If this View has a parent, compare it's ID to the parentId attribute
			View currentParent = (View)getParent();
			// The ancestor cap only runs when some ratio differs from 1.0. Only the first ancestor
			// whose id matches is used, because of the break below.
			while (currentParent != null)
			{
				if (currentParent.getId() == parentId) {
					double parentWidth = 0.0;
					double parentHeight = 0.0;
					ViewGroup.LayoutParams params = currentParent.getLayoutParams();
					if (params != null)
					{
						// A positive layout size is used directly, while MATCH_PARENT (-1),
						// WRAP_CONTENT (-2) or 0 fall back to the ancestor's last measured size.
						// Example: an ancestor 400 wide with widthRatio 0.5 and 20 px of padding
						// gives 180.
						if (params.width > 0)
							parentWidth = ((double)params.width * widthRatio) - horizontalPadding;
						else
							parentWidth = ((double)currentParent.getMeasuredWidth() * widthRatio) - horizontalPadding;
						if (params.height > 0)
							parentHeight = ((double)params.height * heightRatio) - verticalPadding;
						else
							parentHeight = ((double)currentParent.getMeasuredHeight() * heightRatio) - verticalPadding;
						// The cap can only shrink the room, never grow it, and a result of 0 or
						// less, such as from an unmeasured ancestor, is ignored.
						if (parentHeight > 0 && availableHeight > parentHeight)
						{
							availableHeight = parentHeight;
						}
						if (parentWidth > 0 && availableWidth > parentWidth)
						{
							availableWidth = parentWidth;
						}
					}
					break;
				}
				else
				{
					// The view root at the top is no View: the climb ends there.
					currentParent = currentParent.getParent() instanceof View ? (View)currentParent.getParent() : null;
				}
			}
		}

		Drawable d = getDrawable();
		if (d != null) {
			if (constrainWidth && constrainHeight) {
				double intrinsicWidth = (double)d.getIntrinsicWidth();
				double intrinsicHeight = (double)d.getIntrinsicHeight();
				if (intrinsicWidth > 0.0 && intrinsicHeight > 0.0)
				{
					// The smaller scale makes the image fit both sides. Example: room 300x300 and
					// a drawable 100x50 give scales 3 and 6, so 3 yields 300x150 plus padding.
					double ratioScale = Math.min(Math.abs(availableWidth/intrinsicWidth),Math.abs(availableHeight/intrinsicHeight));
					// Adding 0.5 before the int cast rounds positive values to the nearest pixel.
					int scaledWidth = horizontalPadding + ((int)(ratioScale * intrinsicWidth + 0.5));
					int scaledHeight = verticalPadding + ((int)(ratioScale * intrinsicHeight + 0.5));
					super.onMeasure(MeasureSpec.makeMeasureSpec(scaledWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(scaledHeight, MeasureSpec.EXACTLY));
				}
				else
				{
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if (constrainWidth)
			{
				double intrinsicWidth = (double)d.getIntrinsicWidth();
				if (intrinsicWidth > 0.0)
				{
					// The width spec passes through and the height follows from it. Example: room
					// 300 and a drawable 100x50 give 150 plus vertical padding.
					int scaledHeight = verticalPadding + ((int)(availableWidth * (double)d.getIntrinsicHeight() / intrinsicWidth + 0.5));
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(scaledHeight, MeasureSpec.EXACTLY));
				}
				else
				{
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if (constrainHeight)
			{
				double intrinsicHeight = (double)d.getIntrinsicHeight();
				if (intrinsicHeight > 0.0)
				{
					// This mirrors the width case: the height spec is kept and the width is the
					// room times the drawable's width-to-height ratio.
					int scaledWidth = horizontalPadding + ((int)((availableHeight * (double)d.getIntrinsicWidth() / intrinsicHeight) + 0.5));
					super.onMeasure(MeasureSpec.makeMeasureSpec(scaledWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
				}
				else
				{
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else
			{
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}
		else
		{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

}
