/*
 * Binds a mixed list of Series into a RecyclerView with two row layouts: CAST_EPISODE items get an
 * episode row and every other type gets a cast row. getItemViewType picks the layout,
 * onCreateViewHolder inflates it and hands the holder the shared DatabaseHelper, and
 * onBindViewHolder fills the views and gives the holder its current Series. Holders act on that
 * Series when clicked: they change it, write the subscription through DatabaseHelper and post
 * events on the default EventBus. A running download is shown as a pulsing tint, and its animator
 * is stored as a view tag under R.id.action_add_member so a later bind can stop it.
 */
package in.alnoro.alnoro.ui.adapters;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import de.greenrobot.event.EventBus;

import in.alnoro.alnoro.R;
import in.alnoro.alnoro.data.DatabaseHelper;
import in.alnoro.alnoro.data.Series;
import in.alnoro.alnoro.events.DownloadEvent;
import in.alnoro.alnoro.events.PlayEvent;
import in.alnoro.alnoro.events.SearchEvent;
import in.alnoro.alnoro.events.ShareEvent;
import in.alnoro.alnoro.events.ShowEvent;
import in.alnoro.alnoro.events.UpdateEvent;
import in.alnoro.alnoro.ui.widgets.ProgressCircle;
import in.alnoro.alnoro.utils.Utils;

import java.util.List;

public class SearchResultsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static String TAG = "SearchResultsAdapter";
    Resources res;
    private List<Series> series;
    /**
     * The adapter holds the caller's list itself rather than a copy, so changes the caller makes
     * to it show on the next bind.
     */
    private Context mContext;

    public SearchResultsAdapter(Context c, List<Series> data) {
        mContext = c;
        series = data;
        res = mContext.getResources();
    }

    @Override
    public int getItemCount() {
        return series.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Only two view types exist: 0 for CAST_EPISODE and 1 for every other type, so
        // onCreateViewHolder's default branch is never reached by types from this adapter.
        return (series.get(position).getType() == Series.CAST_EPISODE) ? 0 : 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v;
        RecyclerView.ViewHolder holder;
        // Each holder is given this helper so its click handlers can write subscription changes
        // without reaching back into the adapter.
        DatabaseHelper dbHelper = DatabaseHelper.getInstance(parent.getContext());

        switch (viewType) {

            case 0: // Episode

                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.feed_item, parent, false);
                holder = new EpisodeViewHolder(v, dbHelper);
                break;


            case 1: // Cast

                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.feed_profile_item, parent, false);
                holder = new CastViewHolder(v, dbHelper);
                break;

            default:
                holder = null;
                break;
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // This local shadows the list field, so the list itself is reached as this.series in the
        // lines below.
        Series series = this.series.get(position);

        if (series.getType() == Series.CAST_EPISODE) {

            EpisodeViewHolder episodeHolder = (EpisodeViewHolder) holder;
            episodeHolder.titleView.setText(this.series.get(position).getName());
            episodeHolder.descView.setText(this.series.get(position).getDesc());

            if (series.getType() == Series.CAST_EPISODE) {

                // Duration is in seconds. For 4000 s: hours = 1, minutes = 400 / 60 = 6, and 4000
                // % 60 = 40 > 30 rounds it to 7, giving "01:07 hours".
                long hours = series.getDuration() / 3600;
                long minutes = (series.getDuration() % 3600) / 60;

                // Only a remainder above 30 rounds up. At 90 s the remainder is exactly 30, so the
                // row shows "01 mins", while 95 s shows "02 mins".
                if (series.getDuration() % 60 > 30)
                    minutes++;

                // A minute rounded up to 60 carries into the hours, so 3590 s shows "01:00 hours".
                if (minutes == 60) {
                    hours++;
                    minutes = 0;
                }

                // Durations under an hour use the shorter minutes-only format, so 125 s shows "02
                // mins".
                if (hours > 0)
                    episodeHolder.durationView.setText(String.format("%02d:%02d hours", hours, minutes));
                else
                    episodeHolder.durationView.setText(String.format("%02d mins", minutes));

                // The channel's parent id is kept as the view tag, and onClick reads it back to
                // look up the cast to open.
                if (series.getCastName() != null && !series.getCastName().equals("")) {

                    episodeHolder.txtChannel.setText(series.getCastName());
                    episodeHolder.txtChannel.setTag(series.getParentId());
                    episodeHolder.txtChannel.setVisibility(View.VISIBLE);

                } else
                    episodeHolder.txtChannel.setVisibility(View.GONE);

            } else {

                episodeHolder.durationView.setVisibility(View.GONE);
                episodeHolder.txtChannel.setVisibility(View.GONE);

            }


            if (series.getType() == Series.CAST_SERIES) {
                episodeHolder.layButtons.setVisibility(View.GONE);
            } else {
                episodeHolder.layButtons.setVisibility(View.VISIBLE);
            }

            // A row whose item is playing hides both the play button and the progress circle. Any
            // other row shows them and resets the play icon.
            if (series.isPlaying()) {
                episodeHolder.btnPlayPause.setVisibility(View.GONE);
                episodeHolder.progressCircle.setVisibility(View.GONE);
            } else {
                episodeHolder.btnPlayPause.setVisibility(View.VISIBLE);
                episodeHolder.progressCircle.setVisibility(View.VISIBLE);
                episodeHolder.btnPlayPause.setImageResource(R.drawable.ic_play_arrow_white_48dp);
            }


            // Holders are recycled, so a row that is not downloading must still stop any pulse
            // left on this button by an earlier row.
            if (series.isDownloading()) {
                animateImageView(episodeHolder.listenLater);
            } else {
                if (episodeHolder.listenLater.getTag(R.id.action_add_member) != null) {
                    ValueAnimator animator = (ValueAnimator) episodeHolder.listenLater.getTag(R.id.action_add_member);
                    // The animator is ended and cancelled, and the tint is then removed, so the
                    // icon does not stay frozen at a partly tinted frame.
                    animator.end();
                    animator.cancel();
                    episodeHolder.listenLater.clearAnimation();
                    episodeHolder.listenLater.setColorFilter(null);
                }

                if (series.getSubscribed() == Series.SUBSCRIBED)
                    episodeHolder.listenLater.setImageResource(R.drawable.ic_tick_outline);

                else
                    episodeHolder.listenLater.setImageResource(R.drawable.ic_action_download);
            }

            // The holder keeps a reference to this Series, so its clicks act on the row now shown
            // and not on the row a recycled holder showed before.
            episodeHolder.setItem(series);

            if (series.getCatId() != null) {
                // The category text is title-cased for display. Clicking it posts a search for
                // this same displayed text.
                episodeHolder.categoryView.setText(Utils.toTitleCase(this.series.get(position).getCatId()));
            } else {
                episodeHolder.categoryView.setText("");
            }

            // With no cover, Glide.clear cancels any load still pending for this recycled view so
            // a late image from another row cannot land here.
            if (series.getCoverImage() != null) {

                Glide.with(mContext)
                        .load(series.getCoverImage())
                        .placeholder(R.drawable.ic_image_placeholder)
                        .centerCrop()
                        .into(episodeHolder.coverImage);
            } else {
                Glide.clear(episodeHolder.coverImage);
                episodeHolder.coverImage.setImageResource(R.drawable.ic_image_placeholder);
            }

        } else if (series.getType() == Series.CAST_SERIES) {

            CastViewHolder vh = (CastViewHolder) holder;
            vh.setItem(series);
            vh.castTitle.setText(series.getName());

            // Both counts are read from the Series when the row is bound, so a follow click shows
            // its adjusted follower count only after the row is bound again.
            vh.episodeCt.setText(series.getEpisodeCount() + " episodes");
            vh.numFollowers.setText(series.getFollowerCount() + " following");

            // The follow button's selected state and label both track whether the Series is
            // subscribed.
            if (series.getSubscribed() == Series.SUBSCRIBED) {
                vh.btnFollow.setSelected(true);
                vh.btnFollow.setText("Following");
            } else {
                vh.btnFollow.setSelected(false);
                vh.btnFollow.setText("Follow");
            }

            if (series.getCoverImage() != null) {

                Glide.with(mContext)
                        .load(series.getCoverImage())
                        .placeholder(R.drawable.ic_image_placeholder)
                        .centerCrop()
                        .into(vh.coverImage);
            } else {
                Glide.clear(vh.coverImage);
                vh.coverImage.setImageDrawable(null);
            }
        }
    }

    /**
     * Tints the button with the appbg colour, fading from clear to full and back every 500 ms
     * until ended. The animator is stored on the view so onBindViewHolder can stop it later; one
     * already stored there is ended first.
     */
    public void animateImageView(final ImageButton v) {

        if (v.getTag(R.id.action_add_member) != null)
            ((ValueAnimator) v.getTag(R.id.action_add_member)).end();

        // The colour is resolved once per animation, and the update listener below only rescales
        // its alpha on each frame.
        final int orange = ContextCompat.getColor(mContext, R.color.appbg);

        ValueAnimator colorAnim = ValueAnimator.ofFloat(0, 1);
        colorAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The animated value runs 0 to 1 and back, so the tint's alpha goes from none to
                // the colour's full alpha.
                float mul = (Float) animation.getAnimatedValue();
                int alphaOrange = adjustAlpha(orange, mul);
                v.setColorFilter(alphaOrange, PorterDuff.Mode.SRC_ATOP);

                // At exactly 0, which occurs at the start and at each reversal, the filter is
                // removed so the icon shows untinted.
                if (mul == 0.0)
                    v.setColorFilter(null);
            }
        });

        colorAnim.setDuration(500);
        colorAnim.setRepeatMode(ValueAnimator.REVERSE);
        colorAnim.setRepeatCount(ValueAnimator.INFINITE);
        colorAnim.start();

        v.setTag(R.id.action_add_member, colorAnim);
    }

    /**
     * Only the alpha channel is scaled, rounding to the nearest integer. Alpha 255 with factor 0.5
     * gives 127.5, which becomes 128; the colour channels are kept as they are.
     */
    public int adjustAlpha(int color, float factor) {
        final int alpha = Math.round(Color.alpha(color) * factor);
        final int r = Color.red(color);
        final int g = Color.green(color);
        final int b = Color.blue(color);
        return Color.argb(alpha, r, g, b);
    }

    /**
     * Holder for episode rows. It finds its views once and routes clicks from the buttons, the
     * category text, the channel text and the row itself through one onClick.
     */
    public static class EpisodeViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public TextView titleView;
        public TextView descView;
        public ImageView coverImage;
        public TextView categoryView;
        public TextView durationView;
        public ImageButton listenLater;
        public ImageButton btnPlayPause;
        public ImageButton btnShare;
        public ProgressCircle progressCircle;
        public DatabaseHelper dbHelper;

        private View layButtons;
        private TextView txtChannel;
        private Series mItem;

        public EpisodeViewHolder(View v, DatabaseHelper dbhelper) {
            super(v);
            dbHelper = dbhelper;
            layButtons = v.findViewById(R.id.layButtons);
            titleView = (TextView) v.findViewById(R.id.txtTitle);
            descView = (TextView) v.findViewById(R.id.txtDesc);
            coverImage = (ImageView) v.findViewById(R.id.imgCover);
            categoryView = (TextView) v.findViewById(R.id.txtCat);
            durationView = (TextView) v.findViewById(R.id.txtDuration);
            listenLater = (ImageButton) v.findViewById(R.id.btnListenLater);
            btnPlayPause = (ImageButton) v.findViewById(R.id.btnPlay);
            btnShare = (ImageButton) v.findViewById(R.id.btnShare);
            txtChannel = (TextView) v.findViewById(R.id.txtChannel);
            progressCircle = (ProgressCircle) v.findViewById(R.id.progress_circle);

            // Only the category view is null-checked. The other views with listeners must exist in
            // feed_item.
            if (categoryView != null)
                categoryView.setOnClickListener(this);

            btnShare.setOnClickListener(this);
            btnPlayPause.setOnClickListener(this);
            listenLater.setOnClickListener(this);
            txtChannel.setOnClickListener(this);
            // A tap on the row body falls through to the last branch of onClick.
            v.setOnClickListener(this);
        }

        public void setItem(Series item) {
            mItem = item;
        }

        /**
         * The download button handles three cases: subscribed and downloading posts a stop
         * request; subscribed and idle unsubscribes, saves and posts the Series itself;
         * unsubscribed subscribes, saves and posts a download request. A tap on the row body opens
         * the show only for CAST_SERIES items and does nothing for others.
         */
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.btnListenLater) {

                if (mItem.getSubscribed() == Series.SUBSCRIBED) {

                    if (mItem.isDownloading()) {
                        DownloadEvent dev = new DownloadEvent(mItem);
                        dev.setStop(true);
                        EventBus.getDefault().post(dev);
                    } else {
                        mItem.setSubscribed(0);
                        dbHelper.updateSubscription(mItem);
                        EventBus.getDefault().post(mItem);
                    }
                } else {
                    mItem.setSubscribed(Series.SUBSCRIBED);
                    dbHelper.updateSubscription(mItem);
                    DownloadEvent downloadEvt = new DownloadEvent(mItem);
                    EventBus.getDefault().post(downloadEvt);
                }

            } else if (v.getId() == R.id.btnPlay) {
                // The play flag is flipped before the event is posted, so the event carries the
                // new state.
                mItem.setPlaying(mItem.isPlaying() ? false : true);
                EventBus.getDefault().post(new PlayEvent(mItem));

            } else if (v.getId() == R.id.btnShare)
                EventBus.getDefault().post(new ShareEvent(mItem));

            else if (v.getId() == R.id.txtCat)
                EventBus.getDefault().post(new SearchEvent(categoryView.getText().toString()));

            else if (v.getId() == R.id.txtChannel) {

                // The tag is the parent id set in onBindViewHolder. The cast is looked up from the
                // database when the text is clicked, not when the row is bound.
                String castId = (String) v.getTag();
                Series cast = dbHelper.getCast(castId);
                EventBus.getDefault().post(new ShowEvent(cast));

            } else if (mItem.getType() == Series.CAST_SERIES)
                EventBus.getDefault().post(new ShowEvent(mItem));
        }
    }

    /**
     * Holder for cast rows. A tap on the follow button toggles the subscription, and a tap
     * anywhere else posts a ShowEvent for the item.
     */
    public static class CastViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView castTitle;
        public Button btnFollow;
        public DatabaseHelper dbHelper;
        private Series mItem;
        private TextView episodeCt;
        private TextView numFollowers;
        private ImageView coverImage;

        public CastViewHolder(View v, DatabaseHelper dbhelper) {
            super(v);
            dbHelper = dbhelper;
            castTitle = (TextView) v.findViewById(R.id.txtCastTitle);
            episodeCt = (TextView) v.findViewById(R.id.txtCountEpisodes);
            numFollowers = (TextView) v.findViewById(R.id.txtNumFollowers1);
            coverImage = (ImageView) v.findViewById(R.id.imgCover);
            btnFollow = (Button) v.findViewById(R.id.btnFollow);
            btnFollow.setOnClickListener(this);
            v.setOnClickListener(this);
        }

        public void setItem(Series item) {
            mItem = item;
        }

        @Override
        public void onClick(View v) {

            if (v.getId() == R.id.btnFollow) {

                if (mItem.getSubscribed() == Series.SUBSCRIBED) {

                    mItem.setSubscribed(0);
                    dbHelper.updateSubscription(mItem);

                    UpdateEvent upd = new UpdateEvent();
                    upd.setEpisode(mItem);
                    // The follower count is changed after the database write but before the post,
                    // so the UpdateEvent's Series already carries the count lowered by one.
                    mItem.setFollowerCount(mItem.getFollowerCount() - 1);
                    EventBus.getDefault().post(upd);

                } else {

                    mItem.setSubscribed(Series.SUBSCRIBED);
                    dbHelper.updateSubscription(mItem);

                    UpdateEvent upd = new UpdateEvent();
                    upd.setEpisode(mItem);
                    // The count rises by one to match the new follow, and the change happens
                    // before the UpdateEvent is posted.
                    mItem.setFollowerCount(mItem.getFollowerCount() + 1);
                    EventBus.getDefault().post(upd);
                }

            } else
                EventBus.getDefault().post(new ShowEvent(mItem));
        }
    }
}
