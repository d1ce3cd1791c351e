/*
 * Binds a list of episodes to rows showing a title, an HTML description, a duration, a cover and a
 * play/pause button, and tracks which row is the current track. Tapping a row's button toggles
 * that episode's playing flag and posts a PlayEvent on the default EventBus; the click itself
 * starts no playback here. startPlayBack, through playNextTrack and playPauseMedia, starts
 * MediaPlaybackService with the next episode, marks it as playing, records it as currentTrack and
 * redraws every row. During binding, only the episode at currentTrack that is flagged as playing
 * keeps the pause look and highlight; any other flagged episode is reset to not playing.
 */
package in.alnoro.alnoro.ui.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import de.greenrobot.event.EventBus;

import in.alnoro.alnoro.R;
import in.alnoro.alnoro.data.Series;
import in.alnoro.alnoro.events.PlayEvent;
import in.alnoro.alnoro.services.MediaPlaybackService;

import java.util.List;

public class CastDetailsAdapter extends RecyclerView.Adapter<CastDetailsAdapter.ViewHolder> {

    private static String TAG = "CastAdapter";
    private Context mContext;
    private List<Series> episodes;
    private TransitionDrawable playPauseDrawable;


    private LayoutInflater inflater;
    private MediaPlayer mediaPlayer;
    /**
     * Parsed from the "download_network" string preference, default "0"; a stored value that is
     * not a number makes the constructor throw NumberFormatException.
     */
    private int downloadMode;
    /**
     * Used only by playNextTrack to look up the visible row of the new track.
     */
    private RecyclerView listView;
    /**
     * Index into episodes of the current track; it starts at 0 and changes through
     * setCurrentTrack, startPlayBack and playNextTrack.
     */
    private int currentTrack;

    /**
     * Static, so all instances share it and each constructor replaces it. Layer 0 is the play icon
     * and layer 1 the pause icon; a TransitionDrawable cross-fades from layer 0 to layer 1.
     */
    private static Drawable[] backgrounds;
    private boolean playAll;
    public CastDetailsAdapter(Context c, List<Series> data, RecyclerView lv) {
        mContext = c;
        episodes = data;
        inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Init MediaPlayer
        mediaPlayer = new MediaPlayer();

        backgrounds = new Drawable[] {
                null, null
        };
        Resources res = mContext.getResources();
        backgrounds[0] = res.getDrawable(R.drawable.ic_outgoing_play);
        backgrounds[1] = res.getDrawable(R.drawable.ic_outgoing_pause);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        downloadMode = Integer.parseInt(prefs.getString("download_network", "0"));
        this.listView = lv;

    }

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView name;
        public ImageView profile;
        public TextView desc;
        public ImageButton btnFollow;
        public ImageButton btnDownload;
        public ProgressBar pb;
        public TextView duration;

        private Series mItem;

        public ViewHolder(View v) {
            super(v);
            name = (TextView) v.findViewById(R.id.profileName);
            profile = (ImageView) v.findViewById(R.id.profileImg);
            desc = (TextView) v.findViewById(R.id.txtDesc);
            btnFollow = (ImageButton) v.findViewById(R.id.btnFollow);
            btnDownload = (ImageButton) v.findViewById(R.id.btnDownload);
            pb = (ProgressBar) v.findViewById(R.id.progressBar);
            duration = (TextView) v.findViewById(R.id.txtDuration);
            // Only the play button takes clicks; a tap elsewhere on the row does nothing here.
            btnFollow.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The flag is flipped before posting, so subscribers see the new state: a paused
            // episode is posted with isPlaying true.
            mItem.setPlaying(!mItem.isPlaying());
            EventBus.getDefault().post(new PlayEvent(mItem));
        }

        public void setItem(Series item) {
            mItem = item;
        }
    }

    // Create new views (invoked by the layout manager)
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.follow_list_item, parent, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        Series episode = episodes.get(position);
        // For a duration of 3725, 3725 % 3600 = 125 and 125 / 60 = 2 minutes, while 3725 % 60 = 5
        // seconds, giving "2:05 m"; whole hours are dropped.
        long mins = episode.getDuration()%3600/60;
        long secs = episode.getDuration()%60;


        holder.setItem(episode);

        holder.pb.setVisibility(View.GONE);

        // Rows are recycled, so each bind gets its own TransitionDrawable; a transition on one row
        // therefore never shows on another.
        final TransitionDrawable playPauseDrawable = new TransitionDrawable(backgrounds);
        holder.btnFollow.setImageDrawable(playPauseDrawable);
        // The download button and progress bar stay hidden, although the progress value is still
        // set below.
        holder.btnDownload.setVisibility(View.GONE);
        holder.btnFollow.setVisibility(View.VISIBLE);


        holder.desc.setText(Html.fromHtml(episode.getDesc()));
        holder.name.setText(Html.fromHtml(episode.getName()));


        // startTransition(200) fades to the pause icon over 200 ms.
        if(episode.isPlaying() && (position == currentTrack)) {
            holder.name.setTextColor(mContext.getResources().getColor(R.color.material_deep_orange_700));
            ((TransitionDrawable)holder.btnFollow.getDrawable()).startTransition(200);
        } else {
            TransitionDrawable drawable = (TransitionDrawable)holder.btnFollow.getDrawable();
            // A flagged episode that is not the current track has its flag cleared; the
            // resetTransition that follows shows the play icon at once, overriding the reverse
            // fade.
            if(episode.isPlaying()) {
                drawable.startTransition(0);
                drawable.reverseTransition(200);
                episode.setPlaying(false);
            }
            drawable.resetTransition();
            holder.name.setTextColor(mContext.getResources().getColor(R.color.primary_dark_material_light));
        }

        holder.duration.setText(String.format("%01d:%02d m", mins, secs));
        holder.pb.setProgress(episode.getDownloadProgress());

        // A null or blank cover skips loading and leaves the image view as it is.
        if(episode.getCoverImage() != null && !episode.getCoverImage().trim().equals("")) {

            Uri profileImg = Uri.parse(episode.getCoverImage());
            Glide.with(mContext).load(episode.getCoverImage())
                    .placeholder(R.drawable.ic_image_placeholder)
                    .fitCenter()
                    .into(holder.profile);
        }

    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return episodes.size();
    }

    /**
     * Returns Object, so callers must cast to Series.
     */
    public Object getItem(int position){
        return episodes.get(position);
    }


    @Override
    public long getItemId(int position){
        return 0;
    }

    private void playPauseMedia(int pos, Series series) {

        Intent intent = new Intent(mContext, MediaPlaybackService.class);
        intent.putExtra("cast", series);
        intent.setAction(MediaPlaybackService.ACTION_PLAY);
        mContext.startService(intent);

        series.setPlaying(true);
        currentTrack = pos;
        // The full rebind moves the highlight and pause icon to the new current track and resets
        // the one that was playing before.
        notifyDataSetChanged();
    }


    private void playNextTrack()  {
        // Stops at the last index: with 5 episodes and currentTrack at 4, nothing happens.
        if (currentTrack < episodes.size()-1) {

            currentTrack++;

            View rootView = getViewByPosition(currentTrack, listView);
            if (rootView != null) {
                ImageButton btnPlayPause = (ImageButton) rootView.findViewById(R.id.btnFollow);
            }
            playPauseMedia(currentTrack, episodes.get(currentTrack));

        }
    }

    /**
     * currentTrack is set and then incremented by playNextTrack, so the episode played is track +
     * 1: startPlayBack(2) plays index 3, and -1 starts at index 0.
     */
    public void startPlayBack(int track) {
        currentTrack = track;

        playNextTrack();
    }

    public void setPlayAll(boolean playAll) {
        this.playAll = playAll;
    }

    public boolean isPlayAll() {
        return playAll;
    }


    /**
     * Maps an adapter position to an index among the visible children. For example, if the first
     * visible child is at position 10 and 6 children are shown, the range is 10 to 15, so position
     * 12 gives child 2 and position 16 gives null.
     */
    public View getViewByPosition(int pos, RecyclerView listView) {
        final int firstListItemPosition = listView.getChildAdapterPosition(listView.getChildAt(0));
        final int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;

        if (pos < firstListItemPosition || pos > lastListItemPosition ) {
            return null;
        } else {
            final int childIndex = pos - firstListItemPosition;
            return listView.getChildAt(childIndex);
        }
    }

    /**
     * Sets the index only; no rows are redrawn until the next bind.
     */
    public void setCurrentTrack(int track) {
        currentTrack = track;
    }
}
