/*
 * Stand-in for byakugallery's FlingScroller, which no registry serves: the horizontal course of a
 * fling that slows down evenly and stops inside its bounds.
 */
package com.diegocarloslima.byakugallery.lib;

public class FlingScroller {
    private static final float DECELERATION = 4000f; // pixels per second squared

    private int startX;
    private int finalX;
    private int currX;
    private int duration;

    public void fling(int startX, int startY, int velocityX, int velocityY,
                      int minX, int maxX, int minY, int maxY) {
        this.startX = startX;
        currX = startX;
        duration = (int) (1000 * Math.abs(velocityX) / DECELERATION);
        float distance = velocityX * (float) velocityX / (2 * DECELERATION) * Math.signum(velocityX);
        finalX = Math.max(Math.min(minX, maxX), Math.min(Math.max(minX, maxX), startX + Math.round(distance)));
    }

    /**
     * interpolatedTime runs from 0 to 1 over getDuration(); returns false once the fling is over.
     */
    public boolean computeScrollOffset(float interpolatedTime) {
        float t = Math.min(1f, interpolatedTime);
        currX = startX + Math.round((finalX - startX) * (1 - (1 - t) * (1 - t)));
        return t < 1f;
    }

    public int getCurrX() {
        return currX;
    }

    public int getDuration() {
        return duration;
    }
}
