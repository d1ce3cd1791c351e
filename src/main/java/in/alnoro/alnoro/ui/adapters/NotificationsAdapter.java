/*
 * Shows a list of Message notifications, each row tinted by its heard state and labelled with the
 * sender, text, a relative send time and an image. onBindViewHolder chooses the action label and
 * image source by message type: new episodes use the episode cover from getWhat(), other types use
 * the sender's profile picture. Tapping a row opens CastDetailsActivity, resolving a new episode
 * to its parent show through DatabaseHelper first. The four date formatters are built once per
 * adapter with US locale and reused on every bind.
 */
package in.alnoro.alnoro.ui.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Parcelable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import in.alnoro.alnoro.R;
import in.alnoro.alnoro.data.DatabaseHelper;
import in.alnoro.alnoro.data.Message;
import in.alnoro.alnoro.data.Series;
import in.alnoro.alnoro.ui.CastDetailsActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class NotificationsAdapter extends RecyclerView.Adapter<NotificationsAdapter.ViewHolder> {

    private static String TAG = "NotificationsAdapter";
    Resources res;
    /**
     * The literal words inside quotes are printed as they stand; only the date and time letters
     * are filled in.
     */
    String format = "dd MMM 'at' hh:mm a";
    String todayFormat = "'Today at' hh:mm a";
    String yesterdayTimeFormat = "'Yesterday at' hh:mm a";
    String dayWeekTimeFormat = "EEE 'at' hh:mm a";
    SimpleDateFormat longAgoformatter = new SimpleDateFormat(format, Locale.US);
    SimpleDateFormat thisWeekformatter = new SimpleDateFormat(dayWeekTimeFormat, Locale.US);
    SimpleDateFormat yesterdayformatter = new SimpleDateFormat(yesterdayTimeFormat, Locale.US);
    SimpleDateFormat todayformatter = new SimpleDateFormat(todayFormat, Locale.US);
    private List<Message> notifications;
    private Context mContext;

    public NotificationsAdapter(Context c, List<Message> data) {
        mContext = c;
        notifications = data;
        res = mContext.getResources();
    }

    @Override
    public int getItemCount() {
        return notifications.size();
    }


    // Create new views (invoked by the layout manager)
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_notification, parent, false);
        // Each holder keeps the helper so its click handler can look up a show by id.
        DatabaseHelper dbHelper = DatabaseHelper.getInstance(parent.getContext());
        ViewHolder vh = new ViewHolder(v, dbHelper);
        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Message notification = notifications.get(position);
        // Unheard messages get the notifications background; heard ones are reset to white because
        // holders are reused.
        if (!notification.isHeard()) {
            holder.layout.setBackgroundColor(ContextCompat.getColor(mContext, R.color.notifications_bg));
        } else
            holder.layout.setBackgroundColor(ContextCompat.getColor(mContext, R.color.White));
        holder.setItem(notification);
        if (notification.getFrom() != null)
            holder.txtWho.setText(notification.getFrom().getName());
        else
            holder.txtWho.setText("");
        Log.d(TAG, notification.getType() + " Type of not ");

        // New episodes offer "Listen"; every other type offers "Follow".
        if (notification.getType() == Message.Type.EPISODE_NEW) {
            holder.btnAction.setText("Listen");
        } else {
            holder.btnAction.setText("Follow");
        }
        holder.txtWhat.setText(notification.getContext());
        Date dt = new Date(); // Current date
        Date whenDt = new Date(notification.getWhen());
        // Buckets use elapsed time, not calendar days: 30 hours ago is 108000 s and reads
        // "Yesterday at", even if it was two calendar days back. A time in the future gives a
        // negative difference and reads "Today at".
        long diffInSeconds = TimeUnit.MILLISECONDS.toSeconds((dt.getTime() - whenDt.getTime()));
        if (diffInSeconds < 86400) {
            holder.txtSent.setText(todayformatter.format(whenDt));
        } else if (diffInSeconds >= 86400 && diffInSeconds < 172800) {
            holder.txtSent.setText(yesterdayformatter.format(whenDt));
        } else if (TimeUnit.MILLISECONDS.toDays((dt.getTime() - whenDt.getTime())) < 7) {
            holder.txtSent.setText(thisWeekformatter.format(whenDt));
        } else {
            holder.txtSent.setText(longAgoformatter.format(whenDt));
        }
        if (notification.getType() == Message.Type.EPISODE_NEW) {
            // For a new episode, getWhat() must hold a Series.
            Series ep = (Series) notification.getWhat();
            Glide.with(mContext).load(ep.getCoverImage())
                    .placeholder(R.drawable.ic_app_logo_red)
                    .centerCrop()
                    .into(holder.image);
        } else {
            // Without a sender picture the image is cleared and Glide's pending load cancelled, so
            // a recycled row does not show the previous sender's picture.
            if (notification.getFrom() != null && notification.getFrom().getProfileImage() != null) {
                Glide.with(mContext).load(notification.getFrom().getProfileImage())
                        .placeholder(R.drawable.ic_app_logo_red)
                        .centerCrop()
                        .into(holder.image);
            } else {
                Glide.clear(holder.image);
                holder.image.setImageDrawable(null);
            }
        }

    }

    /**
     * Holds one notification row and opens the matching show page when the row is tapped.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {
        public TextView txtWhat, txtWho, txtSent;
        public RelativeLayout layout;
        ImageView image;
        Button btnAction;
        public DatabaseHelper dbHelper;
        private Message mNotification;

        public ViewHolder(View v, DatabaseHelper dbhelper) {
            super(v);
            dbHelper = dbhelper;
            layout = v.findViewById(R.id.layout);
            txtWho = v.findViewById(R.id.txtWho);
            txtWhat = v.findViewById(R.id.txtWhat);
            txtSent = v.findViewById(R.id.txtSent);
            image = v.findViewById(R.id.imgProfile);
            btnAction = v.findViewById(R.id.btnAction);
            // Only the whole row is clickable; the action button has no listener of its own.
            layout.setOnClickListener(this);
        }

        public void setItem(Message item) {
            mNotification = item;
        }

        @Override
        public void onClick(View v) {
            // Go to show page
            Log.d(TAG, "Navigating to " + mNotification.getType());

            // A new episode opens the episode's show and asks it to play that episode; a new
            // channel and every other type open the show held in getWhat(), which must be
            // Parcelable.
            switch (mNotification.getType()) {
                case Message.Type.EPISODE_NEW:
                    Intent intent = new Intent(v.getContext(), CastDetailsActivity.class);
                    Series ep = (Series) mNotification.getWhat();
                    // The show is looked up by the episode's parent id and passed with the
                    // episode, an auto-play flag and the notification source as extras.
                    Series cast = dbHelper.getCast(ep.getParentId());
                    intent.putExtra("cast", cast);
                    intent.putExtra("current_playing", ep);
                    intent.putExtra("auto_play", true);
                    intent.putExtra("from", "notification");
                    v.getContext().startActivity(intent);
                    break;
                case Message.Type.CAST_NEW:
                    intent = new Intent(v.getContext(), CastDetailsActivity.class);
                    intent.putExtra("cast", (Parcelable) mNotification.getWhat());
                    v.getContext().startActivity(intent);
                    break;
                default:
                    intent = new Intent(v.getContext(), CastDetailsActivity.class);
                    intent.putExtra("cast", (Parcelable) mNotification.getWhat());
                    v.getContext().startActivity(intent);
            }

        }
    }
}
