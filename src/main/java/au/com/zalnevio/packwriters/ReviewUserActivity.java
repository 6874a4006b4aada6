/*
 * Shows another user's id, display name and latest entries, and lets the current user send that
 * user a friend invitation. The id and name arrive as intent extras read in onResume, which also
 * rebuilds one panel per entry returned by BusinessServices.getLatestEntries.
 * btnInviteFriend_clicked looks up any stored friend record for that user. It then reports an
 * existing connection, re-sends an invitation, or saves a new friend record and invites, and every
 * branch closes the activity.
 */
package au.com.zalnevio.packwriters;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import au.com.zalnevio.packwriters.Shared.Entry;
import au.com.zalnevio.packwriters.Shared.Friend;
import au.com.zalnevio.packwriters.Shared.UserProfile;
import au.com.zalnevio.packwriters.util.UtilityFunctions;

import java.util.ArrayList;

public class ReviewUserActivity extends Activity {

    private int mUserId;
    private String mDisplayName;
    private BroadcastReceiver mMessageReceiver;
    private Context mContext;
    private BusinessServices mBS;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.review_user);

        // Defaults kept until onResume reads the extras; if reading throws, any field not yet read
        // keeps its default.
        mUserId = 0;
        mDisplayName = "";

        mBS = new BusinessServices();

        mContext = this;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Extras are read on every resume, not in onCreate. Any exception from here on, e.g. from
        // a null bundle, is caught and ignored below, which leaves the screen partly filled while
        // the receiver is still set up.
        Bundle bundle = this.getIntent().getExtras();

        try {
            mUserId = bundle.getInt("userId");
            mDisplayName = bundle.getString("displayName");

            TextView tvUserId = (TextView)findViewById(R.id.tvUserId);
            tvUserId.setText(String.valueOf(mUserId));

            TextView tvDisplayName = (TextView)findViewById(R.id.tvDisplayName);
            tvDisplayName.setText(mDisplayName);

            // With no entries the intro line is hidden and no panels are added.
            ArrayList<Entry> entries = mBS.getLatestEntries(this, mUserId);
            if (entries.size() == 0) {
                TextView tvUserEntriesIntro = (TextView)findViewById(R.id.tvUserEntriesIntro);
                tvUserEntriesIntro.setVisibility(View.GONE);
            } else {
                LinearLayout.LayoutParams llEntryPanelParams;
                LinearLayout.LayoutParams layoutParamsEntryContent;
                LinearLayout llEntryPanel;
                LinearLayout llUserReviewContents = (LinearLayout)findViewById(R.id.llUserReviewContents);
                // One params object is shared by every panel. Margins are in pixels: 10 left and
                // 10 bottom for panels, and 1 left and right for the text.
                llEntryPanelParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                llEntryPanelParams.setMargins(10, 0, 0, 10);

                layoutParamsEntryContent = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParamsEntryContent.setMargins(1, 0, 1, 0);

                // The panels of an earlier resume, after the intro, are replaced, not added to.
                int firstPanel = llUserReviewContents.indexOfChild(findViewById(R.id.tvUserEntriesIntro)) + 1;
                llUserReviewContents.removeViews(firstPanel, llUserReviewContents.getChildCount() - firstPanel);
                for (int i=0; i< entries.size(); i++) {
                    llEntryPanel = new LinearLayout(this);
                    llEntryPanel.setBackgroundColor(getResources().getColor(R.color.darkGreyColor));
                    llEntryPanel.setLayoutParams(llEntryPanelParams);
                    TextView tvEntryContent = new TextView(this);
                    tvEntryContent.setLayoutParams(layoutParamsEntryContent);
                    tvEntryContent.setText(entries.get(i).entryContent);
                    // With a single value, setTextSize uses scaled pixels, so entry text is 14sp.
                    tvEntryContent.setTextSize(14);
                    llEntryPanel.addView(tvEntryContent);
                    llUserReviewContents.addView(llEntryPanel);
                }
            }

        } catch (Exception ex) {

        }

        // Runs outside the try, so the receiver is set up even when reading the extras fails;
        // onDestroy unregisters it.
        mMessageReceiver = UtilityFunctions.createLocalBroadcastReceiver(this, mMessageReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
    }

    public void btnInviteFriend_clicked(View view) {
        // The returned record must be non-null. A friendId above 0 marks an existing record, while
        // 0 or less means none exists and a new one is saved.
        Friend friend = mBS.getFriendByUserId(this, mUserId);

        EditText etInviteComment = (EditText)findViewById(R.id.etInviteComment);
        String inviteComment = etInviteComment.getText().toString().trim();

        // An active friend gets only a toast and no invitation; an inactive one is invited again
        // without saving a new record.
        if (friend.friendId > 0){
            //already exists
            if (friend.active) {
                Toast.makeText(this, "You are connected with " + mDisplayName, Toast.LENGTH_LONG).show();
                finish();

            } else {
                //invite friend again
                mBS.inviteFriend(this, String.valueOf(UserProfile.getInstance(mContext).getUserId()), String.valueOf(mUserId), mDisplayName, "null", "0", inviteComment, false);
                Toast.makeText(this, mDisplayName + " has been invited as a Friend", Toast.LENGTH_LONG).show();
                finish();
            }

        } else {
            // The new record is saved with this user's id and name before the invitation is sent.
            // The invite arguments match the re-invite branch, with the sender taken from the
            // signed-in profile and the trimmed comment.
            friend.userId = mUserId;
            friend.friendName = mDisplayName;
            mBS.saveFriend(this, friend);
            mBS.inviteFriend(this, String.valueOf(UserProfile.getInstance(mContext).getUserId()), String.valueOf(mUserId), mDisplayName, "null", "0", inviteComment, false);
            Toast.makeText(this, mDisplayName + " has been invited as a Friend", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * Delegates header navigation to BusinessServices, passing this activity's class and the
     * tapped view.
     */
    public void topHeaderButtonClick(View view) {
        mBS.topHeaderNavigation(mContext, this.getClass(), view);
    }

}
