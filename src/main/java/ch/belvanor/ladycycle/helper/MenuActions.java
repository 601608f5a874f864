/*
 * Converts raw touch events on a view into swipe and tap callbacks through one lazily built
 * GestureDetector. onTouch feeds every event to the detector, whose listener picks the gesture and
 * calls the overridable hooks at the end of the class; these do nothing here except onSingleTap,
 * which forwards to showDataEntry. A fling is classified by its dominant axis and must pass both
 * the distance and the velocity threshold before any hook runs.
 */
package ch.belvanor.ladycycle.helper;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Turns gestures on a view into actions: a swipe to the left calls onSwipeLeft, onNext and
 * showCycle; a swipe to the right onSwipeRight, onPrevious and showCalendar; a swipe up
 * showPremium, a swipe down onSwipeDown; a touch onDown and a tap onSingleTap, which shows the
 * data entry. Subclasses override the actions they need.
 */
public class MenuActions implements View.OnTouchListener {

    /**
     * Minimum travel along the dominant axis, compared against raw event coordinates in pixels.
     */
    private static final int SWIPE_DISTANCE = 100;
    private static final int SWIPE_VELOCITY = 100;

    /**
     * Built on the first touch from that view's context, then reused for every later event.
     */
    private GestureDetector detector;

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (detector == null) {
            detector = new GestureDetector(v.getContext(), new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDown(MotionEvent e) {
                    MenuActions.this.onDown();
                    // Returning true claims the down event, so the view keeps delivering the rest
                    // of the gesture to onTouch.
                    return true;
                }

                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    onSingleTap(e);
                    return true;
                }

                @Override
                public boolean onFling(MotionEvent start, MotionEvent end, float velocityX, float velocityY) {
                    float dx = end.getX() - start.getX();
                    float dy = end.getY() - start.getY();
                    // A tie goes to the vertical branch. Example: dx=-150, dy=40, velocityX=-300
                    // is a left swipe; dx=-80 fails the distance check and nothing fires.
                    if (Math.abs(dx) > Math.abs(dy)) {
                        if (Math.abs(dx) < SWIPE_DISTANCE || Math.abs(velocityX) < SWIPE_VELOCITY) {
                            return false;
                        }
                        if (dx < 0) {
                            onSwipeLeft();
                            onNext();
                            showCycle();
                        } else {
                            onSwipeRight();
                            onPrevious();
                            showCalendar();
                        }
                    } else {
                        if (Math.abs(dy) < SWIPE_DISTANCE || Math.abs(velocityY) < SWIPE_VELOCITY) {
                            return false;
                        }
                        // Screen y grows downward, so a negative dy is an upward swipe.
                        if (dy < 0) {
                            showPremium();
                        } else {
                            onSwipeDown();
                        }
                    }
                    return true;
                }
            });
        }
        return detector.onTouchEvent(event);
    }

    public void onDown() {
    }

    public void onSingleTap(MotionEvent e) {
        showDataEntry();
    }

    public void onSwipeDown() {
    }

    public void showCycle() {
    }

    public void showDataEntry() {
    }

    public void showCalendar() {
    }

    public void showPremium() {
    }

    public void onSwipeLeft() {
    }

    public void onSwipeRight() {
    }

    public void onPrevious() {
    }

    public void onNext() {
    }
}
