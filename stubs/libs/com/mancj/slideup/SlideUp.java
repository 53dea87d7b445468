// Stand-in for SlideUp-Android's SlideUp: not served by any registry; only the members this app calls.
// show() and hide() make the panel VISIBLE or GONE at once (no animation).
package com.mancj.slideup;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class SlideUp {
    public enum State { HIDDEN, SHOWED }

    private final View mView;
    private final boolean mHideSoftInput;

    SlideUp(View view, State startState, boolean hideSoftInput) {
        mView = view;
        mHideSoftInput = hideSoftInput;
        mView.setVisibility(startState == State.HIDDEN ? View.GONE : View.VISIBLE);
    }

    public void show() {
        if (mHideSoftInput) {
            InputMethodManager imm = (InputMethodManager) mView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) imm.hideSoftInputFromWindow(mView.getWindowToken(), 0);
        }
        mView.setVisibility(View.VISIBLE);
    }

    public void hide() {
        mView.setVisibility(View.GONE);
    }
}
