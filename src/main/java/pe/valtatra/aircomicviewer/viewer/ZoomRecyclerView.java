/*
 * Adds zooming and panning to a RecyclerView by drawing all children through a
 * translate-then-scale canvas transform held in mTranX, mTranY and mScaleFactor. Every touch event
 * goes to a pinch detector, then a tap, scroll and fling detector, then the list's own handling.
 * Pinching changes scale and translation directly, while double taps and pinch releases at or
 * below the default scale animate both through one lazily built ValueAnimator. Drags pan only
 * while zoomed, and flings drive horizontal panning through a FlingScroller stepped by a view
 * Animation. The isScaling flag, set during pinches and zoom animations, blocks panning and stops
 * a running fling.
 */
package pe.valtatra.aircomicviewer.viewer;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;

import androidx.core.view.GestureDetectorCompat;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.diegocarloslima.byakugallery.lib.FlingScroller;

public class ZoomRecyclerView extends RecyclerView {

    /**
     * A double tap from the default scale zooms to the maximum, and pinching is clamped between
     * the minimum and maximum.
     */
    private static final float DEFAULT_MAX_SCALE_FACTOR = 2.0f;
    private static final float DEFAULT_MIN_SCALE_FACTOR = 0.5f;
    private static final float DEFAULT_SCALE_FACTOR = 1.0f;
    private static final int DEFAULT_SCALE_DURATION = 300;

    private static final String PROPERTY_SCALE = "scale";
    private static final String PROPERTY_TRANX = "tranX";
    private static final String PROPERTY_TRANY = "tranY";
    /**
     * Double tap and pinch release return to this scale, and panning and the double tap toggle
     * compare mScaleFactor against it exactly.
     */
    private float mDefaultScaleFactor;
    private ValueAnimator mScaleAnimator;
    private ScaleGestureDetector mScaleDetector;
    private GestureDetectorCompat mGestureDetector;
    private float mScaleFactor;
    private float mViewWidth;
    private float mViewHeight;
    /**
     * Canvas offset in screen pixels applied before scaling, so a child point x is drawn at mTranX
     * + mScaleFactor * x.
     */
    private float mTranX;
    private float mTranY;
    /**
     * Lowest allowed translation for the current or target scale, width minus width times scale:
     * for width 1000 at scale 2 it is -1000, so mTranX is kept within -1000..0.
     */
    private float mMaxTranX;
    private float mMaxTranY;
    private float mMaxScaleFactor;
    private float mMinScaleFactor;
    /**
     * Fixed point for the next zoom animation, set by pinch, double tap and pinch end before zoom
     * reads it.
     */
    private float mScaleCenterX;
    private float mScaleCenterY;
    private int mScaleDuration;
    /**
     * True while a pinch or zoom animation runs, and while it is set onScroll ignores drags and
     * FlingAnimation stops itself.
     */
    private boolean isScaling = false;
    private final FlingScroller mFlingScroller = new FlingScroller();

    /**
     * The constructor context is later cast to ImageViewActivity for tap navigation.
     */
    private Context context;

    public ZoomRecyclerView(Context context) {
        this(context, null);
    }

    public ZoomRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ZoomRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        init();
    }

    private void init() {
        mScaleDetector = new ScaleGestureDetector(getContext(), new ScaleListener());
        mGestureDetector = new GestureDetectorCompat(getContext(), new GestureListener());

        mMaxScaleFactor = DEFAULT_MAX_SCALE_FACTOR;
        mMinScaleFactor = DEFAULT_MIN_SCALE_FACTOR;
        mDefaultScaleFactor = DEFAULT_SCALE_FACTOR;
        mScaleFactor = DEFAULT_SCALE_FACTOR;
        mScaleDuration = DEFAULT_SCALE_DURATION;
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // The spec sizes are recorded before the list measures itself, and every max translation
        // bound is computed from them.
        mViewWidth = View.MeasureSpec.getSize(widthMeasureSpec);
        mViewHeight = View.MeasureSpec.getSize(heightMeasureSpec);

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Each handler sees every event because each call sits on the left of its ||, so the list
        // keeps its own scrolling even while zoomed; the result is true if any handler consumed
        // the event.
        boolean result = mScaleDetector.onTouchEvent(event);

        result = mGestureDetector.onTouchEvent(event) || result;
        result = super.onTouchEvent(event) || result;
        return result;

    }

    @Override
    protected void dispatchDraw(Canvas canvas) {

        // Only children drawing is transformed, and save and restore keep the transform from
        // leaking into later drawing.
        canvas.save();
        canvas.translate(mTranX, mTranY);

        canvas.scale(mScaleFactor, mScaleFactor);
        super.dispatchDraw(canvas);

        canvas.restore();

    }


    /**
     * Steps the FlingScroller once per animation frame; with the linear interpolator,
     * interpolatedTime is the elapsed fraction of the fling's duration.
     */
    private class FlingAnimation extends Animation {

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            if (isScaling) {
                clearAnimation();
                return;
            } else {
                mFlingScroller.computeScrollOffset(interpolatedTime);
                // Only the horizontal position comes from the scroller, mTranY is kept, and the
                // result is clamped like a drag.
                float dx = mFlingScroller.getCurrX() - mTranX;
                setTranslateXY(mTranX + dx, mTranY);
                correctTranslateXY();
                ViewCompat.postInvalidateOnAnimation(ZoomRecyclerView.this);

            }
        }
    }

    private void setTranslateXY(float x, float y) {
        mTranX = x;
        mTranY = y;
    }

    private void correctTranslateXY() {

        float[] precTranslate = correctTranslateXY(mTranX, mTranY);
        mTranX = precTranslate[0];
        mTranY = precTranslate[1];

    }

    /**
     * At or below the default scale the translation is returned unchanged; above it each axis is
     * clamped into mMaxTran..0 so no gap opens at the edges. Example: with mMaxTranX -1000, x 50
     * becomes 0 and x -1200 becomes -1000.
     */
    private float[] correctTranslateXY(float x, float y) {

        float[] precTranslate;

        if (mScaleFactor <= DEFAULT_SCALE_FACTOR) {
            precTranslate = new float[]{x, y};
        } else {

            if (x > 0) {
                x = 0;
            } else if (x < mMaxTranX) {
                x = mMaxTranX;
            }


            if (y > 0) {
                y = 0;
            } else if (y < mMaxTranY) {
                y = mMaxTranY;
            }

            precTranslate = new float[]{x, y};
        }

        return precTranslate;
    }

    private void zoom(float startScale, float endScale) {
        // create the animator lazily on first use
        if (mScaleAnimator == null) {
            newZoomAnimation();
        }
        // ignore new zoom requests while an animation is running
        if (mScaleAnimator.isRunning()) {
            return;
        }
        // Bounds use the target scale, but correctTranslateXY decides whether to clamp from the
        // current mScaleFactor, so zooming back from 2 to 1 clamps against bounds of 0 and ends at
        // translation 0, 0.
        mMaxTranX = mViewWidth - mViewWidth * endScale;
        mMaxTranY = mViewHeight - mViewHeight * endScale;

        float tranX = mTranX;
        float tranY = mTranY;

        // Shifting the translation by the scale change times the centre keeps the centre fixed:
        // from scale 1 and translation 0 to scale 2 at (300, 400) gives (-300, -400), and content
        // at 300 is drawn at -300 + 2 * 300 = 300.
        float[] precTranslate = correctTranslateXY(tranX - mScaleCenterX * (endScale - startScale), tranY - (endScale - startScale) * mScaleCenterY);

        float eventualTranX = precTranslate[0];
        float eventualTranY = precTranslate[1];

        // Property animation

        PropertyValuesHolder pvhS = PropertyValuesHolder.ofFloat(PROPERTY_SCALE, startScale, endScale);
        PropertyValuesHolder pvhX = PropertyValuesHolder.ofFloat(PROPERTY_TRANX, tranX, eventualTranX);
        PropertyValuesHolder pvhY = PropertyValuesHolder.ofFloat(PROPERTY_TRANY, tranY, eventualTranY);
        // The reused animator gets fresh values each time, read back by the update listener
        // through these property names.
        mScaleAnimator.setValues(pvhS, pvhX, pvhY);

        mScaleAnimator.setDuration(mScaleDuration);
        mScaleAnimator.start();
    }

    private void newZoomAnimation() {


        mScaleAnimator = new ValueAnimator();
        mScaleAnimator.setInterpolator(new DecelerateInterpolator());
        // Each frame writes scale and translation without clamping, since the end values were
        // clamped before the start.
        mScaleAnimator.addUpdateListener(
                animation -> {
                    mScaleFactor = (float) animation.getAnimatedValue(PROPERTY_SCALE);
                    float tranX = (float) animation.getAnimatedValue(PROPERTY_TRANX);
                    float tranY = (float) animation.getAnimatedValue(PROPERTY_TRANY);
                    setTranslateXY(tranX, tranY);
                    invalidate();
                }
        );

        // Cancel also clears the flag so a cancelled zoom does not leave panning blocked.
        mScaleAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                isScaling = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                isScaling = false;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                isScaling = false;
            }

        });

    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {


        @Override
        public boolean onDoubleTap(MotionEvent e) {

            // Any scale other than the default, above or below, animates back to it around the
            // last stored centre; otherwise the tap point becomes the centre for zooming to the
            // maximum.
            if (mScaleFactor != mDefaultScaleFactor) {
                zoom(mScaleFactor, mDefaultScaleFactor);
            } else {
                float tapX = e.getX();
                float tapY = e.getY();

                mScaleCenterX = tapX;
                mScaleCenterY = tapY;
                zoom(mScaleFactor, mMaxScaleFactor);
            }
            return super.onDoubleTap(e);
        }

        // left 30% goes back, middle toggles the UI, right 30% goes forward
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            float x = e.getX();
            // With a width of 1000, x below 300 goes back, 300 up to 700 toggles the UI and 700 or
            // more goes forward.
            if (x < getWidth() * 0.3f) {
                ((ImageViewActivity) context).clickPrev();
            } else if (x >= getWidth() * 0.3f && x < getWidth() * 0.7f) {
                ((ImageViewActivity) context).toogleShowUI();
            } else if (x >= getWidth() * 0.7f) {
                ((ImageViewActivity) context).clickNext();
            }
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

            if (!isScaling) {
                // At the default scale the drag is left unhandled here, so only the list's own
                // scrolling moves the content.
                if (mScaleFactor != mDefaultScaleFactor) {

                    // The list itself still scrolls by distanceY, which the scale enlarges on
                    // screen, so the vertical translation takes back the excess and the page
                    // follows the finger.
                    setTranslateXY(mTranX - distanceX, mTranY + distanceY * (mScaleFactor - mDefaultScaleFactor));
                    correctTranslateXY();

                    invalidate();
                    return true;
                }
            }
            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

            // Starts from the rounded current translation and velocity, bounded by 0 and the
            // mMaxTranX and mMaxTranY left by the last zoom or pinch.
            mFlingScroller.fling(
                    Math.round(mTranX),
                    Math.round(mTranY),
                    Math.round(velocityX),
                    Math.round(velocityY),
                    0,
                    Math.round(mMaxTranX),
                    0,
                    Math.round(mMaxTranY));

            // Any running fling animation is cleared first so only one steps the scroller, and the
            // new one lasts as long as the scroller's fling.
            clearAnimation();
            Animation flingAnimation = new FlingAnimation();
            flingAnimation.setDuration(mFlingScroller.getDuration());
            flingAnimation.setInterpolator(new LinearInterpolator());
            startAnimation(flingAnimation);


            return true;

        }
    }

    private class ScaleListener implements ScaleGestureDetector.OnScaleGestureListener {

        @Override
        public boolean onScale(ScaleGestureDetector detector) {

            // The translation shifts by the focus point times the drop in scale, as zoom does for
            // its centre: from 1 to 1.5 at focus x 200 it moves by -100; it is not clamped here.
            float preScaleFactor = mScaleFactor;

            mScaleFactor *= detector.getScaleFactor();
            // Clamped into min..max, 0.5 to 2 by default, so a detector factor of 1.1 at scale 2
            // stays 2.
            mScaleFactor = Math.max(mMinScaleFactor, Math.min(mScaleFactor, mMaxScaleFactor));

            mMaxTranX = mViewWidth - mViewWidth * mScaleFactor;
            mMaxTranY = mViewHeight - mViewHeight * mScaleFactor;

            mScaleCenterX = detector.getFocusX();
            mScaleCenterY = detector.getFocusY();

            float offsetX = mScaleCenterX * (preScaleFactor - mScaleFactor);
            float offsetY = mScaleCenterY * (preScaleFactor - mScaleFactor);

            setTranslateXY(mTranX + offsetX, mTranY + offsetY);

            isScaling = true;
            invalidate();

            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {

            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {

            // Only a release at or below the default scale animates back. The centre is the fixed
            // point of x = tran + scale * x, so zoom's new translation becomes 0: scale 0.5 and
            // tran 100 give centre 200, and 100 - 200 * (1 - 0.5) = 0.
            if (mScaleFactor <= mDefaultScaleFactor) {
                mScaleCenterX = -mTranX / (mScaleFactor - 1);
                mScaleCenterY = -mTranY / (mScaleFactor - 1);

                // Scale 1 with translation 0 gives 0 divided by 0, and NaN is replaced by 0 so
                // zoom computes finite values.
                mScaleCenterX = Float.isNaN(mScaleCenterX) ? 0 : mScaleCenterX;
                mScaleCenterY = Float.isNaN(mScaleCenterY) ? 0 : mScaleCenterY;
                zoom(mScaleFactor, mDefaultScaleFactor);
            }

            isScaling = false;
        }
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        // Reports scrolling as possible in every direction regardless of content or position.
        return true;
    }

    @Override
    public boolean canScrollVertically(int direction) {
        return true;
    }

}
