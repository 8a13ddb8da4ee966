/*
 * A LinearLayout that passes the width and height it is offered to an optional listener before
 * measuring its children, so the listener can act on the size first. When Style.mShowBorder is
 * set, it draws a stroke rectangle over the display size reported by Style, using the colour from
 * setColor.
 */
package lcf.clock;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class MainLayout extends LinearLayout {

	private final Paint mPaint = new Paint();
	private int mColor = 0;
	MainOnMeasureListener mOnMeasureListener = null;

	public MainLayout(Context context) {
		super(context);
	}

	public MainLayout(Context context, AttributeSet aSet) {
		super(context, aSet);
	}

	public void setOnMeasureListener(MainOnMeasureListener listener) {
		mOnMeasureListener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width;
		int height;

		width = View.MeasureSpec.getSize(widthMeasureSpec);
		height = View.MeasureSpec.getSize(heightMeasureSpec);

		// Runs before the super call so that changes made by the listener are in place when the
		// children are measured.
		if (mOnMeasureListener != null)
			mOnMeasureListener.OnMeasure(width, height);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (Style.mShowBorder) {
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setColor(mColor);
			// One is subtracted so the right and bottom edges fall inside the display.
			canvas.drawRect(0, 0, Style.getDisplayWidth() - 1,
					Style.getDisplayHeight() - 1, mPaint);
		}
	}

	public void setColor(int c) {
		mColor = c;
	}
}
