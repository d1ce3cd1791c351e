/*
 * Shows CastCategory topics as cards with a name and an optional image. Each bind colours the name
 * white when the category is selected and topic_unselected otherwise. It also sets the card's
 * selected state so state-based styling follows the category. A cover is loaded through Glide only
 * when the image string is not blank.
 */
package in.alnoro.alnoro.ui.adapters;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import in.alnoro.alnoro.R;
import in.alnoro.alnoro.data.CastCategory;

import java.util.List;

public class TopicsAdapter extends RecyclerView.Adapter<TopicsAdapter.ViewHolder> {

    private static String TAG = "TopicsAdapter";

    private List<CastCategory> topics;
    private Context mContext;

    public TopicsAdapter(Context c, List<CastCategory> data) {
        mContext = c;
        topics = data;
    }

    @Override
    public int getItemCount() {
        return topics.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.topic_item, parent, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        CastCategory category = topics.get(position);
        // Rows show the display name, not the category id.
        holder.name.setText(category.getDisplayName());

        if (category.isSelected()) {
            holder.name.setTextColor(ContextCompat.getColor(mContext, R.color.White));
        } else {
            holder.name.setTextColor(ContextCompat.getColor(mContext, R.color.topic_unselected));
        }

        // Setting selected on the card lets any state-dependent drawables on it match the
        // category's flag.
        holder.layout.setSelected(category.isSelected());

        // The trim makes a whitespace-only image string count as empty, and in that case Glide is
        // not called at all.
        if (category.getImage() != null && !category.getImage().trim().equals("")) {

            Glide.with(mContext)
                    .load(category.getImage())
                    .placeholder(R.drawable.ic_image_placeholder)
                    .centerCrop()
                    .into(holder.profile);
        }
    }

    /**
     * Holder for topic cards. It finds the name, cover, follow image and card layout views once
     * when the row is created.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public TextView name;
        public ImageView profile;
        public ImageView selected;
        public View layout;

        public ViewHolder(View v) {
            super(v);
            name = (TextView) v.findViewById(R.id.txtName);
            profile = (ImageView) v.findViewById(R.id.imgCover);
            selected = (ImageView) v.findViewById(R.id.imgFollow);
            layout = v.findViewById(R.id.cardLayout);
        }

        @Override
        public void onClick(View v) {

        }
    }
}
