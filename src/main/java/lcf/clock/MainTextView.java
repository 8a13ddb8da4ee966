/*
 * Draws up to three text blocks side by side, each with an optional tinted icon in front of it,
 * plus an optional bar graph of pressure readings. setSize searches for the text size that fits a
 * given box. CalcTextRect1..3 measure each block into width, height, baseline and icon fields, and
 * calcTextPos turns those into left and baseline positions. onMeasure re-runs that measurement on
 * the stored texts, and onDraw only reads the fields it leaves behind. The plain setters only
 * store values; setSize is the only method here that calls requestLayout and invalidate.
 */
package lcf.clock;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

public class MainTextView extends View {

	private final Paint mPaint = new Paint();
	private final Matrix mMatrix = new Matrix();
	private final Rect mRect = new Rect();
	/**
	 * SRC_IN filters that repaint an icon's opaque pixels in its icon colour. They stay null until
	 * setIconColor runs, and then the icons are drawn with their own colours.
	 */
	private PorterDuffColorFilter mColorFilter1 = null;
	private PorterDuffColorFilter mColorFilter2 = null;
	private PorterDuffColorFilter mColorFilter3 = null;
	
	private int mColor1 = 0; // Основной цвет текста, и у первого block'a
	private int mColor2 = 0; // Цвет у второго block'a
	private int mColor3 = 0; // Цвет у третьего block'a

	private int mIconColor1 = 0;
	private int mIconColor2 = 0;
	private int mIconColor3 = 0;

	private int mDarkColor = 0; // Цвет для заливки графика (тёмный)

	private float mTextSize = 0.0f; //Размер текста
	private String mText1 = ""; // Блок текста 1
	private String mText2 = ""; // Блок текста 2
	private String mText3 = ""; // Блок текста 3
	/**
	 * A non-empty block's height is raised to this text's height when that is larger, so blocks
	 * whose glyphs are shorter still share a common height.
	 */
	private String mExtText = "";  // Текст для нормирования высоты блоков
	/**
	 * Lower bounds applied by setWidth and setHeight; setMinWidth and setMinHeight ignore values
	 * of zero or less, so once set they cannot drop back to zero.
	 */
	private int mMinWidth = 0;
	private int mMinHeight = 0;

	private int mWidth = 0; // Ширина control 
	private int mHeight = 0;

	private int mTextWidth1 = 0; // Ширина первого блока текста
	private int mTextWidth2 = 0;
	private int mTextWidth3 = 0;

	private int mTextHeight1 = 0;
	private int mTextHeight2 = 0;
	private int mTextHeight3 = 0;

	private int mTextLeft1 = 0;
	private int mTextLeft2 = 0;
	private int mTextLeft3 = 0;

	private int mIconLeft1 = 0;
	private int mIconLeft2 = 0;
	private int mIconLeft3 = 0;

	/**
	 * Baseline y handed to drawText for each block, set by calcTextPos from the vertical
	 * alignment.
	 */
	private int mTextBottom1 = 0;
	private int mTextBottom2 = 0;
	private int mTextBottom3 = 0;

	/**
	 * Bottom of the glyph bounds relative to the baseline (Rect.bottom from getTextBounds),
	 * subtracted so descenders stay inside the block.
	 */
	private int mTextBaseLine1 = 0;
	private int mTextBaseLine2 = 0;
	private int mTextBaseLine3 = 0;

	private VerticalTextAlign mVTextAlign = VerticalTextAlign.Top;
	private HorizontalTextAlign mHTextAlign = HorizontalTextAlign.Left;

	public static final float FONT_LINE_SPACING_ADD = 0f;
	public static final float FONT_LINE_SPACING_MLT = 1.4f;

	private float mLineSpacingMlt = FONT_LINE_SPACING_MLT;
	private float mLineSpacingAdd = FONT_LINE_SPACING_ADD;

	/**
	 * The block height is divided by this to get the drawn icon height; setLineSpacing keeps it at
	 * line spacing + 0.2, so 1.6 by default.
	 */
	private float mHieghtIconMlt = 1.6f;

	private boolean mShowGraph = false;

	private BitmapNames mBitmap1 = BitmapNames.None;
	private BitmapNames mBitmap2 = BitmapNames.None;
	private BitmapNames mBitmap3 = BitmapNames.None;

	/**
	 * The slot reserved in the layout is the block height times W_ICON_COEF, while the drawn icon
	 * (mIconActual*) is a square of block height / mHieghtIconMlt.
	 */
	private int mIconWidth1 = 0;
	private int mIconWidth2 = 0;
	private int mIconWidth3 = 0;

	private int mIconHeight1 = 0;
	private int mIconHeight2 = 0;
	private int mIconHeight3 = 0;

	private int mIconActualWidth1 = 0;
	private int mIconActualWidth2 = 0;
	private int mIconActualWidth3 = 0;

	private int mIconActualHeight1 = 0;
	private int mIconActualHeight2 = 0;
	private int mIconActualHeight3 = 0;

	/**
	 * Offset that centres the drawn icon horizontally inside its slot: (slot height - drawn
	 * height) / 2.
	 */
	private int mIconPadding1 = 0;
	private int mIconPadding2 = 0;
	private int mIconPadding3 = 0;
	/**
	 * The drawn icon's bottom sits this many pixels above the block's baseline.
	 */
	private static final float ICON_BOTTOM_PADDING = 3f;

	public static final float W_ICON_COEF = 1.2f;  // ширина иконки/высота

	public static final String DISTANCE_TEXT = ":"; // Между блоками текста ставим ':'
	/**
	 * One value shared by the first two blocks; only its width is added to a block, and this view
	 * never draws the colon itself.
	 */
	private int mDistance = 0; // ширина текста ':'

	private float mAngleRotateBitmap1 = 0; // Угол поворота первой иконки

	public MainTextView(Context context) {
		super(context);
		// Goes through the setter, not the field defaults, so the icon height multiplier is
		// derived from the line spacing.
		setLineSpacing(FONT_LINE_SPACING_ADD, FONT_LINE_SPACING_MLT);
		Init();
	}

	public MainTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setLineSpacing(FONT_LINE_SPACING_ADD, FONT_LINE_SPACING_MLT);
		Init();
	}

	private void Init() {
		mPaint.setStrokeWidth(1);
		mPaint.setAntiAlias(true);
	}

	/**
	 * Ignores the measure specs after calling super: the stored texts are measured at the current
	 * mTextSize, fixed earlier by setSize. The size is the widest sum and tallest block, clamped
	 * to the minimums.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		CalcTextRect1(mText1);
		CalcTextRect2(mText2);
		CalcTextRect3(mText3);
		setHeight(Math.max(Math.max(mTextHeight1, mTextHeight2), mTextHeight3));
		setWidth(mTextWidth1 + mTextWidth2 + mTextWidth3);
		setMeasuredDimension(mWidth, mHeight);
		// Has to run after setHeight and setWidth, because vertical and horizontal placement both
		// read mHeight and mWidth.
		calcTextPos();
	}

	/**
	 * Icons are drawn first and the text on top, each at positions from the last calcTextPos. The
	 * pressure graph comes last, over the space to the right of block 1.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		int w, h;

		if (this.getVisibility() == View.VISIBLE) {

			mPaint.setStyle(Paint.Style.FILL);
			mPaint.setTextSize(mTextSize);
			mPaint.setAntiAlias(true);
			mPaint.setFilterBitmap(true);

			Bitmap bitmap;
			// The icon is skipped when the bitmap is missing or has zero size, so the scale
			// factors never divide by zero.
			if (UsedIcon1()) {
				mPaint.setColor(mIconColor1);
				mPaint.setColorFilter(mColorFilter1);
				bitmap = BitmapCollection.getBitmap(mBitmap1);
				if (bitmap != null && bitmap.getWidth() != 0 && bitmap.getHeight() != 0) {
					mMatrix.reset();
					mMatrix.preScale((float) mIconActualWidth1 / bitmap.getWidth(),
							(float) mIconActualHeight1 / bitmap.getHeight());
					// Icon 1 is scaled into a temporary bitmap so the rotation below turns about
					// the center of the scaled icon. It is recycled right after drawing, every
					// frame, unless no scaling was needed and the cached icon itself came back.
					Bitmap b = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mMatrix, true);
					// The rotation runs before the translation, so its pivot is the centre of the
					// scaled icon in its own coordinates; a translated pivot would swing the icon
					// away from its slot.
					mMatrix.reset();
					if (mAngleRotateBitmap1 != 0) {
						mMatrix.postRotate(mAngleRotateBitmap1, (float) mIconActualWidth1 / 2,
								(float) mIconActualHeight1 / 2);
					}
					mMatrix.postTranslate(mIconLeft1 + mIconPadding1, mTextBottom1 - mIconActualHeight1 - ICON_BOTTOM_PADDING);
					canvas.drawBitmap(b, mMatrix, mPaint);
					if (b != bitmap)
						b.recycle();
				}
			}
			if (UsedIcon2()) {
				mPaint.setColor(mIconColor2);
				mPaint.setColorFilter(mColorFilter2);
				bitmap = BitmapCollection.getBitmap(mBitmap2);
				if (bitmap != null && bitmap.getWidth() != 0 && bitmap.getHeight() != 0) {
					mMatrix.reset();
					mMatrix.preScale((float) mIconActualWidth2 / bitmap.getWidth(),
							(float) mIconActualHeight2 / bitmap.getHeight());
					// Icons 2 and 3 are never rotated, so scaling is done in the matrix while
					// drawing the cached bitmap, with no temporary copy.
					mMatrix.postTranslate(mIconLeft2 + mIconPadding2, mTextBottom2 - mIconActualHeight2 - ICON_BOTTOM_PADDING);
					canvas.drawBitmap(bitmap, mMatrix, mPaint);
				}
			}
			if (UsedIcon3()) {
				mPaint.setColor(mIconColor3);
				mPaint.setColorFilter(mColorFilter3);
				bitmap = BitmapCollection.getBitmap(mBitmap3);
				if (bitmap != null && bitmap.getWidth() != 0 && bitmap.getHeight() != 0) {
					mMatrix.reset();
					mMatrix.preScale((float) mIconActualWidth3 / bitmap.getWidth(),
							(float) mIconActualHeight3 / bitmap.getHeight());
					mMatrix.postTranslate(mIconLeft3 + mIconPadding3, mTextBottom3 - mIconActualHeight3 - ICON_BOTTOM_PADDING);
					canvas.drawBitmap(bitmap, mMatrix, mPaint);
				}
			}
			// Cleared so that the last icon's tint does not recolour the text.
			mPaint.setColorFilter(null);
			if (mText1.length() > 0) {
				mPaint.setColor(mColor1);
				canvas.drawText(mText1, mTextLeft1, mTextBottom1, mPaint);
			}
			if (mText2.length() > 0) {
				mPaint.setColor(mColor2);
				canvas.drawText(mText2, mTextLeft2, mTextBottom2, mPaint);
			}
			if (mText3.length() > 0) {
				mPaint.setColor(mColor3);
				canvas.drawText(mText3, mTextLeft3, mTextBottom3, mPaint);
			}

			mPaint.setColor(mColor1);
			// Рисуем график при необходимости
			if (PressureData.getPressureValue() != null && PressureData.getPressureValue().length > 0
					&& mShowGraph == true) {
				float scale;
				// Column pitch spreads the readings over 19/20 of the width left of block 1.
				// Example: width 400, block 1 width 200, 24 readings gives 190 / 24 = 7. Bars are
				// then 3 px wide (scale 0.5), or a full 1–2 px when the pitch is 2 or less.
				w = (mWidth - mTextWidth1) * 19 / 20 / PressureData.getPressureValue().length;
				if (w > 2)
					scale = 0.5f;
				else
					scale = 1;
				int dw = (int) (w * scale);
				// Right-aligns the series: in the example 400 - 7 * 24 = 232.
				int posX = mWidth - w * PressureData.getPressureValue().length;
				int startX = posX;
				h = mHeight;
				// h3 is the top of the graph track and h2 the zero line halfway between it and the
				// bottom. With h = 70, h3 = 70 - 70 / 1.4 = 20 and h2 = 45.
				int h3 = (int) (h - h / FONT_LINE_SPACING_MLT);
				int h2 = (h + h3) / 2;
				int pressureValue;
				boolean isWarning = PressureData.getWarning();
				mPaint.setStyle(Paint.Style.STROKE);
				mPaint.setColor(mDarkColor);
				canvas.drawLine(posX - w + dw, h2, mWidth, h2, mPaint);
				mPaint.setStyle(Paint.Style.FILL);
				int color = mColor1;
				if (isWarning == true)
					color = Colors.PressureWarningColor;
				// Each reading maps to y = h2 - (h - h2) * (value - normal) / (max + 1). A reading
				// at the normal pressure lands on h2, and higher readings rise toward the top.
				for (TValuePressure item : PressureData.getPressureValue()) {
					// Для нулевого времени - просто обнуляем график
					if (item.time == 0)
						pressureValue = mHeight;
					else
						pressureValue = h2 - ((h - h2) * (item.value - PressureData.getNormalPressure())) / (PressureData.getMaxPressure() + 1);
					// The dark rectangle fills the gap between h3 and the bar top. When the bar
					// reaches above h3, the coloured bar drawn next covers it completely.
					mPaint.setColor(mDarkColor);
					if (h3 > pressureValue)
						canvas.drawRect(posX, pressureValue, posX + dw, h3, mPaint);
					else
						canvas.drawRect(posX, h3, posX + dw, pressureValue, mPaint);
					// The coloured bar always runs from the value down to the view bottom; a
					// zero-time entry sits at mHeight and so gets no coloured bar.
					mPaint.setColor(color);
					if (pressureValue > mHeight)
						canvas.drawRect(posX, mHeight, posX + dw, pressureValue, mPaint);
					else
						canvas.drawRect(posX, pressureValue, posX + dw, mHeight, mPaint);
					posX += w;
				}
				// x of the marker's tip near the middle of the series, for example 232 + 7 * 24 /
				// 2 - round(1.5) = 314; its y is just above the track top.
				w = startX + w * PressureData.getPressureValue().length / 2 - Math.round((float) dw / 2);
				h = h3 - 2;
				int markerSize = Math.max(dw, 5); // Размер маркера должен быть как минимум 5px
				mPaint.setStyle(Paint.Style.STROKE);
				mPaint.setColor(mColor1);
				canvas.drawPoint(w, h, mPaint);
				// Each row is 2y wide and one pixel higher, which builds a triangle pointing down
				// at the tip, at least 5 rows tall.
				for (int y = 1; y <= markerSize; y++) {
					canvas.drawLine(w - y, h - y, w + y, h - y, mPaint);
				}
			}
		}
	}

	/**
	 * An icon counts only when the collection yields a bitmap for the name, so a name with no
	 * bitmap reserves no width in measuring or layout.
	 */
	private boolean UsedIcon1() {
		return BitmapCollection.getBitmap(mBitmap1) != null;
	}

	private boolean UsedIcon2() {
		return BitmapCollection.getBitmap(mBitmap2) != null;
	}

	private boolean UsedIcon3() {
		return BitmapCollection.getBitmap(mBitmap3) != null;
	}

	public void setTypeface(Typeface tf) {
		mPaint.setTypeface(tf);
	}

	public void setTextColor(int color1, int color2, int color3) {
		mColor1 = color1;
		mColor2 = color2;
		mColor3 = color3;
		// Dark shade of the main colour used for the graph track and zero line; the per-block
		// setText*Color setters leave it unchanged.
		mDarkColor = Style.darkenColor(color1, 0.2f);
	}

	public void setTextColor(int color) {
		mColor1 = color;
		mColor2 = color;
		mColor3 = color;
		mDarkColor = Style.darkenColor(color, 0.2f);
	}

	public void setIconColor(int color1, int color2, int color3) {
		mIconColor1 = color1;
		// The paint colour set in onDraw has no effect on the icons; this filter does the tinting.
		mColorFilter1 = new PorterDuffColorFilter(mIconColor1, PorterDuff.Mode.SRC_IN);
		
		mIconColor2 = color2;
		mColorFilter2 = new PorterDuffColorFilter(mIconColor2, PorterDuff.Mode.SRC_IN);
		
		mIconColor3 = color3;
		mColorFilter3 = new PorterDuffColorFilter(mIconColor3, PorterDuff.Mode.SRC_IN);
	}
	
	public void setIconColor(int color){
		mIconColor1 = color;
		mColorFilter1 = new PorterDuffColorFilter(mIconColor1, PorterDuff.Mode.SRC_IN);
		
		mIconColor2 = color;
		mColorFilter2 = new PorterDuffColorFilter(mIconColor2, PorterDuff.Mode.SRC_IN);
		
		mIconColor3 = color;
		mColorFilter3 = new PorterDuffColorFilter(mIconColor3, PorterDuff.Mode.SRC_IN);
	}

	public void setText1Color(int color) {
		mColor1 = color;
	}

	public void setText2Color(int color) {
		mColor2 = color;
	}

	public void setText3Color(int color) {
		mColor3 = color;
	}

	/**
	 * Turns the measured sizes into drawing positions. The blocks are chained left to right, each
	 * block's width counting its icon slot and separator.
	 */
	private void calcTextPos() {
		if (mVTextAlign == VerticalTextAlign.Bottom) {
			mTextBottom1 = mHeight - mTextBaseLine1;
			mTextBottom2 = mHeight - mTextBaseLine2;
			mTextBottom3 = mHeight - mTextBaseLine3;
		} else if (mVTextAlign == VerticalTextAlign.Center) {
			// Centres each block's box vertically: height 100, block height 70, baseline 10 gives
			// (100 + 70) / 2 - 10 = 75.
			mTextBottom1 = (mHeight + mTextHeight1) / 2 - mTextBaseLine1;
			mTextBottom2 = (mHeight + mTextHeight2) / 2 - mTextBaseLine2;
			mTextBottom3 = (mHeight + mTextHeight3) / 2 - mTextBaseLine3;
		} else {
			mTextBottom1 = mTextHeight1 - mTextBaseLine1;
			mTextBottom2 = mTextHeight2 - mTextBaseLine2;
			mTextBottom3 = mTextHeight3 - mTextBaseLine3;
		}

		if (mHTextAlign == HorizontalTextAlign.Right) {
			// Right and Center place the combined width of all three blocks inside the padding.
			// Example: width 500, no padding, total 300 gives a start of 100 for Center.
			mIconLeft1 = mWidth - getPaddingRight() - mTextWidth1 - mTextWidth2 - mTextWidth3;
		} else if (mHTextAlign == HorizontalTextAlign.Center) {
			mIconLeft1 = getPaddingLeft() + ((this.mWidth - this.getPaddingLeft() - this.getPaddingRight()) - mTextWidth1 - mTextWidth2 - mTextWidth3) / 2;
		} else {
			mIconLeft1 = getPaddingLeft();
		}
		// Text starts after the icon slot (block height × W_ICON_COEF), not after the smaller
		// drawn icon.
		if (UsedIcon1())
			mTextLeft1 = mIconLeft1 + mIconWidth1;
		else
			mTextLeft1 = mIconLeft1;

		// Block 2 begins where block 1's full width ends, including block 1's icon and separator.
		mIconLeft2 = mIconLeft1 + mTextWidth1;
		if (UsedIcon2())
			mTextLeft2 = mIconLeft2 + mIconWidth2;
		else
			mTextLeft2 = mIconLeft2;
		mIconLeft3 = mIconLeft2 + mTextWidth2;
		if (UsedIcon3())
			mTextLeft3 = mIconLeft3 + mIconWidth3;
		else
			mTextLeft3 = mIconLeft3;
	}

	//Первый блок текста
	private void CalcTextRect1(String Text) {
		int h;
		// An empty text or a text size of zero leaves the block with zero height and width. The
		// icon slot is derived from that height, so an icon with no text gets no space either.
		if (mTextSize > 0 && Text.length() > 0) {

			mPaint.setTextSize(mTextSize);

			mPaint.getTextBounds(Text, 0, Text.length(), mRect);
			// Example: glyph bounds 50 px tall with the default spacing gives round(0 + 50 × 1.4)
			// = 70.
			mTextHeight1 = Math.round(mLineSpacingAdd + (mRect.bottom - mRect.top) * mLineSpacingMlt);
			mTextBaseLine1 = mRect.bottom;
			mTextWidth1 = mRect.right + mRect.left;

			mPaint.getTextBounds(mExtText, 0, mExtText.length(), mRect);
			h = Math.round(mLineSpacingAdd + (mRect.bottom - mRect.top) * mLineSpacingMlt);

			if (h > mTextHeight1)
				mTextHeight1 = h;
			// The separator width is added only when block 2 or 3 has text or an icon, so a lone
			// block has no trailing gap.
			if (UsedIcon2() || UsedIcon3() || mText2.length() > 0 || mText3.length() > 0) {
				mPaint.getTextBounds(DISTANCE_TEXT, 0, DISTANCE_TEXT.length(), mRect);
				mDistance = mRect.right + mRect.left;
				mTextWidth1 += mDistance;
			}
		} else {
			mTextHeight1 = 0;
			mTextBaseLine1 = 0;
			mTextWidth1 = 0;
			mDistance = 0;
		}
		// Continuing the example: drawn icon round(70 / 1.6) = 44, padding (70 - 44) / 2 = 13,
		// slot width round(70 × 1.2) = 84, which is added to the block width when an icon is
		// present.
		mIconHeight1 = mTextHeight1;
		mIconActualHeight1 = Math.round(mIconHeight1 / mHieghtIconMlt);
		mIconPadding1 = (mIconHeight1 - mIconActualHeight1) / 2;
		mIconWidth1 = Math.round(mIconHeight1 * W_ICON_COEF);
		mIconActualWidth1 = mIconActualHeight1;
		if (UsedIcon1())
			mTextWidth1 += mIconWidth1;
	}
	//Второй блок текста
	private void CalcTextRect2(String Text) {
		int h;
		if (mTextSize > 0 && Text.length() > 0) {

			mPaint.setTextSize(mTextSize);

			mPaint.getTextBounds(Text, 0, Text.length(), mRect);
			mTextHeight2 = Math.round(mLineSpacingAdd + (mRect.bottom - mRect.top) * mLineSpacingMlt);
			mTextBaseLine2 = mRect.bottom;
			mTextWidth2 = mRect.right + mRect.left;

			mPaint.getTextBounds(mExtText, 0, mExtText.length(), mRect);
			h = Math.round(mLineSpacingAdd + (mRect.bottom - mRect.top) * mLineSpacingMlt);

			if (h > mTextHeight2)
				mTextHeight2 = h;
			// Block 2 adds a separator only when block 3 follows. Block 3, the last one, never
			// gets a separator.
			if (UsedIcon3() || mText3.length() > 0) {
				mPaint.getTextBounds(DISTANCE_TEXT, 0, DISTANCE_TEXT.length(), mRect);
				mDistance = mRect.right + mRect.left;
				mTextWidth2 += mDistance;
			}
		} else {
			mTextHeight2 = 0;
			mTextBaseLine2 = 0;
			mTextWidth2 = 0;
		}
		mIconHeight2 = mTextHeight2;
		mIconActualHeight2 = Math.round(mIconHeight2 / mHieghtIconMlt);
		mIconPadding2 = (mIconHeight2 - mIconActualHeight2) / 2;
		mIconWidth2 = Math.round(mIconHeight2 * W_ICON_COEF);
		mIconActualWidth2 = mIconActualHeight2;
		if (UsedIcon2())
			mTextWidth2 += mIconWidth2;
	}

	//Третий блок текста
	private void CalcTextRect3(String Text) {
		int h;
		if (mTextSize > 0 && Text.length() > 0) {

			mPaint.setTextSize(mTextSize);


			mPaint.getTextBounds(Text, 0, Text.length(), mRect);
			mTextHeight3 = Math.round(mLineSpacingAdd + (mRect.bottom - mRect.top) * mLineSpacingMlt);
			mTextBaseLine3 = mRect.bottom;
			mTextWidth3 = mRect.right + mRect.left;

			mPaint.getTextBounds(mExtText, 0, mExtText.length(), mRect);
			h = Math.round(mLineSpacingAdd + (mRect.bottom - mRect.top) * mLineSpacingMlt);

			if (h > mTextHeight3)
				mTextHeight3 = h;
		} else {
			mTextHeight3 = 0;
			mTextBaseLine3 = 0;
			mTextWidth3 = 0;
		}
		mIconHeight3 = mTextHeight3;
		mIconActualHeight3 = Math.round(mIconHeight3 / mHieghtIconMlt);
		mIconPadding3 = (mIconHeight3 - mIconActualHeight3) / 2;
		mIconWidth3 = Math.round(mIconHeight3 * W_ICON_COEF);
		mIconActualWidth3 = mIconActualHeight3;
		if (UsedIcon3())
			mTextWidth3 += mIconWidth3;
	}

	/**
	 * Finds the largest integer text size at which the blocks fit aWidth × aHeight and returns the
	 * resulting height, clamped to the minimum height. A non-empty Text is measured alone as block
	 * 1 instead of the stored texts.
	 */
	public int setSize(String Text, int aWidth, int aHeight) {
		int w, h;

		String Text1, Text2, Text3;

		if ((Text != null) && (Text.length() > 0)) {
			Text1 = Text;
			Text2 = "";
			Text3 = "";
		} else {
			Text1 = mText1;
			Text2 = mText2;
			Text3 = mText3;
		}

		if (Text1.length() > 0 || Text2.length() > 0
				|| Text3.length() > 0) {
			// Grows from the current size, at least one step, until the width or height overflows
			// the box. Example: starting at 0, the loop stops at the first size that overflows,
			// say 41.
			do {
				mTextSize++;
				CalcTextRect1(Text1);
				CalcTextRect2(Text2);
				CalcTextRect3(Text3);

				w = mTextWidth1 + mTextWidth2 + mTextWidth3;
				h = Math.max(Math.max(mTextHeight1, mTextHeight2),
						mTextHeight3);
			} while ((w <= aWidth) && (h <= aHeight));
			// Then shrinks one step at a time until the blocks fit or the size reaches 0, so in
			// the example it settles on 40.
			do {
				mTextSize--;
				CalcTextRect1(Text1);
				CalcTextRect2(Text2);
				CalcTextRect3(Text3);
				w = mTextWidth1 + mTextWidth2 + mTextWidth3;
				h = Math.max(Math.max(mTextHeight1, mTextHeight2),
						mTextHeight3);
			} while (((w > aWidth) || (h > aHeight)) && (mTextSize > 0));
		} else {
			w = 0;
			h = 0;
		}
		// When every text is empty, the text size is left as it was and the dimensions fall to the
		// minimums.
		this.setHeight(h);
		this.setWidth(w);
		requestLayout();
		invalidate();
		return mHeight;
	}

	public int setMinWidthAndSize(String Text, int aWidth, int aHeight) {
		setMinWidth(aWidth);
		return setSize(Text, aWidth, aHeight);
	}

	public int setMinWidthMinHeightAndSize(String Text, int aWidth, int aHeight) {
		setMinWidth(aWidth);
		setMinHeight(aHeight);
		return setSize(Text, aWidth, aHeight);
	}

	public int setSizeAndMinHeight(String Text, int aWidth, int aHeight,
			int aMinHeight) {
		setMinHeight(aMinHeight);
		// The result is at least the current minimum height. Storing it as the new minimum stops
		// later measuring from shrinking the view below the fitted height.
		int RetVal = setSize(Text, aWidth, aHeight);
		setMinHeight(RetVal);
		return RetVal;
	}

	public void setText1(String Text) {
		mText1 = Text;
	}

	public void setText2(String Text) {
		mText2 = Text;
	}

	public void setText3(String Text) {
		mText3 = Text;
	}

	public void setTextAlign(VerticalTextAlign aVTextAlign,
			HorizontalTextAlign aHTextAlign) {
		mVTextAlign = aVTextAlign;
		mHTextAlign = aHTextAlign;
	}

	public void setLineSpacing(float lineSpacingAdd, float lineSpacingMlt) {
		mLineSpacingAdd = lineSpacingAdd;
		mLineSpacingMlt = lineSpacingMlt;
		// The icon multiplier follows the line spacing, so icons keep the same proportion to the
		// block height when spacing changes.
		mHieghtIconMlt = mLineSpacingMlt + 0.2f;
	}

	public void setHeight(int aHeight) {
		// Height never goes below mMinHeight; setWidth applies the same rule with mMinWidth.
		mHeight = Math.max(aHeight, mMinHeight);
	}

	public void setWidth(int aWidth) {
		mWidth = Math.max(aWidth, mMinWidth);
	}

	public void setMinWidth(int aMinWidth) {
		if (aMinWidth > 0)
			mMinWidth = aMinWidth;
	}

	public void setMinHeight(int aMinHeight) {
		if (aMinHeight > 0)
			mMinHeight = aMinHeight;
	}

	public String getText1() {
		return mText1;
	}

	public String getText2() {
		return mText2;
	}

	public String getText3() {
		return mText3;
	}

	public void setExtText(String Text) {
		mExtText = Text;
	}

	//Устанавливаем просмотр графика
	public void setShowGraph(boolean aSowGraph) {
		mShowGraph = aSowGraph;
	}

	public void setNameBitmap1(BitmapNames aBitmap) {
		mBitmap1 = aBitmap;
	}

	public void setNameBitmap2(BitmapNames aBitmap) {
		mBitmap2 = aBitmap;
	}

	public void setNameBitmap3(BitmapNames aBitmap) {
		mBitmap3 = aBitmap;
	}

	public void setAngleRotateBitmap1(float aAngle) {
		mAngleRotateBitmap1 = aAngle;
	}

	/**
	 * Resets only the texts and icon names. Sizes, colours, alignment and rotation are kept, and
	 * nothing is remeasured or redrawn until layout runs again.
	 */
	public void Clear() {
		setText1("");
		setText2("");
		setText3("");
		setNameBitmap1(BitmapNames.None);
		setNameBitmap2(BitmapNames.None);
		setNameBitmap3(BitmapNames.None);
	}

}
