/*
 * Draws an image with an optional rounded badge. The badge is a filled pill with a border and
 * text, placed at the top-right inside the right padding or started from the view's centre.
 * Padding, border width, text size and colors start from built-in defaults, and XML attributes can
 * override them. The colors are looked up from the current drawable state at draw time, and a text
 * color tag, when set, takes the text color from LayoutApplier instead. A null badge draws
 * nothing, and an empty badge draws the pill without text.
 */
package com.zalnovio.app.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.zalnovio.app.R;
import com.zalnovio.app.layout.LayoutApplier;

public class BadgeImageView extends StateImageView {
	
	/**
	 * null means no badge is drawn, and an empty string draws a text-less dot sized as one
	 * character.
	 */
	private String mBadge = null;
	
	
	
	/**
	 * Each default is a single-color list, so it gives the same color in every drawable state.
	 */
	private ColorStateList mBadgeBG = ColorStateList.valueOf(Color.parseColor("#EE2A24"));
	private ColorStateList mBadgeBorder = ColorStateList.valueOf(Color.parseColor("#D42620"));
	private ColorStateList mBadgeText = ColorStateList.valueOf(Color.parseColor("#FFFFFF"));
	
	/**
	 * When non-null, this tag decides the text color and mBadgeText is not used.
	 */
	private String mTextColorTag = null;
	
	private final TextPaint mBadgeTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
	
	/**
	 * Gaps between the text bounds and the pill edge, and the stroke width of the border, in
	 * pixels.
	 */
	private float mBadgePaddingSides, mBadgePaddingTop, mBadgePaddingBottom, mBadgeBorderWidth;
	
	private final RectF mBadgeRect = new RectF();
	
	private final Rect mBadgeTextRect = new Rect();
	private int mBadgeType;
	
	private boolean mBadgeCenter = false;
	
	public BadgeImageView(Context context) {
		super(context);
		init(context, null);
	}

	public BadgeImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public BadgeImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}
	
	/**
	 * Sets the defaults first, so that any attribute missing from XML falls back to them. Without
	 * a context it uses the system display metrics.
	 */
	private void init(Context context, AttributeSet attrs) {
		mBadgeTextPaint.setTextAlign(Paint.Align.CENTER);
		
		Resources res;
		if (context == null) {
			res = Resources.getSystem();
		} else {
			res = context.getResources();
		}
		DisplayMetrics dm = res.getDisplayMetrics();
		
		mBadgePaddingTop = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, dm);
		mBadgePaddingBottom = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, dm);
		mBadgePaddingSides = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, dm);		
		// The border is 2 raw pixels at every screen density, while the paddings are in dp.
		mBadgeBorderWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, 2, dm);
		// The 12 is taken as sp by the one-argument overload.
		setBadgeTextSize(12);
		
		// Attributes are read only when both the context and the attribute set are present.
		if (context != null && attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BadgeImageView);
			mBadgePaddingTop = a.getDimension(R.styleable.BadgeImageView_badgePaddingTop, mBadgePaddingTop);
			mBadgePaddingBottom = a.getDimension(R.styleable.BadgeImageView_badgePaddingBottom, mBadgePaddingBottom);
			mBadgePaddingSides = a.getDimension(R.styleable.BadgeImageView_badgePaddingSides, mBadgePaddingSides);
			mBadgeBorderWidth = a.getDimension(R.styleable.BadgeImageView_badgeBorderWidth, mBadgeBorderWidth);
			setRawTextSize(a.getDimension(R.styleable.BadgeImageView_badgeTextSize, mBadgeTextPaint.getTextSize()));
			if (a.hasValue(R.styleable.BadgeImageView_badgeTextColor)) {
				mBadgeText = a.getColorStateList(R.styleable.BadgeImageView_badgeTextColor);
			}
			if (a.hasValue(R.styleable.BadgeImageView_badgeBackground)) {
				mBadgeBG = a.getColorStateList(R.styleable.BadgeImageView_badgeBackground);
			}
			if (a.hasValue(R.styleable.BadgeImageView_badgeBorder)) {
				mBadgeBorder = a.getColorStateList(R.styleable.BadgeImageView_badgeBorder);
			}
			if (a.hasValue(R.styleable.BadgeImageView_badgeTextColorTag)) {
				mTextColorTag = a.getString(R.styleable.BadgeImageView_badgeTextColorTag);
			}
			a.recycle();
		}
	}
	
	
	public boolean getBadgeCenter() {
		return mBadgeCenter ;
	}
	
	public void setBadgeCenter(boolean center) {
		mBadgeCenter = center;
	}
	
	/**
	 * This setter and the color setters below only store the value; the change shows on the next
	 * draw.
	 */
	public void setBadge(String badge) {
		mBadge = badge;
	}
	
	public String getBadge() {
		return mBadge;
	}
	
	public void setBadgeBackgroundColor(int color) {
		setBadgeBackgroundColor(ColorStateList.valueOf(color));
	}
	
	public void setBadgeBackgroundColor(ColorStateList color) {
		mBadgeBG = color;
	}

	public void setBadgeBorderColor(int color) {
		setBadgeBorderColor(ColorStateList.valueOf(color));
	}
	
	public void setBadgeBorderColor(ColorStateList color) {
		mBadgeBorder = color;
	}

	public void setBadgeTextColor(int color) {
		setBadgeTextColor(ColorStateList.valueOf(color));
	}
	
	public void setBadgeTextColor(ColorStateList color) {
		mBadgeText = color;
	}
	
	public void setBadgeTextColorTag(String tag) {
		mTextColorTag = tag;
	}
	
	/**
	 * Treats the size as sp, scaled by the display metrics.
	 */
	public void setBadgeTextSize(float size) {
		setBadgeTextSize(TypedValue.COMPLEX_UNIT_SP, size);
	}
	
	public void setBadgeTextSize(int unit, float size) {
		Resources res;
		Context context = getContext();
		if (context == null) {
			res = Resources.getSystem();
		} else {
			res = context.getResources();
		}
		setRawTextSize(TypedValue.applyDimension(unit, size, res.getDisplayMetrics()));
	}
	
	
	/**
	 * Leaves the paint alone when the size is unchanged.
	 */
	private void setRawTextSize(float size) {
		if (size != mBadgeTextPaint.getTextSize()) {
			mBadgeTextPaint.setTextSize(size);
		}
	}
	
	
	/**
	 * Redraws so that the state-based badge colors follow the new drawable state.
	 */
	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		invalidate();
	}
	
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mBadge != null) {
	        String text;
	        // an empty badge is measured with a placeholder character so a dot is still drawn
	        if (TextUtils.isEmpty(mBadge)) {
	        	text = "a";
	        } else {
	        	text = mBadge;
	        }
	        // Measures the text with the same style it is drawn in later.
	        mBadgeTextPaint.setStyle(Paint.Style.FILL_AND_STROKE);
	        mBadgeTextPaint.getTextBounds(text, 0, text.length(), mBadgeTextRect);
	        
	        float sx, sy;
	        
	        if (mBadgeCenter) {
	        	//x and y of text
	        	sx = (canvas.getWidth() / 2.0f);
	        	sy = (canvas.getHeight() / 2.0f);
	        } else {
		        // The pill's right edge ends up at width minus the right padding. For example, on
		        // a 100 px wide view with no padding and 10 px of text, sx is 100 − 10 − 5 = 85,
		        // so the pill spans 80 to 100.
		        sx = canvas.getWidth() - mBadgeTextRect.width() - this.getPaddingRight() - mBadgePaddingSides; 
		        
		        // Places the pill's top 1 px below the view's top edge, since sy minus the top
		        // padding is 1.
		        sy = mBadgePaddingTop + 1;
	        }
	        
	        mBadgeRect.set(sx - mBadgePaddingSides,
	        		sy - mBadgePaddingTop, 
	        		sx + mBadgeTextRect.width() + mBadgePaddingSides,
	        		sy + mBadgeTextRect.height() + mBadgePaddingBottom);
	        
	        // Widens a pill that is taller than it is wide into a circle. For example, a 14 wide
	        // by 16 tall rect grows by 1 on each side, to 16 wide.
	        if (mBadgeRect.height() > mBadgeRect.width()) {
	        	float diff = (mBadgeRect.height() - mBadgeRect.width()) / 2.0f;
	        	mBadgeRect.left -= diff;
	        	mBadgeRect.right += diff;
	        }
	        
	        
	        // A corner radius of half the height gives fully round ends.
	        float round = mBadgeRect.height() / 2.0f;
	        
	        int[] drawableState = getDrawableState();
	        
	        mBadgeTextPaint.setStyle(Paint.Style.FILL);
	        // Color 0 is used when the list has no entry for the current state.
	        mBadgeTextPaint.setColor(mBadgeBG.getColorForState(drawableState, 0));
	        canvas.drawRoundRect(mBadgeRect, round, round, mBadgeTextPaint);
	        
	        mBadgeTextPaint.setStyle(Paint.Style.STROKE);
	        mBadgeTextPaint.setStrokeWidth(mBadgeBorderWidth);
	        mBadgeTextPaint.setColor(mBadgeBorder.getColorForState(drawableState, 0));
	        canvas.drawRoundRect(mBadgeRect, round, round, mBadgeTextPaint);
	
	        mBadgeTextPaint.setStyle(Paint.Style.FILL_AND_STROKE);
	        mBadgeTextPaint.setStrokeWidth(0);
	        // The text color is taken from the tag with "default" as the second argument,
	        // otherwise from the state list.
	        if (mTextColorTag != null) {
	        	mBadgeTextPaint.setColor(LayoutApplier.getInstance().getColorForTag(mTextColorTag, "default"));
	        } else {
	        	mBadgeTextPaint.setColor(mBadgeText.getColorForState(drawableState, 0));
	        }
	        
	        // An empty badge stops here, after its background and border are drawn.
	        if (TextUtils.isEmpty(mBadge)) {
	        	return;
	        }
	        
	        // The paint is centre-aligned, so x is the text's midpoint. Subtracting the bounds'
	        // top, which sits above the baseline, places the top of the glyphs at sy.
	        if (mBadgeCenter) {
	        	canvas.drawText(text, sx, sy - mBadgeTextRect.top, mBadgeTextPaint);
	        } else {
	        	canvas.drawText(text, sx + mBadgeTextRect.centerX() - mBadgeTextRect.left, sy - mBadgeTextRect.top, mBadgeTextPaint);
	        }
        }
    }
}
