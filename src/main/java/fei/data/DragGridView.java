/*
 * Lets the user move a tile by long-pressing it, which dims it to half opacity and stores its
 * position in dragPosition, and then lifting the finger over another tile. While dragPosition
 * holds a tile, every touch event is consumed here instead of reaching the GridView's own
 * scrolling and clicking. An up or cancel clears the drag and restores the picked tile's opacity.
 * Only an up over a different tile calls the listener with the old and new positions.
 */
package fei.data;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

/**
 * A grid whose tiles can be dragged: a long press picks a tile up, and lifting the finger over
 * another tile hands both positions to the OnChangedListener. A plain tap stays an item click.
 */
public class DragGridView extends GridView {

    public interface OnChangedListener {
        void onChanged(int from, int to);
    }

    private OnChangedListener onChangedListener;
    /**
     * INVALID_POSITION means no tile is picked up; any other value is the adapter position of the
     * tile being dragged.
     */
    private int dragPosition = INVALID_POSITION;

    public DragGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                dragPosition = position;
                view.setAlpha(0.5f);
                // Returning true consumes the long press, so lifting the finger afterwards does
                // not also fire an item click.
                return true;
            }
        });
    }

    public void setOnChangedListener(OnChangedListener listener) {
        onChangedListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (dragPosition == INVALID_POSITION) {
            return super.onTouchEvent(ev);
        }
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            int from = dragPosition;
            // pointToPosition gives INVALID_POSITION when the finger is lifted over no tile, such
            // as the empty space after the last tile.
            int to = pointToPosition((int) ev.getX(), (int) ev.getY());
            dragPosition = INVALID_POSITION;
            // Child views are indexed from the first visible position, so the adapter position is
            // shifted by it; if that index is not among the current children, getChildAt returns
            // null and no opacity is restored.
            View picked = getChildAt(from - getFirstVisiblePosition());
            if (picked != null) {
                picked.setAlpha(1f);
            }
            // A cancel only ends the drag, and dropping a tile back on itself reports nothing.
            if (action == MotionEvent.ACTION_UP && to != INVALID_POSITION && to != from && onChangedListener != null) {
                onChangedListener.onChanged(from, to);
            }
        }
        // Returning true for moves as well keeps the whole gesture with this view until the finger
        // lifts.
        return true;
    }
}
