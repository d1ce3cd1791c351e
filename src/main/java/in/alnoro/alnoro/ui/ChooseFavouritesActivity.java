/*
 * Shows a three-column grid of topics that the user taps to select or unselect, and returns the
 * chosen names to the calling activity. The list is filled first from a bundled JSON asset and
 * then extended by topics fetched from the server. Both paths mark an entry as selected when its
 * name appears in the "interests" string list of the starting intent. The topics list is shared
 * with the adapter, and selectedTopics is kept in step with each item's selected flag by the
 * loaders and the tap handler. Pressing Next sends the selected names back under "categories" with
 * RESULT_OK and finishes.
 */
package in.alnoro.alnoro.ui;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.Keyframe;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import in.alnoro.alnoro.R;
import in.alnoro.alnoro.AlnoroApplication;
import in.alnoro.alnoro.data.CastCategory;
import in.alnoro.alnoro.data.TopicResults;
import in.alnoro.alnoro.network.NetworkUtils;
import in.alnoro.alnoro.network.services.TopicService;
import in.alnoro.alnoro.ui.adapters.TopicsAdapter;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.GsonConverterFactory;
import retrofit2.Response;
import retrofit2.Retrofit;

public class ChooseFavouritesActivity extends BaseActivity{
    private static String TAG = ChooseFavouritesActivity.class.getSimpleName();
    private RecyclerView favouriteItems;
    private Button btnNext;
    private TopicsAdapter adapter;
    Animator animSet;
    /**
     * Holds the same CastCategory objects as topics whose flag is set. Both loaders add to it,
     * taps toggle it, and it is read only when Next is pressed.
     */
    private List<CastCategory> selectedTopics;
    /**
     * Passed by reference to TopicsAdapter, so it is changed in place (clear, addAll, add) and
     * followed by a notify call rather than being reassigned.
     */
    private ArrayList<CastCategory> topics;
    private StaggeredGridLayoutManager mLayoutManager;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_favourites);
        btnNext = (Button) findViewById(R.id.btnNext);
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Collects names, not display names, in selection order; for example, tapping
                // music then sports gives ["music", "sports"]. An empty selection still returns
                // RESULT_OK with an empty list.
                ArrayList<String> topicsSel = new ArrayList<>();
                for(CastCategory cat: selectedTopics) {
                    topicsSel.add(cat.getName());
                }
                Intent intent = new Intent();
                intent.putStringArrayListExtra("categories", topicsSel);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
        // Both lists must exist before fetchTopicsFromLocal runs below, since it adds preselected
        // topics to selectedTopics.
        selectedTopics = new ArrayList<>();
        topics = new ArrayList<>();

        favouriteItems = (RecyclerView) findViewById(R.id.itemFavs);
        // Lays items out in three columns from top to bottom, each item keeping its own height.
        mLayoutManager = new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL);
        favouriteItems.setLayoutManager(mLayoutManager);
        adapter = new TopicsAdapter(this, topics);
        favouriteItems.setAdapter(adapter);
        animSet = AnimatorInflater.loadAnimator(getApplicationContext(), R.animator.bounce);
        favouriteItems.addOnItemTouchListener(
                new RecyclerItemClickListener(this, new RecyclerItemClickListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        // Plays the shake on the tapped cell; a shakeFactor of 0.2 limits the
                        // rotation to plus or minus 0.6 degrees.
                        wholeShake(view, 0.2f).start();
                        CastCategory topic = topics.get(position);
                        // Flips the flag and mirrors it in selectedTopics. The remove call relies
                        // on CastCategory's equals, and notifyItemChanged redraws only the tapped
                        // cell.
                        topic.setSelected(!topic.isSelected());
                        if(topic.isSelected()) {
                            selectedTopics.add(topic);
                        } else {
                            selectedTopics.remove(topic);
                        }
                        adapter.notifyItemChanged(position);
                    }
                })
        );
        // Local topics are shown at once; loadTopics then appends server topics asynchronously
        // into the same list.
        topics.clear();
        topics.addAll(fetchTopicsFromLocal("topics.json"));
        adapter.notifyDataSetChanged();
        loadTopics();
        // Nudges the grid 40 pixels down and then brings position 5 into view; the same pair runs
        // again once server topics arrive.
        favouriteItems.scrollBy(0, 40);
        mLayoutManager.scrollToPosition(5);
    }

    /**
     * Fetches topic names from the API with 60-second connect and read timeouts, sending the
     * stored token, or a default string when none is saved.
     */
    private void loadTopics() {
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .readTimeout(60, TimeUnit.SECONDS)
                .connectTimeout(60, TimeUnit.SECONDS)
                .build();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(NetworkUtils.NEW_API_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .client(okHttpClient)
                .build();
        TopicService service = retrofit.create(TopicService.class);
        SharedPreferences settings  = getSharedPreferences(AlnoroApplication.PREFS, MODE_PRIVATE);
        String token = settings.getString(NetworkUtils.TOKEN, "YOUR_DEFAULT_API_TOKEN");
        Call<TopicResults> feedCall = service.getTopics(token);
        feedCall.enqueue(new retrofit2.Callback<TopicResults>() {
            @Override
            public void onResponse(Call<TopicResults> call, Response<TopicResults> response) {
                // Responses with a non-success status are dropped without logging; only transport
                // failures reach onFailure.
                if(response.isSuccess()) {
                    List<String> topic_items = response.body().getTopics();
                    transformTopics(topic_items);
                    // The scroll is posted to the UI thread after transformTopics has notified the
                    // adapter, so it applies to the extended list.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            favouriteItems.scrollBy(0, 40);
                            mLayoutManager.scrollToPosition(5);
                        }
                    });

                }
            }

            @Override
            public void onFailure(Call<TopicResults> call, Throwable t) {
                Log.d(TAG, "Error from server "+t.getMessage());
            }
        });

    }

    /**
     * Reads the whole asset into a byte array sized by available(), decodes it as UTF-8 and parses
     * it as a JSON array of CastCategory objects. Returns null if opening or reading the asset
     * throws IOException.
     */
    public List<CastCategory> fetchTopicsFromLocal(String fileName) {
        String json = null;
        try {
            InputStream is = getAssets().open(fileName);

            int size = is.available();

            byte[] buffer = new byte[size];

            is.read(buffer);

            is.close();

            json = new String(buffer, "UTF-8");

        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }

        Gson gson = new Gson();
        JsonParser parser = new JsonParser();
        JsonArray o = parser.parse(json).getAsJsonArray();
        List<CastCategory> topics = gson.fromJson(o, new TypeToken<List<CastCategory>>() {}.getType());

        // Names in the intent's "interests" extra become preselected; without that key every topic
        // starts unselected. Matching topics are also appended to selectedTopics, so calling this
        // twice would add them twice.
        Bundle extras = getIntent().getExtras();
        List<String> topicsSelected = new ArrayList<>();
        if(extras.containsKey("interests")) {
            topicsSelected = extras.getStringArrayList("interests");
        }
        for(CastCategory topic:topics) {
            topic.setSelected(topicsSelected.contains(topic.getName()));
            if(topic.isSelected()) {
                selectedTopics.add(topic);
            }
        }
        return topics;
    }

    /**
     * Turns each server topic name into a CastCategory and appends it unless topics already
     * contains an equal entry, which depends on CastCategory's equals. A new entry is marked
     * selected only when its name is in "interests" and it is not already present. A topic already
     * loaded from the asset therefore keeps its existing selection and is not added to
     * selectedTopics again.
     */
    private void transformTopics(List<String> topic_items) {
        Bundle extras = getIntent().getExtras();
        List<String> topicsSelected = new ArrayList<>();
        if(extras.containsKey("interests")) {
            topicsSelected = extras.getStringArrayList("interests");
        }
        for(String topic: topic_items) {
            CastCategory category = new CastCategory();
            // Upper-cases only the first character, so "music" becomes "Music"; an empty name
            // throws StringIndexOutOfBoundsException at charAt(0).
            category.setDisplayName(Character.toUpperCase(topic.charAt(0)) + topic.substring(1)); //Capitalize the first letter
            category.setName(topic);
            if(topicsSelected.contains(topic) && !topics.contains(category)) {
                category.setSelected(true);
                selectedTopics.add(category);
            }
            if(!topics.contains(category)) {
                topics.add(category);
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Builds, but does not start, a one-second animation on the view. Scale dips to 0.9 over the
     * first 20% and holds at 1.1 from 30% to 90% before returning to 1. Rotation swings between -3
     * and +3 times shakeFactor degrees and ends at 0, so the view finishes in its original state.
     */
    public static ObjectAnimator wholeShake(View view, float shakeFactor) {
        PropertyValuesHolder pvhScaleX = PropertyValuesHolder.ofKeyframe(View.SCALE_X,
                Keyframe.ofFloat(0f, 1f),
                Keyframe.ofFloat(.1f, .9f),
                Keyframe.ofFloat(.2f, .9f),
                Keyframe.ofFloat(.3f, 1.1f),
                Keyframe.ofFloat(.4f, 1.1f),
                Keyframe.ofFloat(.5f, 1.1f),
                Keyframe.ofFloat(.6f, 1.1f),
                Keyframe.ofFloat(.7f, 1.1f),
                Keyframe.ofFloat(.8f, 1.1f),
                Keyframe.ofFloat(.9f, 1.1f),
                Keyframe.ofFloat(1f, 1f)
        );

        PropertyValuesHolder pvhScaleY = PropertyValuesHolder.ofKeyframe(View.SCALE_Y,
                Keyframe.ofFloat(0f, 1f),
                Keyframe.ofFloat(.1f, .9f),
                Keyframe.ofFloat(.2f, .9f),
                Keyframe.ofFloat(.3f, 1.1f),
                Keyframe.ofFloat(.4f, 1.1f),
                Keyframe.ofFloat(.5f, 1.1f),
                Keyframe.ofFloat(.6f, 1.1f),
                Keyframe.ofFloat(.7f, 1.1f),
                Keyframe.ofFloat(.8f, 1.1f),
                Keyframe.ofFloat(.9f, 1.1f),
                Keyframe.ofFloat(1f, 1f)
        );
        PropertyValuesHolder pvhRotate = PropertyValuesHolder.ofKeyframe(View.ROTATION,
                Keyframe.ofFloat(0f, 0f),
                Keyframe.ofFloat(.1f, -3f*shakeFactor),
                Keyframe.ofFloat(.2f, -3f*shakeFactor),
                Keyframe.ofFloat(.3f, 3f*shakeFactor),
                Keyframe.ofFloat(.4f, -3f*shakeFactor),
                Keyframe.ofFloat(.5f, 3f*shakeFactor),
                Keyframe.ofFloat(.6f, -3f*shakeFactor),
                Keyframe.ofFloat(.7f, 3f*shakeFactor),
                Keyframe.ofFloat(.8f, -3f*shakeFactor),
                Keyframe.ofFloat(.9f, 3f*shakeFactor),
                Keyframe.ofFloat(1f, 0f)
        );
        return ObjectAnimator.ofPropertyValuesHolder(view, pvhScaleX, pvhScaleY, pvhRotate).setDuration(1000);
    }

}
