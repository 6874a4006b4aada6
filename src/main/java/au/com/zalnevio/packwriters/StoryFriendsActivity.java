/*
 * Shows the players of one story as a checkable list and turns the ticks into invitations,
 * invitation changes or participant removals. onCreate loads the story named by the "storyId"
 * extra, decides whether the current user owns it and picks the matching layout and list header.
 * onResume rebuilds the FriendsAdapter from the database on every resume: owners get their friends
 * merged with the story's participants, everyone else gets only the participants. Each row is a
 * ListItemData object that the adapter and the checkbox listener share, so sendInvitations and
 * saveChanges read the ticks from the adapter's data, not from the views. onCreate must run first,
 * since onResume relies on mStory and mIsStoryOwner.
 */
package au.com.zalnevio.packwriters;

import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import au.com.zalnevio.packwriters.DAL.SQLiteAccess;
import au.com.zalnevio.packwriters.Shared.Friend;
import au.com.zalnevio.packwriters.Shared.InvitationStatus;
import au.com.zalnevio.packwriters.Shared.Story;
import au.com.zalnevio.packwriters.Shared.StoryStatus;
import au.com.zalnevio.packwriters.Shared.UserProfile;
import au.com.zalnevio.packwriters.util.UtilityFunctions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StoryFriendsActivity extends ListActivity {
	private ListView mList = null;
	private Context mContext;
	private FriendsAdapter mFriendsAdapter;
	private SQLiteAccess mDbHelper;
	private BusinessServices mBS;
	private int mStoryId;
	private Story mStory;
	private Cursor mStoryParticipantCursor;
	private BroadcastReceiver mMessageReceiver;
	private boolean mIsStoryOwner;
    /**
     * Keyed by the integer form of each InvitationStatus constant's toString(); filled once in
     * onCreate.
     */
    private SparseArray<InvitationStatus> mInvitationStatuses ;
	/**
	 * Comma-separated friend ids from the "predefinedFriendsCSV" extra; onResume splits them into
	 * mPredefinedFriendList and ticks the matching rows.
	 */
	private String mPredefinedFriendsCSV;
	private List<String> mPredefinedFriendList;
	// Listener to handle checkbox clicks
	private 
    CompoundButton.OnCheckedChangeListener checkListener=new CompoundButton.OnCheckedChangeListener()
    {
	   @Override
	   public void onCheckedChanged(CompoundButton checkboxView, boolean isChecked) 
	   {
		   // The tag is the row's ListItemData, set by getView just before this listener is
		   // attached, so a tap writes straight into the shared row data.
		   ListItemData data = (ListItemData)checkboxView.getTag();
			data.selected = isChecked;
	   }
    };

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        mContext = getApplicationContext();
        mInvitationStatuses = new SparseArray<InvitationStatus>() ;
        for (InvitationStatus invitationStatus : InvitationStatus.values() ) {
        	// Every InvitationStatus must have a toString() that parses as an integer, or
        	// Integer.valueOf throws NumberFormatException and onCreate fails.
        	mInvitationStatuses.put(Integer.valueOf(invitationStatus.toString()) ,invitationStatus);
        }
        Bundle bundle = getIntent().getExtras();
        // With no extras the bundle is null, and the empty catch leaves mStoryId at 0 and the CSV
        // at null.
        try {
        	mStoryId = bundle.getInt("storyId") ;
            mPredefinedFriendsCSV = bundle.getString("predefinedFriendsCSV") ;
		} catch (NullPointerException e) {}
        mBS = new BusinessServices();
        mStory = mBS.getStory(this, mStoryId,0);
        // Ownership chooses the layout here, and later which query fills the list and which row
        // layout the adapter inflates.
        mIsStoryOwner = (mStory.ownerUserId == UserProfile.getInstance(mContext).getUserId()) ;
        
        View lvHeaderView = null ;
        if (mIsStoryOwner) {
            setContentView(R.layout.story_friends_list_owner );
       		lvHeaderView = getLayoutInflater().inflate(R.layout.story_friends_list_header_owner, null);
       } else {
            setContentView(R.layout.story_friends_list );
            lvHeaderView = getLayoutInflater().inflate(R.layout.story_friends_list_header, null);
        }
        mList = getListView();           
       	// The header goes in here, before onResume calls setListAdapter; the buttons work on
       	// adapter indices, so the header row never enters their loops.
       	mList.addHeaderView(lvHeaderView);        
    }

    public void selectAll(View view) {
		changeCheckBoxSelections(true);
    }
    public void selectNone(View view) {
		changeCheckBoxSelections(false);
     }
    private void changeCheckBoxSelections(boolean isChecked) {
     	// Every row's data takes the choice, laid out or not, and the shown rows are bound again.
     	for (int i = 0 ; i < mFriendsAdapter.getCount() ; i++) {
     		mFriendsAdapter.getItem(i).selected = isChecked;
    	}
     	mFriendsAdapter.notifyDataSetChanged();
    	return ;
     }
    /**
     * Sends one invitation per ticked row, from the current user to that row's userId and name,
     * with the trimmed comment. With nothing ticked it only shows a toast and stays open;
     * otherwise it finishes.
     */
    public void sendInvitations (View view) {
        EditText etInviteComment = (EditText)findViewById(R.id.etInviteComment);
		String inviteComment = etInviteComment.getText().toString().trim();    	
		boolean atLeastOneInvite = false ;
		for (int x = 0; x < mFriendsAdapter.getCount(); x++) {
			ListItemData data = mFriendsAdapter.getItem(x);
			if (data.selected) {
				mBS.inviteFriend(this,String.valueOf(UserProfile.getInstance(mContext).getUserId())
						,String.valueOf(data.userId),data.name,"","0",inviteComment,false);
				atLeastOneInvite = true ;
			}
		}
		if (!atLeastOneInvite) {
            Toast.makeText(this, "No users were selected for invitations", Toast.LENGTH_SHORT).show();			
		} else {
            Toast.makeText(this, "Invitations Sent", Toast.LENGTH_SHORT).show();			
    		finish() ;
		}
    }
    /**
     * Reconciles each row's tick with its stored invitation status. A ticked row with no status,
     * Declined or Removed becomes Invited, and a ticked Invited or Accepted row is left alone. An
     * unticked row with no status, Removed or Declined is only removed as a participant; any other
     * unticked status becomes Removed. The story's status is then advanced.
     */
    public void saveChanges (View view) {
		boolean atLeastOnePlayer = false ;
		boolean activityStarted = false ;
        EditText etInviteComment = (EditText)findViewById(R.id.etInviteComment);
		String inviteComment = etInviteComment.getText().toString().trim();    	
		for (int x = 0; x < mFriendsAdapter.getCount(); x++) {
			ListItemData data = mFriendsAdapter.getItem(x);
			InvitationStatus newInvitationStatus = null ;
			if (data.selected) {
				atLeastOnePlayer = true ;
				if (data.invitationStatus == null 
						|| data.invitationStatus.equals(InvitationStatus.Declined) 
						|| data.invitationStatus.equals(InvitationStatus.Removed) ) {
					newInvitationStatus = InvitationStatus.Invited ;
				}
			} else {
				if (data.invitationStatus == null 
						|| data.invitationStatus.equals(InvitationStatus.Removed) 
						|| data.invitationStatus.equals(InvitationStatus.Declined) ) {
					// userId stays 0 when the row had no numeric participantUserId, so there is no
					// participant to remove.
					if (data.userId != 0) {
						mBS.removeStoryParticipant(mContext, mStory, data.userId) ;
					}
				} else {
					newInvitationStatus = InvitationStatus.Removed ;				
				}
			}
			if (newInvitationStatus != null) {
				// The invitation is keyed by friendId; a Removed status also removes the
				// participant, found through the friend record's userId.
				mBS.changeStoryInvitation(this,mStoryId,data.friendId,0,newInvitationStatus,inviteComment,false);
				if (newInvitationStatus.equals(InvitationStatus.Removed)) {
                	Friend friend = mBS.getFriend(this,data.friendId);
					mBS.removeStoryParticipant(this,mStory,friend.userId);					
				}
			}
		}
		// Status ids are compared as strings against the enum's toString(), the same numeric form
		// parsed in onCreate.
		if (String.valueOf(mStory.storyStatusId).equals(StoryStatus.Editing.toString())) {
			if (atLeastOnePlayer) {
				// An Editing story with at least one ticked player goes Live, and is saved and
				// synced, once it has entries. With no entries it opens the reader in "new" mode
				// instead.
				if (mStory.totalEntries > 0) {
					mStory.storyStatusId = Integer.valueOf(StoryStatus.Live.toString()) ;
					mBS.saveStory(this,mStory);
					mBS.syncStoryToServer(this,mStoryId);
                    Toast.makeText(this, '"'+mStory.title+"\" going Live", Toast.LENGTH_SHORT).show();
				} else {
	        		// Read the story so that the instructions are read in anyway
	        		mBS.readStoryActivity(mContext, mStoryId,"new",null,0);
	        		activityStarted = true ;
				}
			}
		} else if (String.valueOf(mStory.storyStatusId).equals(StoryStatus.Live.toString())) {
			if (!atLeastOnePlayer) {
                Toast.makeText(this, '"'+mStory.title+"\" is Live but has no Players", Toast.LENGTH_LONG).show();							
			}
		}
		// Unless the reader was opened, this goes to the library with "storyStatus" set to Live's
		// string form; this activity itself stays on the back stack.
		if (!activityStarted) {
    		Bundle bundle = new Bundle();
    		bundle.putString("storyStatus",StoryStatus.Live.toString()) ;
            Intent intent = new Intent(this,StoriesLibraryTabActivity.class);
            intent.putExtras(bundle);
            startActivity(intent);        			
		}
    } 
    /**
     * mDbHelper was already closed at the end of onResume; the repeated close sits in a try whose
     * exceptions are ignored.
     */
    protected void onDestroy() {
        super.onDestroy();
        try { 
        	if (mDbHelper != null) { mDbHelper.close(); }
		} catch (Exception e) {}
    	if (mStoryParticipantCursor != null) { mStoryParticipantCursor.close() ; }
    	UtilityFunctions.unregisterLocalBroadcastReceiver(this,mMessageReceiver);
    }
    /**
     * Opens the database, builds a new adapter and closes the database again, so ticks that were
     * never saved are reset whenever the activity resumes.
     */
    protected void onResume() {
    	super.onResume();
		mDbHelper = new SQLiteAccess(this); 
		mDbHelper.open();
		String strBarText = "Players for '"+mStory.title+"'" ;
		if (mIsStoryOwner) {
            StoryStatus storyStatus = StoryStatus.reverseLookup(mStory.storyStatusId);
    		// The buttons are disabled for a Terminated or Completed story, but rows are still
    		// listed so the owner can see them.
    		if (storyStatus.equals(StoryStatus.Terminated) 
    				|| storyStatus.equals(StoryStatus.Completed) ) {
    			((Button)findViewById(R.id.btnSelectAll)).setEnabled(false) ;
    			((Button)findViewById(R.id.btnSaveChanges)).setEnabled(false) ;
    			((Button)findViewById(R.id.btnSelectNone)).setEnabled(false) ;
    		}
            if (mPredefinedFriendsCSV != null) {
            	// Splitting swallows spaces around each comma; "12, 7 ,3" gives "12", "7" and "3",
            	// which are matched against String.valueOf(friendId) below.
            	mPredefinedFriendList = Arrays.asList(mPredefinedFriendsCSV.split("\\s*,\\s*"));
            }
			mFriendsAdapter = new FriendsAdapter(mIsStoryOwner) ;
			// Get the unified list of user's participants and user's friends 
			Cursor c = mDbHelper.fetchStoryFriends(mStoryId);
			if (c.moveToFirst()) {
				do {
					ListItemData listItemData = new ListItemData();
					try {
						// A friend row has a numeric "_id". If it is null or not a number, the
						// outer catch treats the row as a participant who is not a friend.
						listItemData.friendId = Integer.valueOf(c.getString(c.getColumnIndexOrThrow("_id"))) ;
						listItemData.name = c.getString(c.getColumnIndexOrThrow("friendName"));
						try {
							// A friend who isn't a participant has no numeric participantUserId,
							// so the inner catch unticks the row and userId keeps its default of
							// 0.
							listItemData.userId = Integer.valueOf(c.getString(c.getColumnIndexOrThrow("participantUserId"))) ;
							// see if already selected for Story
							int storyParticipantId = Integer.valueOf(c.getString(c.getColumnIndexOrThrow("storyParticipantId"))) ;
							// A positive storyParticipantId means the friend is already in the
							// story, so the row starts ticked.
							if (storyParticipantId > 0) {
								listItemData.selected = true ;
							} else {
								listItemData.selected = false ;
							}
						} catch (NumberFormatException e) {
							listItemData.selected = false ;
						}
					} catch (NumberFormatException e) {
						listItemData.friendId = 0;
						// In this branch participantUserId must parse, since no catch surrounds
						// it; such rows get friendId 0 and start ticked.
						listItemData.userId = Integer.valueOf(c.getString(c.getColumnIndexOrThrow("participantUserId"))) ;
						listItemData.name = c.getString(c.getColumnIndexOrThrow("participantName"));
						listItemData.selected = true ;
					}
					// A null or empty id means no invitation. Accepted or Invited force a tick,
					// and any other status keeps the tick set above.
					String strInvitationStatusId = c.getString(c.getColumnIndexOrThrow("invitationStatusId"));
					if (strInvitationStatusId == null || strInvitationStatusId.equals("")) {
						listItemData.invitationStatus = null ;
					} else {					
						listItemData.invitationStatus = InvitationStatus.reverseLookup (Integer.valueOf(strInvitationStatusId)) ;
						if (listItemData.invitationStatus.equals(InvitationStatus.Accepted)
								|| listItemData.invitationStatus.equals(InvitationStatus.Invited) ) {
							listItemData.selected = true ;
						}
					}
					// Predefined ids are applied last, so they tick a row whatever was decided
					// above; rows with friendId 0 match only if "0" is in the list.
					if (mPredefinedFriendList != null) {
						if (mPredefinedFriendList.contains(String.valueOf(listItemData.friendId))) {
	        		        listItemData.selected = true ;
						}
					}
					mFriendsAdapter.addItem(listItemData);
				} while (c.moveToNext());
			}
			c.close();
		} else {
			// A non-owner sees only the participants; participantIsFriend comes from the "active"
			// column.
			mFriendsAdapter = new FriendsAdapter(mIsStoryOwner) ;
			Cursor c = mDbHelper.fetchStoryParticipantsByStoryId(mStoryId) ;
			if (c.moveToFirst()) {
				do {
					ListItemData listItemData = new ListItemData();
					listItemData.friendId = Integer.valueOf(c.getString(c.getColumnIndexOrThrow("_id"))) ;
					listItemData.userId = Integer.valueOf(c.getString(c.getColumnIndexOrThrow("participantUserId"))) ;
					listItemData.name = c.getString(c.getColumnIndexOrThrow("participantName"));
					listItemData.participantIsFriend = UtilityFunctions.dbToBoolean(
							c.getString(c.getColumnIndexOrThrow("active"))) ;
					// Participants who aren't friends, other than the current user, start ticked.
					listItemData.selected = !listItemData.participantIsFriend
							&& listItemData.userId != UserProfile.getInstance(mContext).getUserId();
					mFriendsAdapter.addItem(listItemData);
				} while (c.moveToNext());
			}
			c.close();
			String ownerName = "unknown";
			// The owner's name in the title bar comes from the participant record for public
			// stories (it stays "unknown" if that lookup gives null), and otherwise from the
			// friend record.
			if (mStory.publicView) {
				try {
					ownerName = mBS.getStoryParticipantByUserId(mContext, mStoryId,mStory.ownerUserId).participantName;
				} catch (NullPointerException e) {}
			} else {
				ownerName = mBS.getFriendByUserId(this, mStory.ownerUserId).friendName ;
			}
			strBarText = strBarText+" ("+ownerName+")" ;
		}
		setListAdapter(mFriendsAdapter);
		
        TextView storyFriendsListBar = (TextView) findViewById(R.id.storyFriendsListBar) ;
		storyFriendsListBar.setText(strBarText);
        UtilityFunctions.setMenuState(this);
        // The receiver is recreated on every resume, replacing the last, and unregistered in onDestroy.
        mMessageReceiver = UtilityFunctions.createLocalBroadcastReceiver(this,mMessageReceiver) ;
        // Every cursor read above was closed as it was used, so the helper can be closed here; the
        // next resume opens a new one.
        mDbHelper.close() ;
    }
    
    // Button clicks top Header
    // Used to navigate from List Activities
    public void topHeaderButtonClick(View v) {
    	mBS.topHeaderNavigation(mContext, this.getClass(), v);
    }
    /**
     * Holds the rows in the order they were added, and uses each position as its item id. Every
     * addItem notifies the list.
     */
    public class FriendsAdapter extends BaseAdapter {
		private ArrayList<ListItemData> mData = new ArrayList<ListItemData>();
		private LayoutInflater mInflater;
		private boolean mStoryOwner;

		public FriendsAdapter(boolean isStoryOwner) {
			mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mStoryOwner = isStoryOwner;
		}
		public void addItem(final ListItemData item) {
			mData.add(item);
			notifyDataSetChanged();
		} 
		@Override
		public int getCount() {
			return mData.size();
		} 
		@Override
		public ListItemData getItem(int position) {
			return mData.get(position);
		} 
		@Override
		public long getItemId(int position) {
			return position;
		} 
		/**
		 * Reuses rows through the ViewHolder stored in each view's tag, and picks the owner or
		 * non-owner row layout once, when the row is inflated.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			final ListItemData data = mData.get(position);
			if (convertView == null) {
				holder = new ViewHolder();
				if (mStoryOwner) {
					convertView = mInflater.inflate(R.layout.story_friends_adapter_content_owner, null);									
				} else {
					convertView = mInflater.inflate(R.layout.story_friends_adapter_content, null);				
				}
				holder.tvName = (TextView)convertView.findViewById(R.id.tvFriendName);
				holder.tvStatus = (TextView)convertView.findViewById(R.id.tvStatus);
				holder.cbInvite = (CheckBox) convertView.findViewById(R.id.cbInvite);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder)convertView.getTag();
				// The listener is detached before setChecked; otherwise setting a recycled box
				// from the new row's data would fire checkListener with the old row's tag and
				// overwrite that row's selection.
				holder.cbInvite.setOnCheckedChangeListener(null);
			}
			holder.tvName.setText(data.name);
			if (mStoryOwner) {
				// userId 0 marks a friend with no participant record. Such a row shows its
				// invitation status name or "-", and its box is disabled once the story is
				// Terminated.
				if (data.userId == 0) {
					InvitationStatus invitationStatus = data.invitationStatus ;
					if (invitationStatus != null) {
						holder.tvStatus.setText(invitationStatus.name());
					} else {
						holder.tvStatus.setText("-");
					}
					holder.cbInvite.setChecked(data.selected);
	                StoryStatus storyStatus = StoryStatus.reverseLookup(mStory.storyStatusId) ;
	        		if (storyStatus.equals(StoryStatus.Terminated)) {
	        			holder.cbInvite.setEnabled(false) ;        			
	        		} 
				} else {
					// It is a user already registered in the system. The box shows the row's data,
					// whatever a recycled view showed before.
					holder.cbInvite.setChecked(data.selected);
					holder.cbInvite.setVisibility(View.VISIBLE);
					holder.tvStatus.setVisibility(View.INVISIBLE);
				    // The player controls are found in the list's parent and shown as soon as any
				    // checkable row is bound.
				    RelativeLayout rlPlayerControls = (RelativeLayout) ((View)mList.getParent())
							.findViewById(R.id.rlPlayerControls);
				    rlPlayerControls.setVisibility(View.VISIBLE);	
				}
			} else {
				// Participants who aren't friends, other than the current user, are offered for
				// invitation, ticked as their data says (set when the list is read).
				if (!data.participantIsFriend 
						&& data.userId != UserProfile.getInstance(mContext).getUserId() ) {
					holder.cbInvite.setChecked(data.selected); 
					holder.cbInvite.setVisibility(View.VISIBLE);
					holder.tvStatus.setVisibility(View.INVISIBLE);
				    RelativeLayout rlPlayerControls = (RelativeLayout) ((View)mList.getParent())
							.findViewById(R.id.rlPlayerControls);
				    rlPlayerControls.setVisibility(View.VISIBLE);	
				} else {
					// Friends and the current user get no box, only the text "me" or "Friend". The
					// box is cleared while no listener is attached, so the row's data keeps its
					// value.
					holder.cbInvite.setVisibility(View.GONE);                                        									
					holder.cbInvite.setChecked(false); 
					holder.tvStatus.setVisibility(View.VISIBLE);
					if (data.userId == UserProfile.getInstance(mContext).getUserId() ) {
						holder.tvStatus.setText("me");
					} else {
						holder.tvStatus.setText("Friend");
					}
				}
			}
			// The tag and listener are set only after every setChecked above, so only the user's
			// taps reach checkListener.
			holder.cbInvite.setTag(data);
            holder.cbInvite.setOnCheckedChangeListener(checkListener);
			return convertView;
		}
    }
    public static class ViewHolder {
    	TextView tvName;
        TextView tvStatus;
        CheckBox cbInvite;
    }
    /**
     * One list row. friendId 0 means it didn't come from a friend record, userId 0 means there is
     * no numeric participant user id, and a null invitationStatus means no invitation.
     */
    public static class ListItemData {
    	int friendId;
        String name;
        boolean selected ;
        int userId;
        boolean participantIsFriend ;
        InvitationStatus invitationStatus ;
    }    

}
