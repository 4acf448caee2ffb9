package com.zalnovio.app.layout;

import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.CornerPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalnovio.app.Utils;
import com.zalnovio.app.views.StateImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

/**
 * Layout applier.
 */
public class LayoutApplier {

	private static final String TAG = LayoutApplier.class.getName();

	private static final String KEY_ROUND_EDGES = "round_edges";
	private static final String KEY_CIRCLE = "shape_circle";

	private static LayoutApplier mInstance;
	private HashMap<String, HashMap<String, ColorApplier>> mColorAppliersMap;

	/**
	 * Base class for color appliers.
	 */
	public abstract static class ColorApplier {
		private static final int[] DEFAULT_STATE = new int[] { android.R.attr.state_enabled };
		private static int[] CLICKED_STATE = new int[] { android.R.attr.state_pressed };
		private static int[] SELECTED_STATE = new int[] { android.R.attr.state_selected };
		private static int[] CHECKED_STATE = new int[] { android.R.attr.state_checked };
		/**
		 * An empty spec matches any state set. Here it stands for the disabled color, which is
		 * keyed by state_empty.
		 */
		private static int[] DISABLED_STATE = new int[] {};

		protected static final int NO_ROUND_EDGE = 0;
		/**
		 * TL_CORNER through BL_CORNER are indexes into mRoundEdge. NO_ROUND_EDGE is a corner size,
		 * and it happens to share the value 0 with TL_CORNER.
		 */
		protected static final int TL_CORNER = 0;
		protected static final int TR_CORNER = 1;
		protected static final int BR_CORNER = 2;
		protected static final int BL_CORNER = 3;
		protected int[] mRoundEdge = new int[] { NO_ROUND_EDGE, NO_ROUND_EDGE,
				NO_ROUND_EDGE, NO_ROUND_EDGE };
		protected int mRoundEdgeSize = 0;
		boolean mCircle = false;
		protected Paint mPaint;
		protected int mColor;
		/**
		 * An android.R.attr state id, not one of the STATE_* strings. It is the key used in
		 * LayoutApplierDrawable and addStateColor.
		 */
		protected int mState;

		/**
		 * Constructor.
		 * 
		 * @param colorState
		 */
		public ColorApplier(int colorState) {
			mState = colorState;
		}

		/**
		 * Applies the {@link #mColor} to the drawable of the given view.
		 * 
		 * If a {@link LayoutApplierDrawable} drawable is already present, it
		 * just adds the current applier to it. Otherwise, creates a new
		 * drawable and adds the applier to it. In either case, sets the
		 * drawable as background.
		 * 
		 * @param view
		 */
		public void apply(View view) {
			LayoutApplierDrawable drawable;
			Drawable currBG = view.getBackground();
			// An existing LayoutApplierDrawable is reused so that several appliers, and several
			// states, share one background.
			if (currBG == null || !(currBG instanceof LayoutApplierDrawable)) {
				drawable = new LayoutApplierDrawable();
			} else {
				drawable = (LayoutApplierDrawable) currBG;
			}
			drawable.addColorApplier(this);

			view.setBackgroundDrawable(drawable);
		}

		/**
		 * Appends round edges to the current {@link ColorApplier}
		 * 
		 * @param roundEdge
		 *            int array with the size of each corner.
		 */
		public void setRoundEdges(int[] roundEdge) {
			mRoundEdge = roundEdge;
			// mRoundEdgeSize becomes the first nonzero corner. It serves as the "has round edges"
			// flag and as the single radius BorderColorApplier uses. The array itself is kept, not
			// copied.
			for (int i = 0; i < mRoundEdge.length; i++) {
				if (mRoundEdge[i] != NO_ROUND_EDGE) {
					mRoundEdgeSize = mRoundEdge[i];
					break;
				}
			}
		}

		/**
		 * This method should be overridden to return the right drawing on the
		 * <code>canvas<code>.
		 * 
		 * If a {@link Paint} object is used to draw, don't forget to:
		 * <li>set the paint's color first via {@link Paint#setColor(int)}
		 * <li>set the style via one of {@link Paint#setStyle(android.graphics.Paint.Style)}
		 * <li>draw the object your need with the corresponding method from {@link Canvas}.
		 * 
		 * @param canvas
		 * @param drawable
		 *            drawable to be drawn upon
		 */
		public void draw(Canvas canvas, Drawable drawable) {
		}

		/**
		 * Draw round edges for a drawable.
		 * 
		 * @param drawable
		 *            the drawable to be drawn upon
		 * @param canvas
		 * @param paint
		 *            the paint to be used for drawing
		 */
		protected void drawRoundEdges(Drawable drawable, Canvas canvas,
				Paint paint) {
			int w = drawable.getBounds().width();
			int h = drawable.getBounds().height();
			boolean isAntiAlias = paint.isAntiAlias();
			paint.setAntiAlias(true);
			Path path = new Path();
			path.reset();
			RectF roundedCorner = new RectF();

			// The path runs clockwise from the top edge, just before the top-right corner. arcTo
			// takes the bounding oval, hence the 2 * radius boxes. For example, with w=100 and a
			// top-right radius of 10, the oval is (80,0,100,20), swept 90 degrees from 270.
			// Coordinates start at 0, not at the bounds' left or top.
			path.moveTo(w - mRoundEdge[TR_CORNER], 0);
			if (mRoundEdge[TR_CORNER] == 0) {
				path.lineTo(w, 0);
			} else {
				roundedCorner.set(w - 2 * mRoundEdge[TR_CORNER], 0, w,
						2 * mRoundEdge[TR_CORNER]);
				path.arcTo(roundedCorner, 270, 90);
			}
			if (mRoundEdge[BR_CORNER] == 0) {
				path.lineTo(w, h);
			} else {
				roundedCorner.set(w - 2 * mRoundEdge[BR_CORNER],
						h - 2 * mRoundEdge[BR_CORNER], w, h);
				path.arcTo(roundedCorner, 0, 90);

			}
			if (mRoundEdge[BL_CORNER] == 0) {
				path.lineTo(0, h);
			} else {
				roundedCorner.set(0, h - 2 * mRoundEdge[BL_CORNER],
						2 * mRoundEdge[BL_CORNER], h);
				path.arcTo(roundedCorner, 90, 90);
			}

			if (mRoundEdge[TL_CORNER] == 0) {
				path.lineTo(0, 0);
			} else {
				roundedCorner.set(0, 0, 2 * mRoundEdge[TL_CORNER],
						2 * mRoundEdge[TL_CORNER]);
				path.arcTo(roundedCorner, 180, 90);
			}
			path.close();
			canvas.drawPath(path, paint);
			paint.setAntiAlias(isAntiAlias);
		}

		/**
		 * Make a ColorSateList from the given color state with {@link #mColor}
		 * as color.
		 * 
		 * @param currentStateList
		 * @return ColorStateList
		 */
		protected ColorStateList addStateColor(ColorStateList currentStateList) {
			int color = 0, clickedColor = 0, selectedColor = 0, disabledColor = 0, checkedColor = 0;
			int w = android.R.attr.state_enabled;

			color = mState == w ? mColor : 0;
			clickedColor = mState == android.R.attr.state_pressed ? mColor : 0;
			selectedColor = mState == android.R.attr.state_selected ? mColor : 0;
			disabledColor = mState == android.R.attr.state_empty ? mColor : 0;
			checkedColor = mState == android.R.attr.state_checked ? mColor : 0;

			// Colors already on the view are kept for every state except mState, so each applier
			// for the same view adds one state to the list.
			if (currentStateList != null) {
				color = mState == w ? mColor : currentStateList
						.getColorForState(DEFAULT_STATE, 0);
				clickedColor = mState == android.R.attr.state_pressed ? mColor
						: currentStateList.getColorForState(CLICKED_STATE, 0);
				selectedColor = mState == android.R.attr.state_selected ? mColor
						: currentStateList.getColorForState(SELECTED_STATE, 0);
				disabledColor = mState == android.R.attr.state_empty ? mColor
						: currentStateList.getColorForState(DISABLED_STATE, 0);
				checkedColor = mState == android.R.attr.state_checked ? mColor
						: currentStateList.getColorForState(CHECKED_STATE, 0);
			}

			// A color of 0 is treated as "not set" and gets no entry, so a fully transparent color
			// cannot be stored for any state.
			int count = 0;
			if (color != 0) {
				count++;
			}
			if (clickedColor != 0) {
				count++;
			}
			if (selectedColor != 0) {
				count++;
			}
			if (disabledColor != 0) {
				count++;
			}
			if (checkedColor != 0) {
				count++;
			}
			int[][] states = new int[count][];
			int[] colors = new int[count];

			// ColorStateList returns the first spec that matches, so specific states come before
			// DEFAULT_STATE. The empty DISABLED_STATE spec matches every state set, so it must
			// stay last or it would hide all the others.
			int index = 0;
			if (selectedColor != 0) {
				states[index] = SELECTED_STATE;
				colors[index++] = selectedColor;
			}
			if (clickedColor != 0) {
				states[index] = CLICKED_STATE;
				colors[index++] = clickedColor;
			}
			if (checkedColor != 0) {
				states[index] = CHECKED_STATE;
				colors[index++] = checkedColor;
			}
			if (color != 0) {
				states[index] = DEFAULT_STATE;
				colors[index++] = color;
			}
			if (disabledColor != 0) {
				states[index] = DISABLED_STATE;
				colors[index++] = disabledColor;
			}

			return new ColorStateList(states, colors);
		}

		public void setCircle(boolean circle) {
			mCircle = circle;
		}

		public boolean isCircle() {
			return mCircle;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.lang.Object#clone()
		 */
		@Override
		protected abstract ColorApplier clone();
	}

	/**
	 * Layout applier drawable.
	 */
	private static class LayoutApplierDrawable extends StateListDrawable {
		private SparseArray<ArrayList<ColorApplier>> mColorAppliers = new SparseArray<ArrayList<ColorApplier>>();

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.graphics.drawable.StateListDrawable#getOpacity()
		 */
		@Override
		public int getOpacity() {
			return -1;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.graphics.drawable.StateListDrawable#setAlpha(int)
		 */
		@Override
		public void setAlpha(int alpha) {
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * android.graphics.drawable.StateListDrawable#setColorFilter(android
		 * .graphics.ColorFilter)
		 */
		@Override
		public void setColorFilter(ColorFilter cf) {
		}

		public LayoutApplierDrawable() {
		}

		/**
		 * Add a color applier to this drawable.
		 * 
		 * @param colorApplier
		 *            applier to be added
		 */
		public void addColorApplier(ColorApplier colorApplier) {
			// Appliers are grouped by state attribute id. Several appliers for the same state are
			// kept in the order they were added.
			ArrayList<ColorApplier> stateApplier = mColorAppliers
					.get(colorApplier.mState);
			if (stateApplier == null) {
				stateApplier = new ArrayList<ColorApplier>();
			}
			stateApplier.add(colorApplier);
			mColorAppliers.put(colorApplier.mState, stateApplier);
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.graphics.drawable.StateListDrawable#draw(android.graphics
		 * .Canvas)
		 */
		@Override
		public void draw(Canvas canvas) {
			int state = getSingleState(getState());
			ArrayList<ColorApplier> stateAppliers = mColorAppliers.get(state);
			// If nothing was registered for the resolved state, the enabled-state appliers are
			// drawn instead. If those are missing too, nothing is drawn.
			if (stateAppliers == null) {
				stateAppliers = mColorAppliers
						.get(android.R.attr.state_enabled);
			}

			if (stateAppliers != null) {
				// Appliers draw in the order they were added, so a later one, such as a border,
				// paints over an earlier one, such as the background.
				for (ColorApplier applier : stateAppliers) {
					applier.draw(canvas, this);
				}
			}
		}

		/**
		 * Determin the correct state for the current drawable.
		 * 
		 * @param state
		 *            current state set
		 * @return the selected state
		 */
		private int getSingleState(int[] state) {
			boolean pressed = false, checkable = false, clickable = false, enabled = false;
			int finalState;

			for (int i = 0; i < state.length; i++) {
				if (state[i] == android.R.attr.state_pressed) {
					pressed = true;
				} else if (state[i] == android.R.attr.state_selected) {
					checkable = true;
				} else if (state[i] == android.R.attr.state_enabled) {
					clickable = true;
				} else if (state[i] == android.R.attr.state_checked) {
					enabled = true;
				}
			}

			// A view that is not enabled maps to state_empty, the key the disabled appliers use.
			// Otherwise the order is pressed, then checked, then selected, then enabled. For
			// example {enabled, pressed, checked} resolves to state_pressed. The local names do
			// not match the attributes they record, so read the comparisons, not the names.
			if (!clickable) {
				finalState = android.R.attr.state_empty;
			} else if (pressed) {
				finalState = android.R.attr.state_pressed;
			} else if (enabled) {
				finalState = android.R.attr.state_checked;
			} else if (checkable) {
				finalState = android.R.attr.state_selected;
			} else {
				finalState = android.R.attr.state_enabled;
			}

			return finalState;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @seeandroid.graphics.drawable.StateListDrawable#onStateChange(int[])
		 */
		@Override
		protected boolean onStateChange(int[] stateSet) {
			// draw chooses appliers from the current state, so every state change needs a redraw.
			invalidateSelf();

			return super.onStateChange(stateSet);
		}

	}

	/**
	 * Color applier for solid backgrounds.
	 */
	public static class SolidBgColorApplier extends ColorApplier {

		private int mShadowColor = 0;
		private float mShadowBlur = 0;
		private float mShadowX = 0, mShadowY = 0;

		public SolidBgColorApplier(int bgColor, int colorState) {
			this(bgColor, colorState, 0, 0, 0, 0);
		}

		public SolidBgColorApplier(int bgColor, int colorState, int shadowColor,
				float blur, float shadowX, float shadowY) {
			super(colorState);
			this.mColor = bgColor;
			this.mShadowColor = shadowColor;
			this.mShadowBlur = blur;
			this.mShadowX = shadowX;
			this.mShadowY = shadowY;
		}

		public void draw(Canvas canvas, Drawable drawable) {
			if (isCircle()) {
				initPaint();
				drawCircle(canvas, drawable);
				return;
			}

			// drawColor fills the whole clip, not only the drawable bounds.
			if (mRoundEdgeSize == 0) {
				canvas.drawColor(mColor);
			} else {
				initPaint();
				drawRoundEdges(drawable, canvas, mPaint);
			}
		}

		private void drawCircle(Canvas canvas, Drawable drawable) {
			boolean isAntiAlias = mPaint.isAntiAlias();
			mPaint.setAntiAlias(true);
			// TODO: support circle with border
			Rect r = drawable.getBounds();
			// The radius is half the height, so a view wider than it is tall gets a circle
			// centered in it, not an oval.
			canvas.drawCircle(r.centerX(), r.centerY(), r.height() / 2, mPaint);
			mPaint.setAntiAlias(isAntiAlias);
		}

		private void initPaint() {
			// The paint is created once, with mColor as it is at first draw.
			if (mPaint == null) {
				mPaint = new Paint();
				mPaint.setColor(mColor);
				mPaint.setStyle(Paint.Style.FILL);
			}
		}

		@Override
		protected ColorApplier clone() {
			return new SolidBgColorApplier(mColor, mState, mShadowColor,
					mShadowBlur, mShadowX, mShadowY);
		}
	}

	/**
	 * Color applier for gradient backgrounds.
	 */
	public static class GradientBgColorApplier extends ColorApplier {

		public final static int ORIENTATION_VERTICAL = 0;
		public final static int ORIENTATION_HORIZONTAL = 1;
		public final static int ORIENTATION_DIAGONAL = 2;
		public final static int ORIENTATION_DIAGONAL2 = 3;
		public final static int ORIENTATION_RADIAL = 4;

		private int mOrientation;
		private int[] mColors;
		private float[] mPositions;

		public GradientBgColorApplier(int[] colors, float[] positions,
				int orientation, int colorState) {
			super(colorState);
			mOrientation = orientation;
			mColors = colors;
			mPositions = positions;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see com.zalnovio.app.layout.LayoutApplier.ColorApplier#draw(android
		 * .graphics.Canvas, android.graphics.drawable.Drawable)
		 */
		@Override
		public void draw(Canvas canvas, Drawable drawable) {
			Rect r = drawable.getBounds();
			Shader shader = null;
			switch (mOrientation) {
			case ORIENTATION_VERTICAL:
				shader = new LinearGradient(0, 0, 0, r.height(), mColors,
						mPositions, Shader.TileMode.CLAMP);
				break;
			case ORIENTATION_HORIZONTAL:
				shader = new LinearGradient(0, 0, r.width(), 0, mColors,
						mPositions, Shader.TileMode.CLAMP);
				break;
			case ORIENTATION_DIAGONAL:
				shader = new LinearGradient(0, 0, r.width(), r.height(),
						mColors, mPositions, Shader.TileMode.CLAMP);
				break;
			// This runs from bottom-left to top-right, the reverse of ORIENTATION_DIAGONAL.
			case ORIENTATION_DIAGONAL2:
				shader = new LinearGradient(0, r.height(), r.width(), 0,
						mColors, mPositions, Shader.TileMode.CLAMP);
				break;
			case ORIENTATION_RADIAL:
				// The radius is the larger side, so the gradient reaches the corners before
				// clamping.
				shader = new RadialGradient(r.width() / 2, r.height() / 2,
						Math.max(r.height(), r.width()), mColors, mPositions,
						Shader.TileMode.CLAMP);
				break;
			// An unknown orientation leaves shader null, and nothing is drawn.
			default:
				break;
			}

			if (shader != null) {
				if (mPaint == null) {
					mPaint = new Paint();
				}
				mPaint.setShader(shader);
				if (isCircle()) {
					drawCircle(canvas, r);
				} else {
					if (mRoundEdgeSize == 0) {
						canvas.drawPaint(mPaint);
					} else {
						drawRoundEdges(drawable, canvas, mPaint);
					}
				}
			}
		}

		private void drawCircle(Canvas canvas, Rect r) {
			// TODO: support circle with border
			boolean isAntiAlias = mPaint.isAntiAlias();
			mPaint.setAntiAlias(true);
			canvas.drawCircle(r.centerX(), r.centerY(), r.height() / 2, mPaint);
			mPaint.setAntiAlias(isAntiAlias);
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see com.zalnovio.app.layout.LayoutApplier.ColorApplier#clone()
		 */
		@Override
		protected ColorApplier clone() {
			return new GradientBgColorApplier(mColors, mPositions,
					mOrientation, mState);
		}
	}

	/**
	 * Color applier for borders
	 */
	public static class BorderColorApplier extends ColorApplier {
		public static final int NO_BORDER = -1;
		public final static int TOP_BORDER = 0;
		public final static int BOTTOM_BORDER = 1;
		public final static int RIGHT_BORDER = 2;
		public final static int LEFT_BORDER = 3;

		public enum ShapeType {
			CIRCLE, ROUND_RECT
		}

		int[] mColors;
		float[] mWidths;

		public BorderColorApplier(int[] colors, float[] widths, int colorState) {
			super(colorState);
			mColors = colors;
			mWidths = widths;
		}

		@Override
		public void draw(Canvas canvas, Drawable drawable) {
			Rect r = drawable.getBounds();
			if (mPaint == null) {
				mPaint = new Paint();
				mPaint.setStyle(Paint.Style.STROKE);
			}
			if (isCircle()) {
				drawShape(canvas, r, ShapeType.CIRCLE);
			} else if (mRoundEdgeSize == 0) {
				// Side indices (TOP=0, BOTTOM=1, RIGHT=2, LEFT=3) index mColors and mWidths, and
				// differ from the corner indices. Each line is centered on the edge, so about half
				// its width falls outside the bounds.
				setBorder(canvas, TOP_BORDER, 0, 0, r.width(), 0);
				setBorder(canvas, BOTTOM_BORDER, 0, r.height(), r.width(),
						r.height());
				setBorder(canvas, RIGHT_BORDER, r.width(), 0, r.width(),
						r.height());
				setBorder(canvas, LEFT_BORDER, 0, 0, 0, r.height());
			} else {
				drawShape(canvas, r, ShapeType.ROUND_RECT);
			}
		}

		/**
		 * Draw a shape with border
		 * 
		 * @param canvas
		 *            Canvas to draw on
		 * @param r
		 *            rect to draw in
		 * @param shapeType
		 *            Shape type
		 */
		private void drawShape(Canvas canvas, Rect r, ShapeType shapeType) {
			float width = -1;
			int color = 0;
			// One outline needs one stroke. The first side, in index order, with a nonzero color
			// and a width other than NO_BORDER sets the width and color for the whole shape. If no
			// side qualifies, nothing is drawn.
			for (int i = 0; i < 4; i++) {
				if (mColors[i] != 0 && mWidths[i] != NO_BORDER) {
					width = mWidths[i];
					color = mColors[i];
					break;
				}
			}
			if (width == NO_BORDER || color == 0) {
				return;
			}

			boolean isAntiAlias = mPaint.isAntiAlias();
			mPaint.setAntiAlias(true);
			mPaint.setDither(false);
			mPaint.setStrokeJoin(Paint.Join.ROUND);
			mPaint.setStrokeCap(Paint.Cap.BUTT);
			// These paint settings stay on mPaint after drawShape; only anti-aliasing is restored.
			mPaint.setPathEffect(new CornerPathEffect(width));
			mPaint.setColor(color);
			mPaint.setStrokeWidth(width);

			switch (shapeType) {
			case ROUND_RECT:
				canvas.drawRoundRect(new RectF(r), mRoundEdgeSize,
						mRoundEdgeSize, mPaint);
				break;
			case CIRCLE:
				canvas.drawCircle(r.centerX(), r.centerY(),
						(r.height() - width) / 2, mPaint);
			}
			mPaint.setAntiAlias(isAntiAlias);
		}

		private void setBorder(Canvas canvas, int border, int startX,
				int startY, int stopX, int stopY) {
			if (mColors[border] != 0 && mWidths[border] != NO_BORDER) {
				mPaint.setColor(mColors[border]);
				mPaint.setStrokeWidth(mWidths[border]);
				canvas.drawLine(startX, startY, stopX, stopY, mPaint);
			}
		}

		@Override
		protected ColorApplier clone() {
			return new BorderColorApplier(mColors, mWidths, mState);
		}

	}

	/**
	 * Color applier for text
	 */
	public static class TextColorApplier extends ColorApplier {

		private float mBlur = -1;
		private int mShadowColor = -1;
		private float mX = -1, mY = -1;

		/**
		 * Constructor
		 * 
		 * @param color
		 *            text color
		 * @param blur
		 *            shawdow blur
		 * @param shadowColor
		 *            shadow color
		 * @param x
		 *            shadow x
		 * @param y
		 *            shadow y
		 * @param colorState
		 *            States of the text - enabled, disabled, pressed etc...
		 */
		public TextColorApplier(int color, float blur, int shadowColor,
				float x, float y, int colorState) {
			this(colorState);
			mColor = color;
			// A blur of 0 passed to setShadowLayer removes the shadow layer, so a tiny radius is
			// used to keep a sharp shadow.
			mBlur = (blur == 0) ? 0.0001f : blur;
			mShadowColor = shadowColor;
			mX = x;
			mY = y;
		}

		/**
		 * Constructor
		 * 
		 * @param colorState
		 */
		private TextColorApplier(int colorState) {
			super(colorState);
			mColor = -1;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see com.zalnovio.app.layout.LayoutApplier.ColorApplier#apply(android
		 * .view.View)
		 */
		@Override
		public void apply(View view) {
			if (view instanceof TextView) {
				TextView tv = (TextView) view;
				ColorStateList currentStateList = tv.getTextColors();
				ColorStateList newStateList = addStateColor(currentStateList);
				tv.setTextColor(newStateList);
				// -1 marks an unset field from the private constructor, so the shadow is set only
				// when every shadow value was supplied.
				if (mShadowColor != -1 && mX != -1 && mY != -1
						&& mBlur != -1) {
					tv.setShadowLayer(mBlur, mX, mY,
							mShadowColor);
				}
			}
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see com.zalnovio.app.layout.LayoutApplier.ColorApplier#clone()
		 */
		@Override
		protected ColorApplier clone() {
			return new TextColorApplier(mColor, mBlur, mShadowColor, mX, mY,
					mState);
		}

	}

	/**
	 * Color applier for icon
	 */
	public static class IconColorApplier extends ColorApplier {

		public IconColorApplier(int color, int colorState) {
			super(colorState);
			mColor = color;
		}

		/**
		 * Applies {@link #mColor} to a {@link StateImageView}'s
		 * {@link StateImageView#setStateColors(ColorStateList)} or colorizes an
		 * {@link ImageView} with color.
		 * 
		 */
		@Override
		public void apply(View view) {
			try {
				// This is an exact class match, so a subclass of StateImageView skips the state
				// list and can only get the color filter below.
				if (view.getClass().equals(StateImageView.class)) {
					StateImageView iv = (StateImageView) view;
					ColorStateList currentStateList = iv.getStateColors();
					ColorStateList newStateList = addStateColor(currentStateList);
					iv.setStateColors(newStateList);
				}

				// For the enabled state, any ImageView is also tinted with MULTIPLY. For a view
				// that is not an ImageView, the cast throws and the exception is only logged.
				if (android.R.attr.state_enabled == mState) {
					ImageView iv = (ImageView) view;
					iv.setColorFilter(mColor, PorterDuff.Mode.MULTIPLY);
				}
			} catch (Exception e) {
				Utils.Log.e(this.getClass().getSimpleName(), e.getMessage());
			}
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see com.zalnovio.app.layout.LayoutApplier.ColorApplier#clone()
		 */
		@Override
		protected ColorApplier clone() {
			return new IconColorApplier(mColor, mState);
		}

	}

	/**
	 * @return LayoutApplier singleton instance.
	 */
	public static LayoutApplier getInstance() {
		// Lazily created. Until setColorAppliersMap is called, the lookups return 0, false or
		// null.
		if (mInstance == null) {
			mInstance = new LayoutApplier();
		}
		return mInstance;
	}

	/**
	 * Constructor
	 */
	private LayoutApplier() {
	}

	/**
	 * Sets the {@link ColorApplier}s for the current {@link LayoutApplier}
	 * 
	 * @param colorAppliersMap
	 */
	public void setColorAppliersMap(
			HashMap<String, HashMap<String, ColorApplier>> colorAppliersMap) {
		mColorAppliersMap = colorAppliersMap;
	}

	/**
	 * @param view
	 * @return default background color for element.
	 */
	public int getDefaultBgColorForView(View view) {
		int bgColor = 0;
		Object tag = view.getTag();
		if (tag != null && tag instanceof String) {
			String[] tags = ((String) tag).split(" ");
			if (tags != null && tags.length > 0) {
				// Only the first space-separated token of the tag is used.
				bgColor = getDefaultBgColorForTag(tags[0]);
			}
		}
		return bgColor;
	}

	/**
	 * @param tag
	 * @param state
	 * @return {@link ColorApplier} that matches the goven tag and state or null
	 *         if none found
	 */
	private ColorApplier getColorApplierForTag(String tag, String state) {
		ColorApplier c = null;

		if (mColorAppliersMap != null) {
			HashMap<String, ColorApplier> appliers = mColorAppliersMap.get(tag);
			if (appliers != null) {
				c = appliers.get(state);
			}
		}
		return c;
	}

	/**
	 * @param tag
	 * @return default background color for element with tag=tag
	 * @see LayoutApplier#getColorForTag(String, String)
	 */
	public int getDefaultBgColorForTag(String tag) {
		return getColorForTag(tag, STATE_DEFAULT);
	}

	/**
	 * @param tag
	 *            determining the element
	 * @param state
	 *            determining the state
	 * @return background color as set for element with tag=tag, in state=state
	 */
	public int getColorForTag(String tag, String state) {
		ColorApplier colorApplier = getColorApplierForTag(tag, state);
		if (colorApplier != null) {
			// Gradient and border appliers have no single color, so they return 0, the same as a
			// missing entry.
			if (colorApplier instanceof SolidBgColorApplier
					|| colorApplier instanceof TextColorApplier
					|| colorApplier instanceof IconColorApplier) {
				return colorApplier.mColor;
			}
		}
		return 0;
	}

	/**
	 * @param tag
	 * @param state
	 * @param which
	 * @return
	 */
	public int getBorderColorForTag(String tag, String state, int which) {
		BorderColorApplier colorApplier = getBorderColorForTag(tag, state);
		int color = 0;
		if (colorApplier != null && which >= 0
				&& which < colorApplier.mColors.length) {
			color = colorApplier.mColors[which];
		}
		return color;
	}

	/**
	 * @param tag
	 * @param state
	 * @param which
	 * @return
	 */
	public int getBorderHeightForTag(String tag, String state, int which) {
		BorderColorApplier colorApplier = getBorderColorForTag(tag, state);
		int height = 0;
		if (colorApplier != null && which >= 0
				&& which < colorApplier.mColors.length) {
			// The width is truncated to int, and a side set to NO_BORDER returns -1. The bound
			// check uses mColors, so mWidths must be at least as long.
			height = (int) colorApplier.mWidths[which];
		}
		return height;
	}

	/**
	 * @param tag
	 * @param state
	 * @return
	 */
	private BorderColorApplier getBorderColorForTag(String tag, String state) {
		ColorApplier colorApplier = getColorApplierForTag(tag, state);
		BorderColorApplier borderColorApplier = null;
		if (colorApplier != null && colorApplier instanceof BorderColorApplier) {
			borderColorApplier = (BorderColorApplier) colorApplier;
		}
		return borderColorApplier;
	}

	/**
	 * @param divider
	 * @param tag
	 * @return
	 */
	public boolean setListDividerForTag(View divider, String tag, boolean isRTL) {
		if (divider != null && divider instanceof ImageView) {
			ColorApplier colorApplier = getColorApplierForTag(tag, STATE_DEFAULT);

			if (colorApplier != null && colorApplier instanceof SolidBgColorApplier) {
				// For a divider, the solid applier's shadow color is the divider color and its
				// shadow blur is the width in px. A width of 0 leaves the layout width as it is.
				int color = ((SolidBgColorApplier) colorApplier).mShadowColor;
				if (color != 0) {
					((ImageView) divider).setImageDrawable(Utils.UI
							.createDrawableForScreenDivider(color, isRTL));
					
					float width = ((SolidBgColorApplier) colorApplier).mShadowBlur;
					if (width != 0) {
						divider.getLayoutParams().width = (int)width;
					}
					// Returns true only when a nonzero color was found and set.
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Traverses the <code>view</code> hyerarchy and apply the correct color to
	 * each element depending on its tag.
	 * 
	 * @param view
	 *            root of the hierarchy
	 */
	public void applyColors(View view) {
		// A parent is colored before its children, with the whole subtree in depth-first order.
		applyColorByTag(view);

		if (view instanceof ViewGroup) {
			ViewGroup vG = (ViewGroup) view;
			int count = vG.getChildCount();
			for (int i = 0; i < count; i++) {
				applyColors(vG.getChildAt(i));
			}
		}
	}

	/**
	 * Apply the correct color for <code>view</code> depending on its tag.
	 * 
	 * @param view
	 *            view to apply color to
	 */
	private void applyColorByTag(View view) {
		Object tag = view.getTag();
		if (tag != null && tag instanceof String) {
			String tagStr = (String) tag;

			int[] roundEdge = parseRoundEdges(tagStr);
			boolean isCircle = isCircle(tagStr);
			boolean firstApplier = true;

			String[] tags = tagStr.split(" ");
			for (String t : tags) {
				// mColorAppliersMap must be set through setColorAppliersMap before a view with a
				// String tag is processed. Each space-separated tag token is looked up on its own.
				HashMap<String, ColorApplier> colorAppliers = mColorAppliersMap
						.get(t);
				if (colorAppliers != null) {
					Set<String> states = colorAppliers.keySet();
					for (String state : states) {
						ColorApplier co = colorAppliers.get(state);
						if (co != null) {
							// The old background is dropped only before the first applier. Later
							// appliers then stack onto the same LayoutApplierDrawable, and running
							// applyColors again does not keep appliers from the previous run.
							if (firstApplier) {
								view.setBackgroundDrawable(null);
								firstApplier = false;
							}

							// clone the applier to make sure every view gets
							// it's own data and no overrides happen
							co = co.clone();

							// All appliers of one view share this roundEdge array and circle flag,
							// because both come from the view's tag.
							co.setRoundEdges(roundEdge);
							co.setCircle(isCircle);
							co.apply(view);
						}
					}
				}
			}
		}
	}

	private boolean isCircle(String tag) {
		return tag.contains(KEY_CIRCLE);
	}

	/**
	 * Parse round edges.
	 * 
	 * @param tag
	 * @return array of around edges parsed from tag
	 */
	private int[] parseRoundEdges(String tag) {
		int[] roundEdge = { ColorApplier.NO_ROUND_EDGE, ColorApplier.NO_ROUND_EDGE,
				ColorApplier.NO_ROUND_EDGE, ColorApplier.NO_ROUND_EDGE };
		// The expected form is "round_edges_TL_TR_BR_BL" in dp, for example "round_edges_8_0_8_0",
		// which becomes the px values of 8, 0, 8 and 0. Corner order follows TL_CORNER through
		// BL_CORNER.
		int i = tag.indexOf(KEY_ROUND_EDGES);
		if (i != -1) {
			try {
				// The +1 skips the underscore after the key. Each value then ends at the next
				// underscore, or at the end of the whole tag for the last one.
				int k = i + KEY_ROUND_EDGES.length() + 1;
				for (int j = 0; j < 4; j++) {
					i = tag.indexOf("_", k);
					if (i == -1) {
						i = tag.length();
					}
					roundEdge[j] = Utils.UI.convertDpToPx(Integer.parseInt(tag
							.substring(k, i)));
					k = i + 1;
				}
			} catch (NumberFormatException nfe) {
				Log.e(TAG, nfe.toString());
			}
		}
		return roundEdge;
	}

	public static final float NO_SHADOW_VALUE = 0;

	public static final String STATE_DEFAULT = "default";
	public static final String STATE_CHECKED = "checked";
	public static final String STATE_DISABLED = "disabled";
	public static final String STATE_SELECTED = "selected";
	public static final String STATE_CLICKED = "clicked";
	public static final String STATE_MANDATORY = "mandatory";
	public static final String STATE_WATERMARK = "watermark";

}
