/*
 * Draws a clock time as hour, delimiter, minute and optional smaller seconds, each on a fixed
 * column. The column widths come from the bounds of "8" digits, so the layout does not shift as
 * the digits change. setSize searches for the largest text size whose computed width and height
 * fit a box, and stores the resulting view size, which onMeasure then reports. CalcTextRect writes
 * column positions into shared fields, and onDraw reads them and re-derives the hour and minute
 * positions from them. setText only stores the strings and requests a redraw.
 */
package lcf.clock;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

public class MainClockView extends View {

	private static final float FONT_LINE_SPACING_ADD = 0f;
	private static final float FONT_LINE_SPACING_MLT = 1.4f;
	/**
	 * Seconds are drawn at this fraction of the time text size, e.g. a time size of 50 gives
	 * seconds of 33.
	 */
	private static final float mSecHeightCoef = 0.66f;
	private final Paint mPaint = new Paint();
	private final Rect mRect = new Rect();

	/**
	 * When true, each measure pass refits the text to the sizes the parent offers.
	 */
	public boolean mAutoTextSize = false;
	private float mTimeSize = 0;
	private float mSecSize = 0;
	private String mHour = "";
	private String mDelimiter = "";
	private String mMin = "";
	private String mSec = "";
	private boolean mSecondVisible = true;
	private int mWidth = 0;
	private int mHeight = 0;
	private int mTextWidth = 0;
	private int mTextHeight = 0;
	private int mHourLeft = 0;
	private int mDelimiterLeft = 0;
	private int mDelimiterWidth = 0;
	private int mDelimiterHalf = 0;
	private int mMinLeft = 0;
	private int mSecLeft = 0;
	private int mTimeBottom = 0;
	private float mLineSpacingMlt = FONT_LINE_SPACING_MLT;
	private float mLineSpacingAdd = FONT_LINE_SPACING_ADD;
	/**
	 * Multiplies the fitted text height to give the view height; zero or negative values are reset
	 * to 1 before use.
	 */
	public float mHeightCoef = 1.0f;
	/**
	 * Added to the view height to give the text baseline in onDraw, so positive values move every
	 * digit down.
	 */
	public int mShift = 0;
	public boolean mShowBorder = false;

	public MainClockView(Context context) {
		super(context);
		setLineSpacing(FONT_LINE_SPACING_ADD, FONT_LINE_SPACING_MLT);
		Init();
	}

	public MainClockView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setLineSpacing(FONT_LINE_SPACING_ADD, FONT_LINE_SPACING_MLT);
		Init();
	}

	private void Init() {
		mPaint.setStrokeWidth(1);
		mPaint.setAntiAlias(true);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// With automatic text sizing the text is fitted to the parent's sizes first. The view
		// reports the size last set by setSize, setWidth or setHeight.
		if (mAutoTextSize)
			setSize(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
		// Reports the stored size, whether or not the super call computed a different one.
		setMeasuredDimension(mWidth, mHeight);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setTextSize(mTimeSize);

		// The baseline sits at the bottom of the stored view height, so descenders fall below it
		// unless mHeightCoef adds room.
		mTimeBottom = mHeight + mShift;
		canvas.drawText(mDelimiter, mDelimiterHalf, mTimeBottom, mPaint);
		mPaint.getTextBounds(mHour, 0, mHour.length(), mRect);
		// Right-aligns the hour to the delimiter column using its actual bounds, so a one-digit
		// hour still ends at the delimiter.
		mHourLeft = mDelimiterLeft - mRect.right;
		canvas.drawText(mHour, mHourLeft, mTimeBottom, mPaint);
		mMinLeft = mDelimiterLeft + mDelimiterWidth;
		canvas.drawText(mMin, mMinLeft, mTimeBottom, mPaint);
		if (mSecondVisible) {
			mPaint.setTextSize(mSecSize);
			canvas.drawText(mSec, mSecLeft, mTimeBottom, mPaint);
		}

		if (mShowBorder) {
			mPaint.setStyle(Paint.Style.STROKE);
			// The border is offset by the padding but keeps the stored width and height.
			canvas.drawRect(this.getPaddingLeft(), this.getPaddingTop(),
					this.mWidth + this.getPaddingLeft(),
					this.mHeight + this.getPaddingTop(), mPaint);
		}

	}

	public void setTypeface(Typeface tf) {
		mPaint.setTypeface(tf);
	}

	public void setTextColor(int color) {
		mPaint.setColor(color);
	}

	/**
	 * Derives columns from digit widths; e.g. with no padding, "88"=40, "8"=20 and ":"=8 give the
	 * delimiter column at 40, minutes at 60, the colon drawn at 40+(60-40-8)/2=46 and seconds at
	 * 100.
	 */
	private void CalcTextRect() {
		mHourLeft = getPaddingLeft();
		mPaint.setTextSize(mTimeSize);
		mPaint.getTextBounds("88", 0, 2, mRect);
		mDelimiterLeft = mHourLeft + mRect.right;
		mPaint.getTextBounds("8", 0, 1, mRect);
		mDelimiterWidth = mRect.right;
		mMinLeft = mDelimiterLeft + mDelimiterWidth;
		mPaint.getTextBounds(":", 0, 1, mRect);
		mDelimiterHalf = mDelimiterLeft + (mMinLeft - mDelimiterLeft - mRect.right) / 2;
		mPaint.getTextBounds("88", 0, 2, mRect);
		mSecLeft = mMinLeft + mRect.right;
		mTextWidth = mSecLeft;
		// Seconds start half a small digit past the minutes, and the width adds that gap plus two
		// small digits.
		if (mSecondVisible) {
			mPaint.setTextSize(mSecSize);
			mPaint.getTextBounds("8", 0, 1, mRect);
			mSecLeft += mRect.right / 2;
			mTextWidth += mRect.right;
			mPaint.getTextBounds("88", 0, 2, mRect);
			mTextWidth += mRect.right;
		}
		mTextWidth += this.getPaddingRight();
		mPaint.setTextSize(mTimeSize);
		Paint.FontMetrics fm = mPaint.getFontMetrics();
		if (mHeightCoef <= 0.0) // fall back to 1 for a zero or negative coefficient
			mHeightCoef = 1.0f;
		// Ascent is negative in Paint.FontMetrics, so subtracting it adds the height above the
		// baseline.
		mTextHeight = Math.round((getPaddingTop() - fm.ascent + fm.descent + getPaddingBottom()));
		mTimeBottom = mTextHeight - mShift - this.getPaddingBottom();

	}

	/**
	 * Changes the time size by d pixels, keeps the seconds proportional and recomputes every
	 * column; the size carries over between calls.
	 */
	private void setTextSize(int d) {
		mTimeSize += d;
		mSecSize = mTimeSize * mSecHeightCoef;
		CalcTextRect();
	}

	/**
	 * Starts from the current text size, so a later call continues from there; returns the new
	 * view height, e.g. text height 100 with mHeightCoef 0.8 gives 80.
	 */
	public int setSize(int w, int h) {
		// grow the text until it no longer fits, then shrink it back until it fits
		while (true) {
			setTextSize(1);
			if ((mTextWidth > w) || (mTextHeight > h))
				break;
		}
		// Shrinks at least once, because the grow loop stopped on a size that no longer fits; it
		// stops at zero when no size fits.
		do {
			setTextSize(-1);
		} while (((mTextWidth > w) || (mTextHeight > h)) && mTimeSize > 0);

		if (mHeightCoef <= 0.0) // fall back to 1 for a zero or negative coefficient
			mHeightCoef = 1.0f;
		setHeight(Math.round(mTextHeight * mHeightCoef));
		setWidth(mTextWidth);
		requestLayout();
		invalidate();
		return mHeight;
	}

	public void setSecondVisible(boolean visible) {
		mSecondVisible = visible;
	}

	/**
	 * Columns are not recalculated here; they depend only on the text sizes.
	 */
	public void setText(String h, String delimiter, String m, String s) {
		mHour = h;
		mDelimiter = delimiter;
		mMin = m;
		mSec = s;
		invalidate();
	}

	public void setLineSpacing(float add, float mlt) {
		mLineSpacingAdd = add;
		mLineSpacingMlt = mlt;
	}

	public void setHeight(int h) {
		if (mHeightCoef <= 0.0) // fall back to 1 for a zero or negative coefficient
			mHeightCoef = 1.0f;
		// Negative sizes are clamped to zero.
		mHeight = Math.max(h, 0);
	}

	public void setWidth(int w) {
		mWidth = Math.max(w, 0);
	}
}
