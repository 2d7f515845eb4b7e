// Stand-in for the circular progress indicator view: draws a grey track ring and an arc in the
// progress colour that sweeps clockwise from the top in proportion to progress / max.
package antonkozyriatskyi.circularprogressindicator;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public final class CircularProgressIndicator extends View {
	private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF ring = new RectF();
	// The progress last set; getProgress returns it at once, even while an animation runs.
	private double progress;
	// The progress currently drawn, which lags behind progress while animating.
	private double shownProgress;
	private double maxProgress = 100.0;
	private ValueAnimator animator;

	public CircularProgressIndicator(Context context) {
		this(context, null);
	}

	public CircularProgressIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		trackPaint.setStyle(Paint.Style.STROKE);
		trackPaint.setStrokeWidth(2 * density);
		trackPaint.setColor(Color.LTGRAY);
		progressPaint.setStyle(Paint.Style.STROKE);
		progressPaint.setStrokeWidth(8 * density);
		progressPaint.setColor(0xFF3F51B5);
	}

	public void setProgress(double current, double max, boolean animate) {
		if (animator != null) {
			animator.cancel();
			animator = null;
		}
		progress = current;
		maxProgress = max;
		if (animate) {
			animator = ValueAnimator.ofFloat((float) shownProgress, (float) current);
			animator.addUpdateListener(animation -> {
				shownProgress = (Float) animation.getAnimatedValue();
				invalidate();
			});
			animator.start();
		} else {
			shownProgress = current;
			invalidate();
		}
	}

	public double getProgress() {
		return progress;
	}

	public void setProgressColor(int color) {
		progressPaint.setColor(color);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// A square ring centred in the view, inset so the thick progress stroke stays inside.
		float inset = progressPaint.getStrokeWidth() / 2;
		float size = Math.min(getWidth(), getHeight());
		float left = (getWidth() - size) / 2 + inset;
		float top = (getHeight() - size) / 2 + inset;
		ring.set(left, top, left + size - 2 * inset, top + size - 2 * inset);
		canvas.drawOval(ring, trackPaint);
		float sweep = maxProgress > 0 ? (float) (360 * shownProgress / maxProgress) : 0f;
		// -90 degrees is the top of the ring.
		canvas.drawArc(ring, -90f, sweep, false, progressPaint);
	}
}
