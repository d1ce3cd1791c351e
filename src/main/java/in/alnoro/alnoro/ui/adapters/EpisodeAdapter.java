/*
 * Binds a list of Series episodes to RecyclerView rows, with an optional greeting header in the
 * first slot. onCreateViewHolder picks the header or episode layout from getItemViewType, and
 * onBindViewHolder fills each row from the episode's fields and the adapter's playlist flag.
 * Because holders are reused, every view property set for one state is reset in the other branch.
 * Row taps do not change the list directly: the episode ViewHolder updates the Series it holds,
 * saves subscription changes through DatabaseHelper, and posts events on the default EventBus. A
 * running download pulse is kept as an animator in the button's tag so a later bind can stop it.
 */
package in.alnoro.alnoro.ui.adapters;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import de.greenrobot.event.EventBus;

import in.alnoro.alnoro.R;
import in.alnoro.alnoro.data.Constants;
import in.alnoro.alnoro.data.DatabaseHelper;
import in.alnoro.alnoro.data.Series;
import in.alnoro.alnoro.data.UserProfile;
import in.alnoro.alnoro.events.DownloadEvent;
import in.alnoro.alnoro.events.PlayEvent;
import in.alnoro.alnoro.events.SearchEvent;
import in.alnoro.alnoro.events.ShareEvent;
import in.alnoro.alnoro.events.ShowEvent;
import in.alnoro.alnoro.ui.widgets.ProgressCircle;
import in.alnoro.alnoro.utils.Utils;

import java.util.List;

public class EpisodeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static String TAG = "FeedAdapter";
    /**
     * Only written and read through setCurrentTrack and getCurrentTrack; binding never consults
     * it.
     */
    private int currentTrack;
    Resources res;
    private List<Series> series;
    private Context mContext;
    private Typeface tibetan;
    /**
     * When true, position 0 is drawn as the greeting header instead of an episode.
     */
    private boolean displayHeader;
    /**
     * Switches the featured badge off and makes the subscribed icon a remove icon instead of a
     * tick.
     */
    private boolean isPlaylist = false;
    private UserProfile profile;


    public EpisodeAdapter(Context c, List<Series> data, boolean dispHeader, UserProfile user) {
        mContext = c;
        series = data;
        res = mContext.getResources();
        // Loaded once per adapter from the app assets and shared by every row whose episode
        // language is Tibetan.
        tibetan = Typeface.createFromAsset(mContext.getAssets(), "fonts/DDC_Uchen.ttf");
        displayHeader = dispHeader;
        profile = user;
    }

    public void setPlaylist(boolean showingPlaylist) {
        isPlaylist = showingPlaylist;
    }

    @Override
    public int getItemCount() {
        // The count is the list size even with the header on, so the header occupies the first
        // element's slot and that element is never bound as a row.
        return series.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 is the header and type 1 an episode; onCreateViewHolder relies on exactly these
        // two values.
        return (position == 0 && displayHeader) ? 0 : 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        DatabaseHelper dbHelper = DatabaseHelper.getInstance(parent.getContext());
        RecyclerView.ViewHolder vh;
        View v;
        switch (viewType) {
            case 0:
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.feed_welcome_item, parent, false);
                vh = new HeaderViewHolder(v);
                break;
            case 1:
                // create a new view
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.feed_item, parent, false);
                vh = new ViewHolder(v, dbHelper);
                break;
            // Unreachable with the types getItemViewType returns.
            default:
                vh = null;
                break;
        }

        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Uses the same test as getItemViewType, so the cast to HeaderViewHolder matches the
        // holder created for this position.
        if (position == 0 && displayHeader) {
            HeaderViewHolder headerVH = (HeaderViewHolder) holder;
            // Falls back to a generic greeting when there is no profile or it has no name.
            if (profile != null && profile.getName() != null)
                headerVH.titleView.setText("Hello " + profile.getName());
            else
                headerVH.titleView.setText("Hello There");
        } else {
            final ViewHolder vh = (ViewHolder) holder;
            Series episode = series.get(position);

            // The featured badge appears only outside the playlist view.
            vh.imgFeatured.setVisibility((episode.getEpisodeType() == Series.EPISODE_FEATURED && !isPlaylist) ? View.VISIBLE : View.GONE);

            // show channel name only if the episode has one
            if (episode.getCastName() != null && !episode.getCastName().equals("")) {
                vh.txtChannel.setText(episode.getCastName());
                // The parent id stored in the tag is what the channel click later uses to look up
                // the show.
                vh.txtChannel.setTag(episode.getParentId());
                vh.txtChannel.setVisibility(View.VISIBLE);
            } else {
                vh.txtChannel.setVisibility(View.GONE);
            }
            vh.titleView.setText(series.get(position).getName());

            // The else branch restores the default typeface so a recycled row that showed Tibetan
            // text does not keep that font.
            if (episode.getLanguage() != null && episode.getLanguage().equals("Tibetan")) {
                vh.titleView.setTypeface(tibetan);
                vh.descView.setTypeface(tibetan);
            } else {
                vh.titleView.setTypeface(Typeface.DEFAULT);
                vh.descView.setTypeface(Typeface.DEFAULT);

            }
            vh.descView.setText(series.get(position).getDesc());
            // Duration is in seconds; for 3725 s this gives hours 1, minutes 2, seconds 5.
            long hours = episode.getDuration() / 3600;
            long minutes = ((episode.getDuration() % 3600) / 60);
            long seconds = (episode.getDuration() % 60);


            float progress = 0;
            if (episode.getDuration() > 0 && episode.getPlayProgress() > 0) {
                long duration = (episode.getDuration() < episode.getPlayProgress()) ? episode.getDuration() * 1000 : episode.getDuration();
                // Play progress is divided by duration times 1000, so progress is read as
                // milliseconds: 150000 ms of a 600 s episode gives 150000 / 600000 = 0.25. It
                // stays 0 when either value is zero or less, which also avoids dividing by zero.
                progress = (float) (episode.getPlayProgress() / (episode.getDuration() * 1000.0));
            }

            long listenDurationRemaining = (episode.getDuration() * 1000) - episode.getPlayProgress();
            Log.d(TAG, "Remaining listen duration " + episode.getName() + " , " + listenDurationRemaining + ", total duration " + hours + ":" + minutes + "," + episode.getDuration());

            // A listened episode gets a separator-coloured tint over its cover and the watched
            // label, unless it is playing right now.
            if (episode.getListened() > 0 && !episode.isPlaying()) {
                vh.coverImage.setColorFilter(ContextCompat.getColor(mContext, R.color.elv_separator_color), PorterDuff.Mode.SRC_ATOP);
                vh.txtWatched.setVisibility(View.VISIBLE);
            } else {
                vh.coverImage.clearColorFilter();
                // INVISIBLE rather than GONE keeps the label's space in the layout.
                vh.txtWatched.setVisibility(View.INVISIBLE);
            }

            // 3725 s shows as "01:02 hrs"; 150 s has no full hour and shows as "02 mins".
            if (hours > 0) {
                String durationText = String.format("%02d:%02d hrs", hours, minutes);
                vh.durationView.setText(durationText);
            } else {
                String durationText = String.format("%02d mins", minutes);
                vh.durationView.setText(durationText);
            }


            // While playing, the progress circle and play button are hidden; otherwise the circle
            // is shown with the computed fraction and animated.
            if (episode.isPlaying()) {
                vh.progressCircle.setVisibility(View.INVISIBLE);
                vh.btnPlayPause.setVisibility(View.GONE);
            } else {
                vh.progressCircle.setVisibility(View.VISIBLE);
                vh.progressCircle.setProgress(progress);
                vh.progressCircle.startAnimation();
                vh.btnPlayPause.setVisibility(View.VISIBLE);
                vh.btnPlayPause.setImageResource(R.drawable.ic_play_arrow_white_48dp);
            }

            // A downloading episode gets the pulsing tint; any other state must stop a pulse left
            // on this button by an earlier bind.
            if (episode.isDownloading())
                animateImageView(vh.listenLater);
            else {
                // stop the download animation left over from a recycled view
                if (vh.listenLater.getTag(R.id.action_add_member) != null) {
                    ValueAnimator animator = (ValueAnimator) vh.listenLater.getTag(R.id.action_add_member);
                    animator.end();
                    animator.cancel();
                    vh.listenLater.clearAnimation();
                    vh.listenLater.setColorFilter(null);
                }

                // Subscribed shows a tick in the feed and a remove icon in the playlist; anything
                // else shows the download icon.
                if (episode.getSubscribed() == Series.SUBSCRIBED) {
                    if (!isPlaylist)
                        vh.listenLater.setImageResource(R.drawable.ic_tick_outline);
                    else
                        vh.listenLater.setImageResource(R.drawable.ic_remove_outline_2);
                } else
                    vh.listenLater.setImageResource(R.drawable.ic_action_download);
            }


            // Hands the holder the episode its click handler will act on, so this must happen on
            // every bind.
            vh.setItem(episode);
            vh.setDownload(isPlaylist);

            // Category text is title-cased for display and is also the query sent when the
            // category is tapped.
            if (episode.getCatId() != null) {
                vh.categoryView.setText(Utils.toTitleCase(episode.getCatId()));
            } else {
                vh.categoryView.setText("");
            }
            vh.txtLang.setText(episode.getLocale());

            // The language label is shown only for locales other than the app default.
            if (!episode.getLocale().equals(Constants.LANGUAGE_DEFAULT)) {
                vh.txtLang.setVisibility(View.VISIBLE);
            } else {
                vh.txtLang.setVisibility(View.GONE);
            }
            // Without a cover, clearing Glide cancels a load still pending from the row's earlier
            // episode so it cannot overwrite the placeholder.
            if (episode.getCoverImage() != null) {
                Glide.with(mContext).load(episode.getCoverImage())
                        .placeholder(R.drawable.ic_image_placeholder)
                        .centerCrop()
                        .into(vh.coverImage);
            } else {
                Glide.clear(vh.coverImage);
                vh.coverImage.setImageResource(R.drawable.ic_image_placeholder);
            }

        }
    }


    /**
     * Pulses an orange tint over the button from clear to full and back every 500 ms without end;
     * the animator is kept in the view's tag so a later bind can stop it, and one already there is
     * ended first.
     */
    public void animateImageView(final ImageButton v) {
        // Ending the old pulse first stops two animators from tinting the same button.
        if (v.getTag(R.id.action_add_member) != null) {
            ((ValueAnimator) v.getTag(R.id.action_add_member)).end();
        }
        final int orange = ContextCompat.getColor(mContext, R.color.appbg);
        // Animates a plain float from 0 to 1 that scales the tint's alpha.
        ValueAnimator colorAnim = ObjectAnimator.ofFloat(0f, 1f);
        colorAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            // animation updates with the alpha of the animated value
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float mul = (Float) animation.getAnimatedValue();
                int alphaOrange = adjustAlpha(orange, mul);
                v.setColorFilter(alphaOrange, PorterDuff.Mode.SRC_ATOP);
                // At the bottom of each cycle the filter is removed, so the icon shows untinted.
                if (mul == 0.0) {
                    v.setColorFilter(null);
                }
            }
        });
        colorAnim.setDuration(500);
        colorAnim.setRepeatMode(ValueAnimator.REVERSE);
        colorAnim.setRepeatCount(ValueAnimator.INFINITE);
        colorAnim.start();
        // Stored under this id so onBindViewHolder can find and stop the pulse when the row is
        // rebound.
        v.setTag(R.id.action_add_member, colorAnim);
    }

    /**
     * Scales only the alpha channel and keeps red, green and blue: alpha 255 with factor 0.5
     * becomes round(127.5) = 128.
     */
    public int adjustAlpha(int color, float factor) {
        int alpha = Math.round(Color.alpha(color) * factor);
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        return Color.argb(alpha, red, green, blue);
    }

    public void setCurrentTrack(int pos) {
        this.currentTrack = pos;
    }

    public int getCurrentTrack() {
        return currentTrack;
    }

    public static class HeaderViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {
        public TextView titleView, descView;

        public HeaderViewHolder(View v) {
            super(v);
            titleView = v.findViewById(R.id.txtWelcomeTitle);
            descView = v.findViewById(R.id.txtDesc);
        }

        @Override
        public void onClick(View v) {

        }
    }

    /**
     * Holds one episode row's views and handles its taps using the Series set at bind time.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {
        public TextView titleView, descView, categoryView, durationView;
        public ProgressCircle progressCircle;
        public ImageView coverImage;
        public ImageButton listenLater, btnPlayPause, btnShare;
        private TextView txtLang, txtChannel;
        public ImageView imgFeatured;
        private Series mItem;
        public boolean download;
        public DatabaseHelper dbHelper;
        private TextView txtWatched;

        public ViewHolder(View v, DatabaseHelper dbhelper) {
            super(v);
            dbHelper = dbhelper;
            titleView = v.findViewById(R.id.txtTitle);
            descView = v.findViewById(R.id.txtDesc);
            coverImage = v.findViewById(R.id.imgCover);
            categoryView = v.findViewById(R.id.txtCat);
            durationView = v.findViewById(R.id.txtDuration);
            listenLater = v.findViewById(R.id.btnListenLater);
            btnPlayPause = v.findViewById(R.id.btnPlay);
            btnShare = v.findViewById(R.id.btnShare);
            txtLang = v.findViewById(R.id.txtLang);
            txtChannel = v.findViewById(R.id.txtChannel);
            progressCircle = v.findViewById(R.id.progress_circle);
            imgFeatured = v.findViewById(R.id.imgFeatured);
            txtWatched = v.findViewById(R.id.txtWatched);


            // The holder is the shared listener for these five views; onClick tells them apart by
            // view id.
            categoryView.setOnClickListener(this);
            txtChannel.setOnClickListener(this);
            btnShare.setOnClickListener(this);
            btnPlayPause.setOnClickListener(this);
            listenLater.setOnClickListener(this);
        }

        public void setDownload(boolean dld) {
            this.download = dld;
        }

        public void setItem(Series item) {
            mItem = item;
        }

        @Override
        public void onClick(View v) {
            // Listen-later acts as a three-way toggle: a subscribed episode still downloading gets
            // a stop request, a subscribed finished one is unsubscribed, and an unsubscribed one
            // is subscribed and a download requested.
            if (v.getId() == R.id.btnListenLater) {
                if (mItem.getSubscribed() == Series.SUBSCRIBED) {
                    if (mItem.isDownloading()) {
                        DownloadEvent dev = new DownloadEvent(mItem);
                        dev.setStop(true);
                        EventBus.getDefault().post(dev);
                    } else {
                        mItem.setSubscribed(0);
                        // The change is saved before the Series itself is posted, so listeners see
                        // the stored state.
                        dbHelper.updateSubscription(mItem);
                        EventBus.getDefault().post(mItem);
                    }
                } else {
                    mItem.setSubscribed(Series.SUBSCRIBED);
                    // Subscription is saved before the download event is posted.
                    dbHelper.updateSubscription(mItem);
                    DownloadEvent downloadEvt = new DownloadEvent(mItem);
                    EventBus.getDefault().post(downloadEvt);
                }
            } else if (v.getId() == R.id.btnPlay) {
                // The playing flag is flipped on the shared Series before posting, so the event
                // carries the new state.
                mItem.setPlaying(!mItem.isPlaying());
                EventBus.getDefault().post(new PlayEvent(mItem));
            } else if (v.getId() == R.id.txtCat) {
                // Searches with the title-cased text shown on screen, not the raw category id.
                EventBus.getDefault().post(new SearchEvent(categoryView.getText().toString()));
            } else if (v.getId() == R.id.btnShare) {
                EventBus.getDefault().post(new ShareEvent(mItem));
            } else if (v.getId() == R.id.txtChannel) {
                // Reads the parent id stored in the tag during bind and resolves it to the show
                // record.
                String castId = (String) v.getTag();
                Series cast = dbHelper.getCast(castId);
                EventBus.getDefault().post(new ShowEvent(cast));
            }
        }
    }
}
