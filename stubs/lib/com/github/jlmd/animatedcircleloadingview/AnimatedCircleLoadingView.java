// Stand-in for the AnimatedCircleLoadingView library's view (not served by any registry): only the members this app calls.
// While loading, an arc turns round a grey ring; stopOk() grows a green circle with a tick, stopFailure() a red one
// with a cross, and the listener hears the outcome once that has finished.
package com.github.jlmd.animatedcircleloadingview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

public class AnimatedCircleLoadingView extends View {
    public interface AnimationListener {
        void onAnimationEnd(boolean success);
    }

    private static final int IDLE = 0;
    private static final int LOADING = 1;
    private static final int SUCCESS = 2;
    private static final int FAILURE = 3;
    private static final long TURN_MILLIS = 1000;
    private static final long FINISH_MILLIS = 800;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mark = new Path();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable finished = new Runnable() {
        @Override
        public void run() {
            if (listener != null) {
                listener.onAnimationEnd(state == SUCCESS);
            }
        }
    };
    private AnimationListener listener;
    private int state = IDLE;
    private long stateStart;

    public AnimatedCircleLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setAnimationListener(AnimationListener listener) {
        this.listener = listener;
    }

    public void startIndeterminate() {
        setState(LOADING);
    }

    public void stopOk() {
        finish(SUCCESS);
    }

    public void stopFailure() {
        finish(FAILURE);
    }

    public void resetLoading() {
        handler.removeCallbacks(finished);
        setState(IDLE);
    }

    private void finish(int outcome) {
        setState(outcome);
        handler.removeCallbacks(finished);
        handler.postDelayed(finished, FINISH_MILLIS);
    }

    private void setState(int state) {
        this.state = state;
        stateStart = SystemClock.uptimeMillis();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (state == IDLE) {
            return;
        }
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        float stroke = Math.min(width, height) / 12;
        float radius = Math.min(width, height) / 2 - stroke;
        float cx = getPaddingLeft() + width / 2;
        float cy = getPaddingTop() + height / 2;
        long elapsed = SystemClock.uptimeMillis() - stateStart;
        paint.setStrokeWidth(stroke);

        if (state == LOADING) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(0xFFDDDDDD);
            canvas.drawCircle(cx, cy, radius, paint);
            paint.setColor(0xFF2196F3);
            float angle = (elapsed % TURN_MILLIS) * 360f / TURN_MILLIS;
            canvas.drawArc(cx - radius, cy - radius, cx + radius, cy + radius, angle, 90, false, paint);
            postInvalidateDelayed(16);
            return;
        }

        float phase = Math.min(1f, elapsed / (float) FINISH_MILLIS);
        canvas.save();
        canvas.scale(phase, phase, cx, cy);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(state == SUCCESS ? 0xFF4CAF50 : 0xFFF44336);
        canvas.drawCircle(cx, cy, radius + stroke / 2, paint);
        mark.reset();
        if (state == SUCCESS) {
            mark.moveTo(cx - radius * 0.45f, cy);
            mark.lineTo(cx - radius * 0.1f, cy + radius * 0.35f);
            mark.lineTo(cx + radius * 0.45f, cy - radius * 0.3f);
        } else {
            mark.moveTo(cx - radius * 0.4f, cy - radius * 0.4f);
            mark.lineTo(cx + radius * 0.4f, cy + radius * 0.4f);
            mark.moveTo(cx + radius * 0.4f, cy - radius * 0.4f);
            mark.lineTo(cx - radius * 0.4f, cy + radius * 0.4f);
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(0xFFFFFFFF);
        canvas.drawPath(mark, paint);
        canvas.restore();
        if (phase < 1) {
            postInvalidateDelayed(16);
        }
    }
}
