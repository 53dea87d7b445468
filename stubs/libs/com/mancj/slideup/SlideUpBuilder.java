// Stand-in for SlideUp-Android's SlideUpBuilder: not served by any registry; only the members this app calls.
package com.mancj.slideup;

import android.view.View;

public class SlideUpBuilder {
    private final View mView;
    private SlideUp.State mStartState = SlideUp.State.HIDDEN;
    private int mStartGravity;
    private boolean mHideSoftInput;

    public SlideUpBuilder(View view) {
        mView = view;
    }

    public SlideUpBuilder withStartState(SlideUp.State state) {
        mStartState = state;
        return this;
    }

    /**
     * Kept but never handed to SlideUp, so unlike the library it sets no slide edge.
     */
    public SlideUpBuilder withStartGravity(int gravity) {
        mStartGravity = gravity;
        return this;
    }

    public SlideUpBuilder withHideSoftInputWhenDisplayed(boolean hide) {
        mHideSoftInput = hide;
        return this;
    }

    public SlideUp build() {
        return new SlideUp(mView, mStartState, mHideSoftInput);
    }
}
