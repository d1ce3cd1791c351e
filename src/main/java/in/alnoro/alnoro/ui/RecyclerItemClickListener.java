/*
 * Reports single taps on RecyclerView rows. onInterceptTouchEvent sees each touch event before the
 * rows do, finds the child under it and feeds the event to a GestureDetector that answers true
 * only for a single tap up. On such a tap, the row and its adapter position go to the listener
 * given to the constructor.
 */
package in.alnoro.alnoro.ui;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Turns a single tap on a RecyclerView row into onItemClick(row, adapter position).
 */
public class RecyclerItemClickListener implements RecyclerView.OnItemTouchListener {
    private OnItemClickListener mListener;
    private GestureDetector mGestureDetector;

    public RecyclerItemClickListener(Context context, OnItemClickListener listener) {
        mListener = listener;
        // Returning true here makes the detector report true only for the up event of a tap, so
        // scrolls and long presses give no click.
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return true;
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent e) {
        View child = view.findChildViewUnder(e.getX(), e.getY());
        if (child != null && mGestureDetector.onTouchEvent(e)) {
            int position = view.getChildAdapterPosition(child);
            // NO_POSITION comes back for a row that is being removed or not yet bound after an
            // adapter change, and such taps are dropped.
            if (position != RecyclerView.NO_POSITION) {
                mListener.onItemClick(child, position);
            }
        }
        // The tap is not consumed, so the row's own views still get it.
        return false;
    }

    /**
     * Left empty because onInterceptTouchEvent never returns true, so the RecyclerView never
     * routes events here.
     */
    @Override
    public void onTouchEvent(RecyclerView view, MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }
}
