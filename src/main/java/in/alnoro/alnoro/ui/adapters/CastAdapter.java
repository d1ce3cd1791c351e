package in.alnoro.alnoro.ui.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import de.greenrobot.event.EventBus;

import in.alnoro.alnoro.R;
import in.alnoro.alnoro.data.Series;
import in.alnoro.alnoro.events.ShowEvent;

import java.util.List;

/**
 * Adapter for series cards. A tap posts a ShowEvent on the default EventBus instead of navigating
 * here, so some subscriber must be registered to react.
 */
public class CastAdapter extends RecyclerView.Adapter<CastAdapter.ViewHolder> {

    private Context mContext;
    private List<Series> series;
    Resources res;
    private static String TAG = "CastAdapter";
    public CastAdapter(Context c, List<Series> data) {
        mContext = c;
        series = data;
        res = mContext.getResources();
    }

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView mTextView;
        public ImageView imageView;
        public TextView mCategoryView;
        private Series mItem;

        public ViewHolder(View v) {
            super(v);
            mTextView = (TextView) v.findViewById(R.id.txtTitle);
            imageView = (ImageView) v.findViewById(R.id.profileImg);
            mCategoryView = (TextView) v.findViewById(R.id.txtCat);
            v.setOnClickListener(this);
        }

        /**
         * Must be called on every bind, because holders are recycled and onClick posts whichever
         * Series was set last.
         */
        public void setItem(Series item) {
            this.mItem = item;
        }

        @Override
        public void onClick(View v) {
            Log.d(TAG, "Fired Show event ");
            EventBus.getDefault().post(new ShowEvent(mItem));
        }
}

    // Create new views (invoked by the layout manager)
    @Override
    public CastAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                   int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.cast_item, parent, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        Series item = series.get(position);
        holder.setItem(item);
        holder.mTextView.setText(item.getName());
        if(series.get(position).getCatId() != null) {
            holder.mCategoryView.setText(item.getCatId());
        } else {
            holder.mCategoryView.setText("");
        }
        if(item.getCoverImage() != null) {
            // centerCrop fills the image view by cropping the cover, and the placeholder shows
            // while the image loads.
            Glide.with(mContext).load(item.getCoverImage())
                    .placeholder(R.drawable.ic_image_placeholder)
                    .centerCrop()
                    .into(holder.imageView);
        } else {
            Glide.clear(holder.imageView);
            holder.imageView.setImageDrawable(null);
        }

    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return series.size();
    }
}
