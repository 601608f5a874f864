package ch.belvanor.ladycycle.helper;

import android.content.Context;

/**
 * The gestures of MenuActions for a view of the given context: onDown, onSingleTap (with the
 * view-relative event), onSwipeLeft, onSwipeRight and onSwipeDown.
 */
public class GestureListener extends MenuActions {

    public GestureListener(Context context) {
    }
}
