/*
 * Lists the stored messages and marks them as heard as soon as they are loaded. onCreate wires the
 * toolbar, an empty-state view and a RecyclerView whose adapter shares this activity's message
 * list. It then restores the signed-in profile from shared preferences and fills that list from
 * the database once. Each resume tints the toolbar's up arrow.
 */
package in.alnoro.alnoro.ui;

import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.google.gson.Gson;

import in.alnoro.alnoro.R;
import in.alnoro.alnoro.AlnoroApplication;
import in.alnoro.alnoro.data.Constants;
import in.alnoro.alnoro.data.DatabaseHelper;
import in.alnoro.alnoro.data.Message;
import in.alnoro.alnoro.data.UserProfile;
import in.alnoro.alnoro.ui.adapters.NotificationsAdapter;

import java.util.ArrayList;
import java.util.List;

public class NotificationsActivity extends AppCompatActivity {

    private static String TAG = "NotificationsActivity";
    private RecyclerView lstNotifications;
    /**
     * Owned here but read by the adapter, so it is refilled in place instead of being replaced.
     */
    private List<Message> notifications;
    private Toolbar toolbar;
    private NotificationsAdapter adapter;
    private RecyclerView.LayoutManager mLayoutManager;
    private View emptyNotifications;
    private DatabaseHelper dbHelper;
    protected UserProfile currentUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications);
        toolbar = (Toolbar) findViewById(R.id.layToolbar);
        emptyNotifications = findViewById(R.id.layEmpty);
        lstNotifications = (RecyclerView) findViewById(R.id.layNotifications);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        notifications = new ArrayList<>();
        mLayoutManager = new LinearLayoutManager(this);
        lstNotifications.setLayoutManager(mLayoutManager);
        // The adapter gets this same list instance, which is why loadNotifications mutates it and
        // then calls notifyDataSetChanged.
        adapter = new NotificationsAdapter(getApplicationContext(), notifications);
        lstNotifications.setAdapter(adapter);
        dbHelper = DatabaseHelper.getInstance(this);
        // dbHelper must be assigned before loadNotifications runs, because that method queries it
        // right away.
        loadUser();
        loadNotifications();
    }

    /**
     * Parses the profile JSON saved under PREFS_USER_PROFILE with Gson; when no profile string is
     * stored, currentUser is set to null.
     */
    private void loadUser() {

        SharedPreferences settings = getSharedPreferences(AlnoroApplication.PREFS, 0);
        String userRaw = settings.getString(Constants.PREFS_USER_PROFILE, null);
        if (userRaw != null) {
            Gson gson = new Gson();
            currentUser = gson.fromJson(userRaw, UserProfile.class);
        } else {
            currentUser = null;
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The arrow is re-tinted on every resume with SRC_ATOP, which keeps the icon's shape but
        // paints it in title_color.
        Drawable upArrow = ContextCompat.getDrawable(this, R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        upArrow.setColorFilter(ContextCompat.getColor(this, R.color.title_color), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);
    }

    private void loadNotifications() {

        // Clearing and re-adding keeps the list object the adapter already holds.
        notifications.clear();
        notifications.addAll(dbHelper.getAllMessages(null, false));
        // With zero messages the empty view shows; with, say, three messages it is hidden but
        // still keeps its layout space, since INVISIBLE is used rather than GONE.
        emptyNotifications.setVisibility((notifications.size() == 0) ? View.VISIBLE : View.INVISIBLE);
        adapter.notifyDataSetChanged();
        // Runs only after the rows are copied into memory, so the database is updated after this
        // load has read it.
        markNotificationsAsRead();

    }

    private void syncNotifications() {

    }

    private void markNotificationsAsRead() {
        dbHelper.markAllMessagesAsHeard();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
