/*
 * While a row is dragged left, onChildDraw builds that position's buttons once into
 * mButtonsBuffer. It draws them in the uncovered strip, and each draw records the button's click
 * region and position. When the swipe completes, onSwiped adopts that buffered list as mButtons
 * for mSwipedPos and empties the buffer. The RecyclerView touch listener passes taps inside the
 * open row through a GestureDetector to those buttons. RecoverSwipedItem resets mSwipedPos to -1
 * and rebinds the row so it returns to its closed place.
 */
package rms.printdaily.com.recipeapp.helper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Swipe a row to the left to reveal the buttons that instantiateUnderlayButton adds for it. The
 * row stays open, showing its buttons, until one is tapped or the user touches elsewhere. It
 * attaches itself to the RecyclerView when constructed.
 */
public abstract class SwipeHelper extends ItemTouchHelper.SimpleCallback {
    private final RecyclerView mRecyclerView;
    /**
     * 80 dp per button converted to pixels, e.g. 240 px at density 3.
     */
    private final int mButtonWidth;
    private List<UnderlayButton> mButtons = new ArrayList<>();
    /**
     * Keeps the same button objects that onDraw gave click regions to, so onSwiped can reuse them
     * for tapping.
     */
    private final Map<Integer, List<UnderlayButton>> mButtonsBuffer = new HashMap<>();
    /**
     * -1, or any negative value, means no row is open.
     */
    private int mSwipedPos = -1;
    private final GestureDetector mGestureDetector;

    @SuppressLint("ClickableViewAccessibility")
    public SwipeHelper(Context context, RecyclerView recyclerView) {
        // 0 disables drag-to-move; only a left swipe is recognised.
        super(0, ItemTouchHelper.LEFT);
        mRecyclerView = recyclerView;
        mButtonWidth = (int) (80 * context.getResources().getDisplayMetrics().density);

        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                for (UnderlayButton button : mButtons) {
                    // Hit-testing uses the regions stored by the last onDraw; the first hit wins,
                    // and the row is closed after its listener runs.
                    if (button.onClick(e.getX(), e.getY())) {
                        RecoverSwipedItem();
                        break;
                    }
                }
                return true;
            }
        });

        // A tap inside the open row goes to its buttons; a touch anywhere else closes it.
        mRecyclerView.setOnTouchListener((View view, MotionEvent e) -> {
            // Returning false here and below never consumes the event, so the list still scrolls
            // and its rows still get their own clicks.
            if (mSwipedPos < 0) {
                return false;
            }
            RecyclerView.ViewHolder holder = mRecyclerView.findViewHolderForAdapterPosition(mSwipedPos);
            // The open row has no holder when it is no longer laid out, so its open state is
            // dropped.
            if (holder == null) {
                RecoverSwipedItem();
                return false;
            }
            Rect rect = new Rect();
            holder.itemView.getGlobalVisibleRect(rect);
            Rect rvRect = new Rect();
            mRecyclerView.getGlobalVisibleRect(rvRect);
            if (rect.contains((int) e.getRawX(), (int) e.getRawY())) {
                mGestureDetector.onTouchEvent(e);
            } else if (e.getAction() == MotionEvent.ACTION_DOWN && rvRect.contains((int) e.getRawX(), (int) e.getRawY())) {
                RecoverSwipedItem();
            }
            return false;
        });

        new ItemTouchHelper(this).attachToRecyclerView(mRecyclerView);
    }

    public abstract void instantiateUnderlayButton(RecyclerView.ViewHolder viewHolder, List<UnderlayButton> underlayButtons);

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        return false;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        int pos = viewHolder.getAdapterPosition();
        // Swiping a different row closes the one already open.
        if (mSwipedPos != pos && mSwipedPos >= 0) {
            RecoverSwipedItem();
        }
        mSwipedPos = pos;

        // A list missing from the buffer is built fresh; its buttons have no click region until
        // they are drawn.
        mButtons = mButtonsBuffer.get(pos);
        if (mButtons == null) {
            mButtons = new ArrayList<>();
            instantiateUnderlayButton(viewHolder, mButtons);
        }
        // Cleared so the next drag builds lists again rather than reusing ones keyed by possibly
        // stale positions.
        mButtonsBuffer.clear();
    }

    @Override
    public float getSwipeThreshold(RecyclerView.ViewHolder viewHolder) {
        // The row counts as swiped once it has travelled 30% of its width.
        return 0.3f;
    }

    /**
     * The row slides at most the width of its buttons, which are drawn in the space it uncovers.
     */
    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        int pos = viewHolder.getAdapterPosition();
        float translationX = dX;
        View itemView = viewHolder.itemView;

        // A negative position means the holder has no adapter position; storing it leaves no row
        // counted as open.
        if (pos < 0) {
            mSwipedPos = pos;
            return;
        }

        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE && dX < 0 && itemView.getWidth() > 0) {
            List<UnderlayButton> buttons = mButtonsBuffer.get(pos);
            if (buttons == null) {
                buttons = new ArrayList<>();
                instantiateUnderlayButton(viewHolder, buttons);
                mButtonsBuffer.put(pos, buttons);
            }
            // The full row width maps onto the total button width. Example: width 1080 px with 2
            // buttons of 240 px gives dX -1080 → -480 and dX -540 → -240.
            translationX = dX * buttons.size() * mButtonWidth / itemView.getWidth();

            float right = itemView.getRight();
            // Each button gets an equal share of the uncovered strip; Math.max avoids dividing by
            // zero when no buttons were added.
            float buttonWidth = (-1) * translationX / Math.max(buttons.size(), 1);
            // Buttons are laid out from the right edge leftward, so the first one in the list sits
            // at the far right.
            for (UnderlayButton button : buttons) {
                float left = right - buttonWidth;
                button.onDraw(c, new RectF(left, itemView.getTop(), right, itemView.getBottom()), pos);
                right = left;
            }
        }

        // The scaled translation, not the raw dX, is passed on, which caps how far the row slides.
        super.onChildDraw(c, recyclerView, viewHolder, translationX, dY, actionState, isCurrentlyActive);
    }

    private void RecoverSwipedItem() {
        int pos = mSwipedPos;
        mSwipedPos = -1;
        // The bounds check skips rows that no longer exist; rebinding the row lets it return to
        // its closed place.
        if (pos >= 0 && mRecyclerView.getAdapter() != null && pos < mRecyclerView.getAdapter().getItemCount()) {
            mRecyclerView.getAdapter().notifyItemChanged(pos);
        }
    }

    public interface UnderlayButtonClickListener {
        void onClick(int pos);
    }

    /**
     * A coloured button with white text. imageResId is accepted for callers but not drawn.
     */
    public static class UnderlayButton {
        private final String mText;
        private final int mColor;
        private final UnderlayButtonClickListener mClickListener;
        private int mPos;
        /**
         * Null until the button is first drawn, so it cannot be tapped before then; position and
         * region follow the latest draw.
         */
        private RectF mClickRegion;

        public UnderlayButton(String text, int imageResId, int color, UnderlayButtonClickListener clickListener) {
            mText = text;
            mColor = color;
            mClickListener = clickListener;
        }

        boolean onClick(float x, float y) {
            if (mClickRegion != null && mClickRegion.contains(x, y)) {
                mClickListener.onClick(mPos);
                return true;
            }
            return false;
        }

        void onDraw(Canvas c, RectF rect, int pos) {
            Paint p = new Paint();
            p.setColor(mColor);
            c.drawRect(rect, p);

            p.setColor(Color.WHITE);
            p.setAntiAlias(true);
            // Text is a third of the row height, capped at 40 px.
            p.setTextSize(Math.min(rect.height() / 3, 40));
            p.setTextAlign(Paint.Align.CENTER);
            Rect bounds = new Rect();
            p.getTextBounds(mText, 0, mText.length(), bounds);
            // The baseline is moved down by half the text height to centre the text vertically.
            c.drawText(mText, rect.centerX(), rect.centerY() + bounds.height() / 2f, p);

            mClickRegion = rect;
            mPos = pos;
        }
    }
}
