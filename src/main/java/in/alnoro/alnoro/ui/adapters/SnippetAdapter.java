/*
 * Shows Series items as snippet rows in a single layout, each with a title, a cover and a play
 * button. The caller marks the playing row with setCurrentTrack. A row shows the pause icon only
 * when its item is playing and its position is that track. Clicking play flips the item's playing
 * flag and posts a PlayEvent tagged with this adapter's TAG, with loading of related items turned
 * off.
 */
package in.alnoro.alnoro.ui.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import de.greenrobot.event.EventBus;

import in.alnoro.alnoro.R;
import in.alnoro.alnoro.data.DatabaseHelper;
import in.alnoro.alnoro.data.Series;
import in.alnoro.alnoro.events.PlayEvent;

import java.util.List;

public class SnippetAdapter extends RecyclerView.Adapter<SnippetAdapter.ViewHolder> {

    private static String TAG = "SnippetAdapter";

    private Context mContext;
    private List<Series> series;
    Resources res;
    /**
     * The default of -1 matches no position, so every row shows the play icon until the caller
     * sets a track.
     */
    private int currentTrack;

    private boolean isPlaylist = false;

    public SnippetAdapter(Context c, List<Series> data) {
        mContext = c;
        series = data;
        res = mContext.getResources();
        currentTrack = -1;
    }

    /**
     * The new position takes effect only as rows are bound again.
     */
    public void setCurrentTrack(int pos) {
        currentTrack = pos;
    }


    @Override
    public int getItemCount() {
        return series.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.snippet, parent, false);
        DatabaseHelper dbHelper = DatabaseHelper.getInstance(parent.getContext());
        ViewHolder vh = new ViewHolder(v, dbHelper);
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        Series currentItem = series.get(position);
        holder.titleView.setText(currentItem.getName());
        holder.titleView.setTypeface(Typeface.DEFAULT);

        // Both conditions must hold for the pause icon. With currentTrack 2, a playing item at
        // position 3 still shows play.
        if (!currentItem.isPlaying() || currentTrack != position) {
            holder.btnPlay.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_play_arrow_white_48dp));
        } else {
            holder.btnPlay.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_pause_white_48dp));
        }

        holder.setItem(currentItem);
        // Every holder gets the adapter's isPlaylist value as its download flag each time it is
        // bound.
        holder.setDownload(isPlaylist);

        if (currentItem.getCoverImage() != null) {

            Glide.with(mContext)
                    .load(currentItem.getCoverImage())
                    .placeholder(R.drawable.ic_image_placeholder)
                    .centerCrop()
                    .into(holder.coverImage);
        } else {
            // Clearing cancels any Glide load still pending for this recycled view before the
            // image is emptied.
            Glide.clear(holder.coverImage);
            holder.coverImage.setImageDrawable(null);
        }
    }

    /**
     * Only the play button gets a listener, so a tap on the rest of the row does nothing here.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public TextView titleView;
        public ImageView coverImage;
        public DatabaseHelper dbHelper;
        public boolean download;

        public ImageButton btnPlay;
        private Series mItem;

        public ViewHolder(View v, DatabaseHelper dbhelper) {
            super(v);
            dbHelper = dbhelper;
            titleView = (TextView) v.findViewById(R.id.txtTitle);
            coverImage = (ImageView) v.findViewById(R.id.imgCover);

            btnPlay = (ImageButton) v.findViewById(R.id.btnPlaySnippet);


            // The play button is null-checked so that a layout without it still binds, just
            // without click handling.
            if (btnPlay != null) {
                btnPlay.setOnClickListener(this);
            }
        }

        public void setDownload(boolean dld) {
            download = dld;
        }

        public void setItem(Series item) {
            mItem = item;
        }

        @Override
        public void onClick(View v) {

            // The flag is flipped before the event is built, so receivers see the new state.
            mItem.setPlaying(!mItem.isPlaying());

            PlayEvent evt = new PlayEvent(mItem);
            evt.setLoadRelated(false);
            // The source is set to this adapter's TAG so receivers can tell that the play came
            // from a snippet row.
            evt.setSource(TAG);
            EventBus.getDefault().post(evt);
        }
    }
}
