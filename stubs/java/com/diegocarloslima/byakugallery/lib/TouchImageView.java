/*
 * Stand-in for byakugallery's TouchImageView, which no registry serves: a page view that fits its
 * image by the viewer's scaling preference, lets a drag move a page that is larger than the view,
 * and turns single taps into the viewer's tap zones.
 */
package com.diegocarloslima.byakugallery.lib;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

import pe.valtatra.aircomicviewer.preference.ImageViewPreference;
import pe.valtatra.aircomicviewer.viewer.ImageViewActivity;

public class TouchImageView extends ImageView {
    private static final float SIDE_ZONE = 0.3f;

    private ImageViewActivity imageViewActivity;
    private ImageViewPreference imageViewPreference;
    private final GestureDetector gestureDetector;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                drag(distanceX, distanceY);
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                tap(e.getX());
                return true;
            }
        });
    }

    public void setContext(Context context) {
        imageViewActivity = (ImageViewActivity) context;
    }

    public void setImageViewPreference(ImageViewPreference imageViewPreference) {
        this.imageViewPreference = imageViewPreference;
    }

    public void setImageBitmap(Drawable drawable) {
        setImageDrawable(drawable);
        fit();
    }

    public void clear() {
        setImageDrawable(null);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fit();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    /**
     * Scaling 1 fits the page's width, from its top; any other value fits the whole page.
     */
    private void fit() {
        Drawable drawable = getDrawable();
        if (drawable == null || imageViewPreference.getScaling() != 1
                || getWidth() == 0 || drawable.getIntrinsicWidth() <= 0) {
            setScaleType(ScaleType.FIT_CENTER);
            return;
        }
        float scale = (float) getWidth() / drawable.getIntrinsicWidth();
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        setScaleType(ScaleType.MATRIX);
        setImageMatrix(matrix);
    }

    /**
     * Moves a page that fit() made larger than the view by the drag, no further than its edges.
     */
    private void drag(float distanceX, float distanceY) {
        Drawable drawable = getDrawable();
        if (getScaleType() != ScaleType.MATRIX || drawable == null) {
            return;
        }
        float[] values = new float[9];
        getImageMatrix().getValues(values);
        float scale = values[Matrix.MSCALE_X];
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        matrix.postTranslate(bound(values[Matrix.MTRANS_X] - distanceX, getWidth() - drawable.getIntrinsicWidth() * scale),
                bound(values[Matrix.MTRANS_Y] - distanceY, getHeight() - drawable.getIntrinsicHeight() * scale));
        setImageMatrix(matrix);
    }

    /** Keeps an offset between 0 and lowest, the view's size less the page's where that is below 0. */
    private static float bound(float offset, float lowest) {
        return Math.max(Math.min(lowest, 0), Math.min(0, offset));
    }

    /**
     * The left 30 % turns to the left page, the right 30 % to the right one, and the middle shows
     * or hides the viewer's menu.
     */
    private void tap(float x) {
        if (x < getWidth() * SIDE_ZONE) {
            imageViewActivity.clickLeft();
        } else if (x > getWidth() * (1 - SIDE_ZONE)) {
            imageViewActivity.clickRight();
        } else {
            imageViewActivity.toogleShowUI();
        }
    }
}
