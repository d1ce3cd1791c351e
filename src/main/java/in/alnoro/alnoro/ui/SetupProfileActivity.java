/*
 * Collects a user's name, description, profile and cover pictures and interests, then stores the
 * profile on the device and sends it to the server before opening the feed. onCreate loads any
 * saved profile from shared preferences and starts two asynchronous requests for image upload
 * endpoints. Picking a picture stores its local path on the profile and starts an upload that
 * later swaps the path for the returned remote URL. Any edit or pick goes through onEvent, which
 * leaves skip mode so Next becomes Save. Saving waits for pending uploads, writes preferences and
 * then updates the server, whose response opens FeedActivity.
 */
package in.alnoro.alnoro.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import in.alnoro.alnoro.R;
import in.alnoro.alnoro.AlnoroApplication;
import in.alnoro.alnoro.analytics.AnalyticsLogger;
import in.alnoro.alnoro.data.CastCategory;
import in.alnoro.alnoro.data.Constants;
import in.alnoro.alnoro.data.ImageUploadEndpoint;
import in.alnoro.alnoro.data.ImageUploadResults;
import in.alnoro.alnoro.data.UserProfile;
import in.alnoro.alnoro.events.UpdateEvent;
import in.alnoro.alnoro.network.NetworkUtils;
import in.alnoro.alnoro.network.services.ImageService;
import in.alnoro.alnoro.network.services.UserService;
import in.alnoro.alnoro.ui.adapters.TopicsAdapter;
import in.alnoro.alnoro.utils.FileUtils;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.GsonConverterFactory;
import retrofit2.Response;
import retrofit2.Retrofit;

public class SetupProfileActivity extends BaseActivity implements TextWatcher {
    private static String TAG = "SetupProfile";
    private EditText txtName, txtDesc;
    /**
     * Filled asynchronously by fetchProfileUploadEndpoint; stays null until a successful response
     * arrives, and uploadProfileImage reads it as the upload target.
     */
    private String profileUploadURL;
    /**
     * Filled asynchronously by fetchCoverUploadEndpoint; stays null until a successful response
     * arrives, and uploadCoverImage reads it as the upload target.
     */
    private String coverUploadURL;
    private RecyclerView lstTopics;
    /**
     * Backing list shared with the adapter, so an item's position in the RecyclerView matches its
     * index here.
     */
    private ArrayList<CastCategory> topics;
    private TopicsAdapter adapter;
    /**
     * Topics toggled in the horizontal list or returned by the chooser; saveToLocalPreferences
     * writes this list as JSON.
     */
    private List<CastCategory> selectedTopics;
    private TextView txtHint;

    private UserProfile profile;

    private String phoneNo;
    private ImageButton btnProfile, btnEditCover;
    private Button btnInterests;

    private ImageView imgProfile, imgCover;
    private TextView myInterests;
    private RecyclerView.LayoutManager mLayoutManager;
    /**
     * Kept only so onSaveInstanceState can write the picked pictures as strings that onCreate and
     * onRestoreInstanceState parse back.
     */
    private Uri coverImage, profileImage;
    private Button btnNext;
    private Toolbar toolbar;
    /**
     * Request codes that tell onActivityResult which picker or chooser produced the result.
     */
    private final int SELECT_PROFILE_PHOTO = 1, SELECT_COVER_PHOTO = 2, CHOOSE_FAVS = 3;

    /**
     * skipProfile decides whether Next skips straight to the feed; the two uploading flags hold
     * back saving until the remote URLs are on the profile; isAttached guards Glide loads in
     * updateUI.
     */
    private boolean skipProfile, coverImageUploading, profileImageUploading, isAttached;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup_profile);

        btnNext = (Button) findViewById(R.id.btnNext);
        toolbar = (Toolbar) findViewById(R.id.layToolbar);
        btnEditCover = (ImageButton) findViewById(R.id.btnEditCover);
        btnInterests = (Button) findViewById(R.id.btnInterests);
        myInterests = (TextView) findViewById(R.id.myInterests);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        topics = new ArrayList<CastCategory>();
        selectedTopics = new ArrayList<CastCategory>();

        profile = new UserProfile();

        // Copies the "contact" extra into the starting profile, if the launching intent has one.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null && bundle.containsKey("contact"))
            profile.setContact(bundle.getString("contact"));

        lstTopics = (RecyclerView) findViewById(R.id.lstTopics);

        imgCover = (ImageView) findViewById(R.id.imgCover);
        btnProfile = (ImageButton) findViewById(R.id.btnProfile);
        imgProfile = (ImageView) findViewById(R.id.imgProfile);
        txtHint = (TextView) findViewById(R.id.txtHint);
        txtName = (EditText) findViewById(R.id.txtName);
        txtDesc = (EditText) findViewById(R.id.txtDesc);

        btnInterests.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(SetupProfileActivity.this, ChooseFavouritesActivity.class);
                // Passes the current topics under "interests"; the result comes back under
                // CHOOSE_FAVS.
                i.putStringArrayListExtra("interests", (ArrayList<String>) profile.getTopics());
                startActivityForResult(i, CHOOSE_FAVS);
            }
        });

        btnEditCover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks any app that can return an image; the chosen content URI comes back in
                // onActivityResult under SELECT_COVER_PHOTO.
                Intent photoPickerIntent = new Intent();
                photoPickerIntent.setType("image/*");
                photoPickerIntent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(Intent.createChooser(photoPickerIntent, "Select Cover Picture"), SELECT_COVER_PHOTO);

            }
        });

        // The image view and the placeholder button open the same picker, so either one starts a
        // profile picture change.
        imgProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent photoPickerIntent = new Intent();
                photoPickerIntent.setType("image/*");
                photoPickerIntent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(Intent.createChooser(photoPickerIntent, "Select Profile Picture"), SELECT_PROFILE_PHOTO);
            }
        });

        btnProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent photoPickerIntent = new Intent();
                photoPickerIntent.setType("image/*");
                photoPickerIntent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(Intent.createChooser(photoPickerIntent, "Select Profile Picture"), SELECT_PROFILE_PHOTO);
            }
        });

        mLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        lstTopics.setLayoutManager(mLayoutManager);
        int spacingInPixels = 4;
        lstTopics.addItemDecoration(new SpacesItemDecoration(spacingInPixels));

        adapter = new TopicsAdapter(getApplicationContext(), topics);
        lstTopics.setAdapter(adapter);

        // Tapping a topic flips its selected state and adds it to or removes it from
        // selectedTopics; only that row is redrawn.
        lstTopics.addOnItemTouchListener(new RecyclerItemClickListener(this, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                CastCategory topic = topics.get(position);
                topic.setSelected(!topic.isSelected());

                if (topic.isSelected()) {
                    selectedTopics.add(topic);
                } else {
                    selectedTopics.remove(topic);
                }
                adapter.notifyItemChanged(position);
            }
        }));


        // Starts in skip mode; onEvent turns it off once the user edits anything, which changes
        // what Next does.
        skipProfile = true;

        bus.register(this);

        // After a configuration change, a saved picture puts the screen straight into save mode
        // and, for the profile picture, shows the image in place of the button.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("coverimage")) {
                onEvent(new UpdateEvent());
                coverImage = Uri.parse(savedInstanceState.getString("coverimage"));
                if (isAttached)
                    Glide.with(this).load(coverImage.toString()).placeholder(R.drawable.ic_cover_empty).centerCrop().into(imgCover);
            }

            if (savedInstanceState.containsKey("profileimage")) {
                onEvent(new UpdateEvent());
                profileImage = Uri.parse(savedInstanceState.getString("profileimage"));
                if (isAttached)
                    Glide.with(this).load(profileImage.toString()).placeholder(R.drawable.ic_profile_outline).centerCrop().into(imgProfile);

                btnProfile.setVisibility(View.GONE);
                imgProfile.setVisibility(View.VISIBLE);
            }

        }

        // Behaviour depends on skipProfile at click time: skip to the feed, or validate and save.
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateProfileAndMoveToFeed();
            }
        });

        // Replaces the profile built above with the stored one, or with a fresh empty one, so the
        // rest of the activity reads and edits this object.
        profile = loadUser();
        updateInterestsUI();

        // Both endpoint requests run in the background; a picture picked before a response arrives
        // is uploaded with a null URL.
        fetchCoverUploadEndpoint();

        fetchProfileUploadEndpoint();

    }

    /**
     * List.toString gives text such as "[music, news]"; dropping the first and last characters
     * leaves "music, news", and an empty list "[]" becomes "".
     */
    private void updateInterestsUI() {
        String topicsToShowCase = profile.getTopics().toString();
        topicsToShowCase = topicsToShowCase.substring(1, topicsToShowCase.length() - 1);
        myInterests.setText(topicsToShowCase);
    }

    /**
     * Builds a Gson-backed Retrofit client and requests an upload endpoint with the saved auth
     * token, falling back to a fixed string when none is stored.
     */
    private void fetchProfileUploadEndpoint() {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(NetworkUtils.NEW_API_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        ImageService service = retrofit.create(ImageService.class);
        SharedPreferences settings = getSharedPreferences(AlnoroApplication.PREFS, 0);
        String token = settings.getString(NetworkUtils.TOKEN, "YOUR_API_TOKEN");
        Call<ImageUploadEndpoint> user = service.fetchUploadEndpoint(token);


        user.enqueue(new retrofit2.Callback<ImageUploadEndpoint>() {


            @Override
            public void onResponse(Call<ImageUploadEndpoint> call, Response<ImageUploadEndpoint> response) {
                // Only a successful response sets the URL; a failure response or a network error
                // just leaves the previous value in place.
                if (response.isSuccess()) {
                    profileUploadURL = response.body().getEndpoint();
                }
            }

            @Override
            public void onFailure(Call<ImageUploadEndpoint> call, Throwable t) {
                Log.d(TAG, "Error from server " + t.getMessage());
            }
        });
    }

    /**
     * Makes the same request as fetchProfileUploadEndpoint but keeps the result for cover uploads,
     * so each picture slot has its own endpoint value.
     */
    private void fetchCoverUploadEndpoint() {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(NetworkUtils.NEW_API_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        ImageService service = retrofit.create(ImageService.class);
        SharedPreferences settings = getSharedPreferences(AlnoroApplication.PREFS, 0);
        String token = settings.getString(NetworkUtils.TOKEN, "YOUR_API_TOKEN");
        Call<ImageUploadEndpoint> user = service.fetchUploadEndpoint(token);


        user.enqueue(new retrofit2.Callback<ImageUploadEndpoint>() {

            @Override
            public void onResponse(Call<ImageUploadEndpoint> call, Response<ImageUploadEndpoint> response) {
                if (response.isSuccess()) {
                    Log.d(TAG, response.toString());
                    coverUploadURL = response.body().getEndpoint();
                }
            }

            @Override
            public void onFailure(Call<ImageUploadEndpoint> call, Throwable t) {
                Log.d(TAG, "Error from server " + t.getMessage());
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Tints the toolbar's back arrow with the title colour each time the screen resumes.
        final Drawable upArrow = ContextCompat.getDrawable(this, R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        upArrow.setColorFilter(ContextCompat.getColor(this, R.color.title_color), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);
    }

    /**
     * Fills the text fields, pictures and interests from the given profile; called once the window
     * is attached and again after interests are chosen.
     */
    private void updateUI(UserProfile profile) {
        txtName.setText(profile.getName());
        txtDesc.setText(profile.getDesc());

        if (profile.getProfileImage() != null && !profile.getProfileImage().equals("")) {
            profileImage = Uri.parse(profile.getProfileImage());
            if (isAttached) {
                // A value starting with "http" is a remote URL from a finished upload; anything
                // else is a local file path from the picker, loaded as a File.
                if (profile.getProfileImage().startsWith("http"))
                    Glide.with(this).load(profile.getProfileImage()).centerCrop().into(imgProfile);
                else
                    Glide.with(this).load(new File(profileImage.toString())).centerCrop().into(imgProfile);
            }
            btnProfile.setVisibility(View.GONE);
            imgProfile.setVisibility(View.VISIBLE);
        }

        // No placeholder swap happens for the cover, because the cover image view is always
        // visible.
        if (profile.getCoverImage() != null && !profile.getCoverImage().equals("")) {
            coverImage = Uri.parse(profile.getCoverImage());
            if (isAttached) {

                if (profile.getCoverImage().startsWith("http"))
                    Glide.with(this).load(coverImage.toString()).placeholder(R.drawable.ic_image_placeholder).centerCrop().into(imgCover);
                else
                    Glide.with(this).load(new File(coverImage.toString())).placeholder(R.drawable.ic_image_placeholder).centerCrop().into(imgCover);
            }
        }

        updateInterestsUI();
    }

    /**
     * Reads the profile JSON stored under PREFS_USER_PROFILE and turns it back into a UserProfile
     * with Gson; with nothing stored it returns a new empty profile.
     */
    private UserProfile loadUser() {
        SharedPreferences settings = getSharedPreferences(AlnoroApplication.PREFS, 0);
        String userRaw = settings.getString(Constants.PREFS_USER_PROFILE, null);
        UserProfile profile = null;
        if (userRaw != null) {
            Gson gson = new Gson();
            profile = gson.fromJson(userRaw, UserProfile.class);
        } else {
            profile = new UserProfile();

        }
        return profile;
    }


    /**
     * Handles the Next/Save button: in skip mode it logs a skip and opens the feed; otherwise it
     * validates the name, waits for uploads, saves locally and updates the server.
     */
    private void updateProfileAndMoveToFeed() {


        if (!skipProfile) {
            // The name needs at least three characters, so "Al" shows the toast and nothing is
            // saved, while "Ali" continues.
            if (txtName.getText().length() < 3) {
                Toast.makeText(this, "Name must be atleast 3 characters", Toast.LENGTH_LONG).show();
            } else {
                // Disabled before any waiting or network call, so repeated taps cannot start a
                // second save; only updateInServer's failure path enables it again.
                btnNext.setEnabled(false);
                // The Handler is created on the click's main thread, so the retry also runs there
                // and reads the flags cleared by the upload callbacks; it keeps polling every 1000
                // ms until both are false.
                if (coverImageUploading || profileImageUploading) {
                    // retry once the pending image uploads have finished
                    new Handler().postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            updateProfileAndMoveToFeed();
                        }
                    }, 1000);
                } else {
                    AnalyticsLogger.getInstance(getApplication()).logEvent("profile", "save", profile.getName(), profile.getId(), 1);
                    // Must run before updateInServer, because it copies the current name and
                    // description fields into the profile that the server call sends.
                    saveToLocalPreferences(profile);

                    updateInServer(profile);

                }
            }
        } else {
            AnalyticsLogger.getInstance(getApplication()).logEvent("profile", "skip", "", profile.getId(), 1);
            Intent i = new Intent(SetupProfileActivity.this, FeedActivity.class);
            startActivity(i);
        }
    }

    /**
     * Writes selectedTopics and the profile, with fresh name, description and update time, as JSON
     * strings; commit writes synchronously before the server call starts.
     */
    private void saveToLocalPreferences(UserProfile profile) {
        SharedPreferences settings = getSharedPreferences(AlnoroApplication.PREFS, 0);
        SharedPreferences.Editor userPrefs = settings.edit();

        Gson gson = new Gson();
        String jsonFavorites = gson.toJson(selectedTopics);
        userPrefs.putString(Constants.PREFS_SELECTED_TOPICS, jsonFavorites);

        if (txtName.getText() != null)
            profile.setName(txtName.getText().toString());

        if (txtDesc.getText() != null)
            profile.setDesc(txtDesc.getText().toString());

        // Update time is stored in milliseconds since the epoch.
        profile.setUpdated(new Date().getTime());

        String jsonProfile = gson.toJson(profile);

        userPrefs.putString(Constants.PREFS_USER_PROFILE, jsonProfile);

        userPrefs.commit();
    }

    /**
     * The upload takes the local file path held in getCoverImage. On a parsed response, that path
     * is replaced with the remote URL. OkHttp calls back on a background thread, so the failure
     * toast is moved to the UI thread. Every outcome, and an upload that cannot start, clears the
     * flag.
     */
    public void uploadCoverImage(final UserProfile profile) {
        // Set before starting, so a save pressed meanwhile waits in updateProfileAndMoveToFeed.
        coverImageUploading = true;
        if (!NetworkUtils.uploadFile(coverUploadURL, new File(profile.getCoverImage()), new okhttp3.Callback() {
            @Override
            public void onFailure(okhttp3.Call call, IOException e) {
                coverImageUploading = false;
                SetupProfileActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(SetupProfileActivity.this, "Unable to update profile", Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void onResponse(okhttp3.Call call, okhttp3.Response response) throws IOException {
                Gson gson = new Gson();
                String incoming = response.body().string();
                try {
                    ImageUploadResults results = gson.fromJson(incoming, ImageUploadResults.class);
                    if (results != null)
                        profile.setCoverImage(results.getImageUrl());
                } catch (JsonSyntaxException jse) {
                    Log.e(TAG, jse.getMessage());
                    if (Fabric.isInitialized())
                        Crashlytics.logException(jse);
                }
                // Cleared only after the URL is set on the profile, so a waiting save sends the
                // remote URL rather than the local path.
                coverImageUploading = false;
            }
        }))
            coverImageUploading = false;
    }

    /**
     * Uploads the file at the local path held in getProfileImage; on a parsed response that path
     * is replaced with the returned URL, and every outcome or a failed start clears
     * profileImageUploading.
     */
    public void uploadProfileImage(final UserProfile profile) {
        profileImageUploading = true;
        if (!NetworkUtils.uploadFile(profileUploadURL, new File(profile.getProfileImage()), new okhttp3.Callback() {
            // OkHttp calls back on a background thread, so all profile and flag changes are posted
            // to the main looper, where the save retry loop reads them.
            Handler mainHandler = new Handler(SetupProfileActivity.this.getMainLooper());

            @Override
            public void onFailure(okhttp3.Call call, IOException e) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(SetupProfileActivity.this, "Unable to update profile", Toast.LENGTH_LONG).show();
                        profileImageUploading = false;
                    }
                });
            }

            @Override
            public void onResponse(okhttp3.Call call, okhttp3.Response response) throws IOException {
                try {
                    Gson gson = new Gson();
                    String incoming = response.body().string();
                    // Parsing happens on the background thread; only the resulting object crosses
                    // to the main thread.
                    final ImageUploadResults results = gson.fromJson(incoming, ImageUploadResults.class);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The URL swap and clearing the flag run in one main-thread task, so a
                            // waiting save never sees the flag cleared before the URL is set.
                            if (results != null)
                                profile.setProfileImage(results.getImageUrl());
                            profileImageUploading = false;

                        }

                    });
                } catch (JsonSyntaxException jse) {
                    // A response that is not valid JSON still clears the flag, so saving goes
                    // ahead with the local path left on the profile.
                    Log.e(TAG, jse.getMessage());
                    if (Fabric.isInitialized())
                        Crashlytics.logException(jse);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            profileImageUploading = false;
                        }
                    });
                }
            }
        }))
            profileImageUploading = false;
    }


    /**
     * Sends contact, name, both picture values, topics and token to the user update call; no
     * converter is added because the raw ResponseBody is returned.
     */
    public void updateInServer(UserProfile profile) {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(NetworkUtils.NEW_API_URL)
                .build();

        UserService service = retrofit.create(UserService.class);

        SharedPreferences settings = getSharedPreferences(AlnoroApplication.PREFS, 0);
        String token = settings.getString(NetworkUtils.TOKEN, "YOUR_API_TOKEN");
        Call<ResponseBody> user = service.updateUser(profile.getContact(), profile.getName(), profile.getCoverImage(), profile.getProfileImage(), profile.getTopics(), token);


        user.enqueue(new retrofit2.Callback<ResponseBody>() {


            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Success is only logged; the feed opens for any response that arrives, whatever
                // its status.
                if (response.isSuccess()) {
                    Log.d(TAG, response.toString());
                }

                SetupProfileActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Intent i = new Intent(SetupProfileActivity.this, FeedActivity.class);
                        SetupProfileActivity.this.startActivity(i);
                    }
                });

            }

            // Only a network failure keeps the user here, with a retry message and Next enabled
            // again.
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.d(TAG, "Error from server " + t.getMessage());
                SetupProfileActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(SetupProfileActivity.this, "Unable to update your profile, please retry", Toast.LENGTH_LONG).show();
                        btnNext.setEnabled(true);
                    }
                });
            }
        });
    }


    /**
     * Dispatches on the request code; a cancelled pick or chooser leaves the profile untouched.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
        String path;

        switch (requestCode) {
            case SELECT_PROFILE_PHOTO:
                if (resultCode == RESULT_OK) {
                    profileImage = imageReturnedIntent.getData();
                    // Turns the content URI into a file path; that path is both the preview source
                    // and the file handed to uploadProfileImage.
                    path = FileUtils.getPath(this, profileImage);
                    Glide.with(this).load(new File(path)).centerCrop().placeholder(R.drawable.ic_profile_outline).crossFade().into(imgProfile);
                    profile.setProfileImage(path);

                    btnProfile.setVisibility(View.GONE);
                    imgProfile.setVisibility(View.VISIBLE);

                    uploadProfileImage(profile);
                    // Marks the profile as edited so Next becomes Save and skip mode ends.
                    onEvent(new UpdateEvent());

                }
                break;
            case SELECT_COVER_PHOTO:
                if (resultCode == RESULT_OK) {
                    coverImage = imageReturnedIntent.getData();
                    path = FileUtils.getPath(this, coverImage);
                    Glide.with(this).load(new File(path)).centerCrop().placeholder(R.drawable.ic_cover_empty).crossFade().into(imgCover);
                    // The local path stays on the profile until uploadCoverImage replaces it with
                    // the remote URL.
                    profile.setCoverImage(path);

                    uploadCoverImage(profile);
                    onEvent(new UpdateEvent());
                    Log.d(TAG, "Topics = " + profile.getTopics().toString());
                }
                break;
            case CHOOSE_FAVS:
                if (resultCode == RESULT_OK) {
                    // The chooser returns plain topic names; each becomes a category whose display
                    // name has its first letter upper-cased, e.g. "music" shows as "Music".
                    ArrayList<String> cats = imageReturnedIntent.getExtras().getStringArrayList("categories");
                    selectedTopics.clear();
                    for (String topic : cats) {
                        CastCategory category = new CastCategory();
                        category.setDisplayName(Character.toUpperCase(topic.charAt(0)) + topic.substring(1));
                        category.setName(topic);
                        selectedTopics.add(category);
                    }

                    // Stores the raw names on the profile; updateUI then redraws the interests
                    // text from them.
                    profile.setTopics(cats);
                    updateUI(profile);
                    onEvent(new UpdateEvent());

                }
                break;
            default:
                break;
        }
    }

    /**
     * Writes the picked URIs under the keys that onCreate and onRestoreInstanceState read back.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        if (coverImage != null)
            savedInstanceState.putString("coverimage", coverImage.toString());

        if (profileImage != null)
            savedInstanceState.putString("profileimage", profileImage.toString());
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Parses the same two keys that onCreate already handled, so the picture fields are set again
     * after the rest of onCreate has run.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState.containsKey("coverimage")) {
            coverImage = Uri.parse(savedInstanceState.getString("coverimage"));
        }

        if (savedInstanceState.containsKey("profileimage")) {
            profileImage = Uri.parse(savedInstanceState.getString("profileimage"));
        }
    }


    /**
     * Called on text changes, picture picks, chosen interests and restored pictures: it shows
     * Save, ends skip mode and copies both text fields into the profile.
     */
    public void onEvent(UpdateEvent event) {
        Log.d(TAG, "Update Event fired");
        btnNext.setVisibility(View.VISIBLE);
        btnNext.setText("Save");
        skipProfile = false;
        profile.setName(txtName.getText().toString());
        profile.setDesc(txtDesc.getText().toString());
    }

    /**
     * Finds the filesystem path for an image URI through the MediaStore DATA column; returns null
     * for a null URI or when the lookup throws NullPointerException.
     */
    @SuppressLint("NewApi")
    private String getPath(Uri uri) {
        if (uri == null) {
            return null;
        }

        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor;
        // Above KitKat the URI is treated as a document URI whose ID has the form "image:42"; the
        // part after the colon, "42", is matched against the image _ID in external storage. KitKat
        // and older query the URI directly.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            String wholeID = DocumentsContract.getDocumentId(uri);
            String id = wholeID.split(":")[1];

            String sel = MediaStore.Images.Media._ID + "=?";

            cursor = getContentResolver().
                    query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            projection, sel, new String[]{id}, null);
        } else {
            cursor = getContentResolver().query(uri, projection, null, null, null);
        }

        String path = null;
        try {
            int column_index = cursor.
                    getColumnIndex(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            path = cursor.getString(column_index).toString();
            cursor.close();
        } catch (NullPointerException e) {

        }
        return path;

    }

    /**
     * Runs after onCreate; setting isAttached first lets updateUI load pictures with Glide.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        isAttached = true;
        updateUI(profile);
        // Listeners are added after updateUI sets the saved text, so filling the fields does not
        // itself call onEvent and end skip mode.
        txtName.addTextChangedListener(this);
        txtDesc.addTextChangedListener(this);


    }

    /**
     * Removes the listeners added on attach, so text changes after detaching no longer call
     * onEvent.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        isAttached = false;
        txtName.removeTextChangedListener(this);
        txtDesc.removeTextChangedListener(this);

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {


    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {


    }

    /**
     * Any change to name or description marks the profile as edited through onEvent.
     */
    @Override
    public void afterTextChanged(Editable s) {
        onEvent(new UpdateEvent());
    }
}
