/*
 * Lists stories in one of two modes: private stories read from the local SQLite store for one
 * status, or public stories fetched a page at a time from a REST service with Volley. onCreateView
 * settles the status and mode, and onResume picks the path: it queries the database and binds a
 * cursor adapter, or it reuses a recent public list or calls getPublicStories. getPublicStories
 * either starts the request, whose callbacks fill mPublicStories and call populatePublicStories,
 * or shows a retry dialog that leads to checkInternetConnectionAgain. Row clicks open an action
 * dialog for the chosen story. onPause and onStop release the adapter, cursors and database
 * helper.
 */
package au.com.zalnevio.packwriters;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import au.com.zalnevio.packwriters.DAL.SQLiteAccess;
import au.com.zalnevio.packwriters.Shared.PublicStoriesFilter;
import au.com.zalnevio.packwriters.Shared.Story;
import au.com.zalnevio.packwriters.Shared.StoryStatus;
import au.com.zalnevio.packwriters.Shared.UserProfile;
import au.com.zalnevio.packwriters.util.ServiceURLBuilder;
import au.com.zalnevio.packwriters.util.UtilityFunctions;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoriesLibraryFragment extends ListFragment {

	
	private TextView         mEmtpyResultsTextView;
	private Context          mContext;
	private SQLiteAccess     mDbHelper;
	private BusinessServices mBS;
	private ProgressDialog   mProgressDialog;
	/**
	 * mTotalStories holds the count of the list currently shown and is read by
	 * showStartStoryButton; mClickedStoryId is the local id of the tapped story, or 0 when a
	 * public story has no local copy.
	 */
	private int              mTotalStories, mClickedStoryId;
	private String[]         mStoryActions, mStoryStatusStrings;
	private View             mHeader;
	private Cursor           mStoriesCursor;
	private SimpleCursorAdapter mStoriesCursorAdapter;
	public String            mStoryStatusId;
	private ArrayList<Story> mPublicStories;
	/**
	 * Page number sent to the server; it starts at 1 and only pageResults changes it, never taking
	 * it below 1.
	 */
	public int               mResultsPage;
	/**
	 * mIsMoreResults comes from the response's "IsMore" flag and decides whether the Next button
	 * is shown; mPublicStoryMode chooses between the server list and the local database.
	 */
	private boolean          mIsMoreResults, mPublicStoryMode;
	/**
	 * Maps each private list row (position minus the header) to its local story _id, and is filled
	 * lazily as rows are bound.
	 */
	private ArrayList<Integer> mStoryIdLookup = new ArrayList<Integer>();
	private CheckInternetAsyncTask checkInternetAsyncTask;
	/**
	 * Null means the public list must be fetched on the next resume; it is set when a request is
	 * issued and reset to null on any request or parse failure.
	 */
	public Calendar          mLastPublicStoriesUpdate;
	
		
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
                	
        mContext             = getActivity();
        mBS                  = new BusinessServices();
        mStoryStatusStrings  = new String[StoryStatus.values().length]; // holds a nice human readable list of all story statuses
        mPublicStories       = new ArrayList<Story>();
        mResultsPage         = 1;
        mIsMoreResults       = false;
        
    }
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// The stored mode applies unless the status argument overrides it below.
		mPublicStoryMode = mBS.getPublicStoryMode(mContext);
		Bundle arguments = getArguments();
		try {
			
			// A missing arguments bundle, or a missing "storyStatus" key, ends in a
			// NullPointerException from getString or equals, and the catch below then falls back
			// to Live.
			mStoryStatusId   = arguments.getString("storyStatus");
			
			// always set 'Editing' stories to private mode
			if (mStoryStatusId.equals(StoryStatus.Editing.toString())) {
				// Editing stories exist only locally, so this status always forces private mode
				// whatever the saved setting is.
				mPublicStoryMode = false;
			}
			
		}
		catch (NullPointerException n) {
			// no args passed for StoryStatusId, so 'Live' is default.
			mStoryStatusId = StoryStatus.Live.toString();
		}
		
		// Fills mStoryStatusStrings with every enum constant's name in declaration order; the
		// array was sized to StoryStatus.values().length in onCreate, so each index is written
		// exactly once.
		int count = 0;
		for (StoryStatus ss : StoryStatus.values()) {
			if (ss.toString().equals(mStoryStatusId)) {
				ss.name();
			}
			mStoryStatusStrings[count] = ss.name();
			count++;
		}

		return inflater.inflate(R.layout.stories_list, container, false);
		
	}
	
	
	public void getPublicStories() {
		
		if (UtilityFunctions.isInternetOn(mContext)) {
			
			// Any dialog tagged "dialog", such as an earlier retry prompt, is removed before the
			// progress dialog opens, so the two never show together.
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			Fragment prev = getFragmentManager().findFragmentByTag("dialog");
			if (prev != null) {
				try {
					// If the tagged fragment is not a StoriesLibraryDialog the cast fails and is
					// ignored, but the fragment is still removed by the transaction below.
					StoriesLibraryDialog d = (StoriesLibraryDialog) prev;				
					d.dismiss();
				}
				catch (Exception e) {
					// ignore failures dismissing the previous dialog
				}
				ft.remove(prev);
			}
			ft.commit();			
			
			mProgressDialog = ProgressDialog.show(mContext, "", "Getting Public Stories...", true);
			mProgressDialog.show();
			
			SyncPublicStoriesVolley();
			
			mLastPublicStoriesUpdate = Calendar.getInstance(); // store the time of the last update
		}
		else {
			
			// No internet connection
			setEmptyResults(true);
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			Fragment prev = getFragmentManager().findFragmentByTag("dialog");
			if (prev != null) {
				ft.remove(prev);
			}
			ft.addToBackStack(null);
			// Integer.valueOf requires mStoryStatusId to be a numeric string; the matching status
			// name is passed to the dialog so the retry prompt knows which tab it belongs to.
			DialogFragment newFragment = StoriesLibraryDialog.newInstance(UtilityFunctions.DIALOG_RETRY_INTERNET_CONNECTION, StoryStatus.reverseLookup(Integer.valueOf(mStoryStatusId)).name() );
			newFragment.show(ft, "dialog");			
		}		
		
	}
	
	
	public void checkInternetConnectionAgain() {
		mProgressDialog = ProgressDialog.show(mContext, "", "Checking internet connection...", true);
		mProgressDialog.show();		
		// The task waits one second if still offline, then calls getPublicStories again, which
		// either fetches or shows the retry dialog once more.
		checkInternetAsyncTask = (CheckInternetAsyncTask) new CheckInternetAsyncTask().execute();
	}
	
	
	@Override
    public void onResume() {
    	super.onResume();


		// Read on every resume because the view may have been recreated; setEmptyResults writes to
		// this view, so it must be set before getPublicStories or populatePrivateStories run.
		mEmtpyResultsTextView = (TextView)getListView().getEmptyView();

    	if (mPublicStoryMode) {
    		
    		/* check if:
    		 * 
    		 * 1. Public Stories have been fetched before AND
    		 * 
    		 * 2. the list is not considered old, and then DON'T sync, use the same data.
    		 */
    		if ((mLastPublicStoriesUpdate != null) && !mBS.publicStoriesListOld(mLastPublicStoriesUpdate)) {
    			// use existing data, or reset to empty if fetch returned empty last time
    			if (mPublicStories.size() > 0) {
    				populatePublicStories();
    			}
    			else {
    				setEmptyResults(false);
    			}
    			
    		}
    		else {

    			getPublicStories();
    			
    		}
    	}
    	else {
    		// Fetch stories with current status
            if (mDbHelper != null) {
            	// The previous helper and cursor are closed before new ones are opened, so
            	// repeated resumes do not leave database handles open.
            	mDbHelper.close();
            }
            mDbHelper        = new SQLiteAccess(mContext);
            mDbHelper.open();
            if (mStoriesCursor != null) {
            	mStoriesCursor.close();
            }
            mStoriesCursor = mDbHelper.fetchAllStories(mStoryStatusId);
            mTotalStories = mStoriesCursor.getCount();

            // if showing 'Live' stories, then also check for stories in 'Editing' status
            if (mStoryStatusId.equals(StoryStatus.Live.toString())) {
            	// Only on the Live tab, the count of Editing stories is shown as a reminder; this
            	// extra cursor is closed at once since nothing binds to it.
            	Cursor editingStoriesCursor = mDbHelper.fetchAllStories(StoryStatus.Editing.toString());
            	int editingStoriesCount = editingStoriesCursor.getCount();
                if(editingStoriesCount > 0) 
                {
                    Toast.makeText(mContext, "Stories in 'Editing' Status: " + editingStoriesCount, Toast.LENGTH_LONG).show();
                }
                editingStoriesCursor.close();
            }        
            
            populatePrivateStories();
    		
    	}
    	
    }
    
    
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
    	super.onListItemClick(l, v, position, id);
    	
    	// Position 0 is the header and the last getFooterViewsCount positions are footers; only
    	// rows in between map to stories, at index position - 1.
    	if (position > 0 && position < l.getCount() - l.getFooterViewsCount()) { // do nothing if header or footer is selected
    		
    		Story publicStory = null;
    		
    		if (mPublicStoryMode) {
    			
    			publicStory = mPublicStories.get(position-1);
    			
    			// is the selected public story already downloaded, need internal storyId
    			Story storedStory;
    			// Is story stored on local database?
    			storedStory = mBS.getStory(mContext, 0, publicStory.serverStoryId);
    			
    			if (storedStory.storyId != 0) {
    				mClickedStoryId = storedStory.storyId;
    			}
    			else {
    				mClickedStoryId = 0;
    			}

    			// cache Story entries - it will be needed for various settings in StoryActivity for public stories
    			VisibleActivityApplication.cacheStory(publicStory);
    			
    		}
    		else {
    			// The id was recorded by the view binder when this row was bound, so the row must
    			// have been displayed before it can be clicked.
    			mClickedStoryId = mStoryIdLookup.get(position-1);
    		}
    		
    		// publicStory stays null in private mode, so the action list is built from the local
    		// id alone there.
    		mStoryActions = mBS.getStoryActions(mContext, mClickedStoryId, publicStory);
        	
        	FragmentTransaction ft = getFragmentManager().beginTransaction();
			Fragment prev = getFragmentManager().findFragmentByTag("dialog");
			if (prev != null) {
				ft.remove(prev);
			}
			ft.addToBackStack(null);
			DialogFragment newFragment = ListDialog.newInstance(mClickedStoryId, mStoryActions);
			newFragment.show(ft, "dialog");        	
    	}
    	
    }
    
    
    public void showStartStoryButton () {

    	Button bntStartStory = (Button)((Activity) mContext).findViewById(R.id.bntStartStory);

    	if (bntStartStory != null) {
    		// The start button appears only when the list is empty and the tab is Live; in public
    		// mode mTotalStories is the size of the fetched page.
    		if ((mTotalStories == 0) && mStoryStatusId.equals(StoryStatus.Live.toString())) {
    			bntStartStory.setVisibility(View.VISIBLE);
    		}
    		else {
    			bntStartStory.setVisibility(View.GONE);
    		}
    	}

    }    
    
    
    public void populatePublicStories() {

    	// Make sure search description is up to date
    	StoriesLibraryTabActivity parentActivity = (StoriesLibraryTabActivity)mContext;
    	TextView tvSearch = (TextView)parentActivity.findViewById(R.id.tvSearch);
    	PublicStoriesFilter filter = new PublicStoriesFilter(mContext).load();
    	String searchText = "Search";
    	
    	// A filter changed from its defaults shows as "Search[custom]", underlined like a link.
    	if (!filter.isDefaultConfig()) {
    		searchText += "[custom]";
    	}
		SpannableString content = new SpannableString(searchText);
		content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
    	tvSearch.setText(content);

    	// populate the listView with the stories
    	ListView listView = this.getListView();

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A null adapter means this ListView has not been populated yet, so header and footer are
        // added once; in public mode onPause keeps the adapter, which stops them being added again
        // after a resume.
        if (listView.getAdapter() == null) {
        	
        	// this is a new look, so need to add the headers and footers..
            // Add a header to listView
            View header = inflater.inflate(R.layout.stories_library_public_header, null);
            listView.addHeaderView(header);
            
            // Add a footer to listView
            View footer = inflater.inflate(R.layout.stories_library_public_footer, null);
            listView.addFooterView(footer);
            
        }

        try {
        	
        	View view = this.getView();
            Button btPreviousResults = (Button)view.findViewById(R.id.btPreviousResults);
            // Previous is shown only beyond page 1; Next follows the server's IsMore flag from the
            // last response.
            if (mResultsPage > 1) {
            	btPreviousResults.setVisibility(View.VISIBLE);
            }
            else {
            	btPreviousResults.setVisibility(View.GONE);
            }

            Button btNextResults = (Button)view.findViewById(R.id.btNextResults);
            if (mIsMoreResults) {
            	btNextResults.setVisibility(View.VISIBLE);
            }
            else {
            	btNextResults.setVisibility(View.GONE);
            }

        }
        catch (IllegalStateException e) {
        	// do nothing attempt to set visibility of footer buttons when current view fragment is no longer visible.
        }

        mTotalStories = mPublicStories.size();
        showStartStoryButton();
        
    	// A new adapter is built over the current mPublicStories each time, because the Volley
    	// callback replaces that list with a new object on every fetch.
    	PublicStoriesArrayAdapter adapter = new PublicStoriesArrayAdapter(mContext, mPublicStories);
    	listView.setAdapter(adapter);
    	
    }
    
    
    public void populatePrivateStories() {

    	// Prepares the private-mode empty message before the adapter is set.
    	setEmptyResults(false);
        
    	// populate the listView with the stories
    	mTotalStories = mStoriesCursor.getCount();
    	ListView listView = this.getListView();
    	Log.d("StoryWriters", "Number of header views=" + listView.getHeaderViewsCount());
    	int headersCount = listView.getHeaderViewsCount();
    	// A header is inflated when none exists yet or when the ListView has none, as happens
    	// after the view is recreated; otherwise the existing header is kept.
    	if (mHeader==null || headersCount==0) {
    		Log.d("StoryWriters", "header is null or zero headers in listView, so inflating");
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mHeader = inflater.inflate(R.layout.stories_list_header, null);
            listView.addHeaderView(mHeader);
    	}
    	
        // set "Begin your first story" button visible if no stories, only if 'Live' setting
        showStartStoryButton();

    	// Cleared because the new cursor may order rows differently; the binder refills it as each
    	// title is bound.
    	mStoryIdLookup.clear();
        String[] from = new String[] {"title", "totalEntries", "ownerUserId"};
        // All three mapped columns are handled by the binder below, which reads further columns
        // such as _id, entriesLimit, lastEntryUserId and friendName from the same row.
        mStoriesCursorAdapter = new SimpleCursorAdapter(mContext,R.layout.stories_adapter_content, mStoriesCursor, from, new int[] {R.id.storyTitle, R.id.storyProgressPercent, R.id.storyLeaderName});
        setListAdapter(mStoriesCursorAdapter);
        
        mStoriesCursorAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            
        	// Returning true means the view was set here; false leaves the column to the adapter's
        	// default text binding.
        	public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
            	String[] allColumnNames = cursor.getColumnNames();
            	
            	String columnName = cursor.getColumnName(columnIndex);
            	
            	if ("title".equals(columnName)) {
            		
            		TextView tv = (TextView)view;
            		tv.setText(cursor.getString(columnIndex));
            		
            		// for usability, pre-cache the story id at its row's position so relationship to listview row is easy to manage
            		Integer storyId = Integer.valueOf(cursor.getString(Arrays.asList(allColumnNames).indexOf("_id")));
        			while (mStoryIdLookup.size() <= cursor.getPosition()) mStoryIdLookup.add(0);
        			// Pads with zeros up to the cursor position before setting, so rows bound out
        			// of order still land at the right index; binding position 3 into an empty
        			// list adds four zeros and then sets index 3.
        			mStoryIdLookup.set(cursor.getPosition(), storyId);
        			
                	if (mStoryStatusId.equals(StoryStatus.Live.toString())) {
        				Integer lastEntryUserId = 0;
        				
        				try {
        					// A null or non-numeric column throws NumberFormatException, which
        					// leaves lastEntryUserId at 0.
        					lastEntryUserId = Integer.valueOf(cursor.getString(Arrays.asList(allColumnNames).indexOf("lastEntryUserId")));
        				}
        				catch (NumberFormatException n) {
        				}

                		// highlight the story if the last entry is not by the current (local) user id
                		if (lastEntryUserId != UserProfile.getInstance(mContext).getUserId()) {
                    		tv.setTextColor(getResources().getColor(R.color.greenColor));
                    		tv.setTypeface(null,Typeface.BOLD);                			
                		}
                	}        			
            		
            		return true;
            		
            	}
            	else if ("totalEntries".equals(columnName)) {
            		
            		int totalEntries  = cursor.getInt(Arrays.asList(allColumnNames).indexOf("totalEntries"));
            		int maxEntries    = cursor.getInt(Arrays.asList(allColumnNames).indexOf("entriesLimit"));
            		TextView tv = (TextView)view;
            		// Entries used as a percentage of the limit, formatted with at most one
            		// decimal: 7 of 20 gives "35%", and 1 of 3 gives 33.33, shown as "33.3%".
            		float progressPercent = ((float)totalEntries / (float)maxEntries) * 100f;
                	DecimalFormat df = new DecimalFormat("#.#");
                	String outText = df.format(progressPercent);
            		tv.setText(outText + "%");
            		
            		return true;
            		
            	}
            	else if ("ownerUserId".equals(columnName)) {
            		
            		TextView tv = (TextView)view;
            		String storyLeaderName;
            		
            		// if the story leader is the current user, then show their name
            		int ownerUserId = cursor.getInt(Arrays.asList(allColumnNames).indexOf("ownerUserId"));
            		// The current user's own display name comes from the profile; for anyone else
            		// the friendName column from the query is used.
            		if (ownerUserId == UserProfile.getInstance(mContext).getUserId()) {
            			storyLeaderName = UserProfile.getInstance(mContext).getDisplayName();
            		}
            		else {
                		// if the story leader is someone else, then get their name, stored on local friends table
            			storyLeaderName = cursor.getString(Arrays.asList(allColumnNames).indexOf("friendName"));
            		}
                	tv.setText(storyLeaderName);            		
                	
            		return true;
            		
            	}
            	else {
            		return false;
            	}            	
            }

        });
        
    	
    }
    
    
    @Override
    public void onPause() {
    	super.onPause();

    	// Cancelling stops onPostExecute from running, so no fetch or dialog is started after the
    	// fragment is paused.
    	if (checkInternetAsyncTask != null) {
    		checkInternetAsyncTask.cancel(true);
    	}    	
    	if(mProgressDialog != null) {
    		mProgressDialog.dismiss();
    	}
    	mProgressDialog = null;

    	// Private mode drops the adapter here because onResume rebuilds the cursor and adapter;
    	// public mode keeps its adapter so the cached list can be shown again.
    	if (!mPublicStoryMode) {
    		// always release the listview adapter
    		setListAdapter(null);
    		
    	}
    	
    }
    
    
    @Override
    public void onStop() {
    	super.onStop();

    	if (!mPublicStoryMode) {
    		// we are leaving this activity, so tidy up cursors etc
    		try {
        		// The adapter's cursor, mStoriesCursor and the helper are closed in that order;
        		// any exception while closing is swallowed so onStop always completes.
        		if (mStoriesCursorAdapter != null) {
    	    		mStoriesCursorAdapter.getCursor().close();
    	    		mStoriesCursorAdapter = null;
        		}
	    		if (mStoriesCursor != null) { 
	    			mStoriesCursor.close();
	    		}
	    		if (mDbHelper != null) { 
	    			mDbHelper.close();
	    		}    			
    		}
    		catch (Exception e) {
    		}
    	}
    }    
    
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
		// Detaches the adapter from the ListView that is being destroyed.
		setListAdapter(null);
    }
    
    
    /*
     * Fetch the previous or next page of results from the server
     */
    public void pageResults(View view) {
    	
    	// The button's tag picks the direction: "next" moves forward, and any other tag moves back
    	// but stops at page 1, so Previous on page 1 simply refetches page 1.
    	String nextOrPrevious = (String)view.getTag();
    	if (nextOrPrevious.equals("next")) {
    		mResultsPage++;
    	}
    	else {
    		if (mResultsPage > 1) {
    			mResultsPage--;
    		}
    	}
    	
    	// fetch the data using the Volley library
    	getPublicStories();
    	
    }
    
    
    /**
     * A connection error takes priority; otherwise public mode tells an empty search apart from
     * being offline, and private mode has a single message.
     */
    private void setEmptyResults(boolean connectionError) {
    	
    	mEmtpyResultsTextView.setVisibility(View.VISIBLE);
    	
    	String msg;
    	if (mPublicStoryMode) {
    		if (connectionError) {
    			msg = "There a problem connecting to the server, try Refreshing";
    		}
    		else if (UtilityFunctions.isInternetOn(mContext)) {
    			msg = "No public stories have been found which match your search criteria";
    		}
    		else {
    			msg = "Internet connection not detected";
    		}
    	}
    	else {
        	msg = "No stories found in this section";    		
    	}
    	mEmtpyResultsTextView.setText(msg);
    	
    }
    
    
    public class PublicStoriesArrayAdapter extends ArrayAdapter<Story> {
    	private final Context context;
    	private final ArrayList<Story> values;
    	
    	public PublicStoriesArrayAdapter(Context context, ArrayList values) {
    		// The list is handed to ArrayAdapter itself, so getCount and getItem follow
    		// mPublicStories as it was when this adapter was created.
    		super(context, R.layout.stories_public_adapter_content, values);
    		this.context = context;
    		this.values  = values;
    	}
    	
    	@Override
    	public View getView(int position, View convertView, ViewGroup parent) {
    		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    		// A new row is inflated on each call, so views set below, such as the hidden "Mine"
    		// label, start from the layout's defaults for every row.
    		View rowView = inflater.inflate(R.layout.stories_public_adapter_content, parent, false);
    		Story story = values.get(position);

    		TextView tvStoryTitle = (TextView)rowView.findViewById(R.id.tvStoryTitle);
    		tvStoryTitle.setText(story.title);
    		
    		// highlight the story if the last entry is not by the current (local) user id
    		if (story.lastEntryUserId != UserProfile.getInstance(mContext).getUserId()) {
    			tvStoryTitle.setTextColor(getResources().getColor(R.color.greenColor));
    			tvStoryTitle.setTypeface(null,Typeface.BOLD);
    		}
    		
    		if (story.ownerUserId == UserProfile.getInstance(mContext).getUserId()) {
    			TextView tvMine = (TextView)rowView.findViewById(R.id.tvMine);
    			tvMine.setVisibility(View.VISIBLE);
    		}
    		
    		TextView tvGenre = (TextView)rowView.findViewById(R.id.tvGenre);
    		tvGenre.setText(BusinessServices.getGenreName(story.genreId));

    		TextView tvProgress = (TextView)rowView.findViewById(R.id.tvProgress);
    		// Same percentage rule as private rows, taken from the server's entry count and limit.
    		float progressPercent = ((float)story.totalEntries / (float)story.entriesLimit) * 100f;
        	DecimalFormat df = new DecimalFormat("#.#");
        	String outText = df.format(progressPercent);
    		tvProgress.setText(outText + "%");

    		TextView tvParticipants = (TextView)rowView.findViewById(R.id.tvParticipants);
    		// Concatenating with an empty string makes setText take text rather than treat the int
    		// as a resource id.
    		tvParticipants.setText("" + story.participantCount);

    		return rowView;
    	}
    }	
    

    private void SyncPublicStoriesVolley() {
    	
    	// Reads the saved search filter, which supplies genres, title, sort settings and status
    	// for the query.
    	PublicStoriesFilter filter = new PublicStoriesFilter(mContext).load();
    	
		/*
		 * calculate the following:
		 * 1. storiesOfUserId
		 */
		int storiesOfUserId = 0;
		if (filter.myStories) {
			storiesOfUserId = UserProfile.getInstance(mContext).getUserId();
		}
		
		// 2. sort direction
		String sortDirection = "DESC";
		// "Old" and "Low" sort ascending, and every other choice, including any unexpected value,
		// sorts descending.
		if (filter.sortDirection.equals("Old") || filter.sortDirection.equals("Low")) {
			sortDirection = "ASC";
		}
    	
    	// Emptied before the request so an old page is not shown as current while the request is
    	// in flight.
    	mPublicStories = new ArrayList<Story>();

        String url;
        
		try {
			// The multi-argument URI constructor quotes illegal characters in the query, while the
			// title is URL-encoded first because it is free text that may contain & or =.
			URI uri = new URI("http", null, ServiceURLBuilder.serverHost("service.example"), ServiceURLBuilder.serverPort(80), "/StoryServices.svc/rest/ListPublicStories", 
					"fromUserId=" + UserProfile.getInstance(mContext).getUserId() + "&deviceID=" + mBS.getDeviceId(mContext) + 
					"&storiesOfUserId=" + storiesOfUserId + "&genres=" + filter.genres  + "&title=" + UtilityFunctions.URLEncode(filter.title) + 
					"&sortType=" + filter.sortType + "&sortDirection=" + sortDirection + "&storyStatusId=" + filter.storyStatus.toString() + 
					"&page=" + mResultsPage, null);
			
			url = ServiceURLBuilder.encodedURL(uri);
			
	        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST, url, null,
	                new Response.Listener<JSONObject>() {

	                    @Override
	                    public void onResponse(JSONObject jsonObject) {

	        				try {
	        					
	        					// Stored before parsing stories, so the Next button state is
	        					// updated even when the page has no stories.
	        					mIsMoreResults = UtilityFunctions.jsonToBoolean(jsonObject.getString("IsMore"));
	        					
	        					// Decompose the JSON array structure which should be returned into stories and entries
	        					JSONArray flatStories = jsonObject.getJSONArray("FlatStories");
	        					
	        					// A fresh list is filled from the response; stories get local id
	        					// 0, and onListItemClick resolves the real local id on tap.
	        					mPublicStories = new ArrayList<Story>();
	        					
	        					for(int i=0; i<flatStories.length(); i++) {
	        						
	        						JSONObject flatStory = flatStories.getJSONObject(i);

	        						Story story = new Story();
	        						story.storyId              = 0; // No matching story id on local database
	        						story.serverStoryId        = flatStory.getInt("StoryId");
	        						story.ownerUserId          = flatStory.getInt("OwnerUserId");
	        						story.ownerDisplayName     = flatStory.getString("OwnerDisplayName");
	        						story.storyStatusId        = flatStory.getInt("StoryStatusId");
	        						story.title                = flatStory.getString("Title");
	        						story.genreId              = flatStory.getInt("GenreId");
	        						story.entriesLimit         = flatStory.getInt("EntriesLimit");
	        						story.instructions         = flatStory.getString("Instructions");
	        						story.entryLengthType      = flatStory.getString("EntryLengthType");
	        						story.entryLengthValue     = flatStory.getInt("EntryLengthValue");
	        						story.publicView           = UtilityFunctions.jsonToBoolean(flatStory.getString("PublicView"));
	            					story.dateCommenced        = UtilityFunctions.jsonToDate(flatStory.getString("DateCommenced"));
	            					story.dateCompleted        = UtilityFunctions.jsonToDate(flatStory.getString("DateCompleted"));
	        						story.lastUpdated          = UtilityFunctions.jsonToUnixTimestamp(flatStory.getString("UpdatedDate"));
	        						story.totalEntries         = flatStory.getInt("StoryEntryCount");
	        						story.participantCount     = flatStory.getInt("StoryParticipantCount");
	        						// LastEntryUserId may be missing from a story, in which case 0
	        						// is used.
	        						try {
	        							story.lastEntryUserId = flatStory.getInt("LastEntryUserId");
	        						}
	        						catch (JSONException je) {
	        							story.lastEntryUserId = 0;
	        						}

	        						// add the story to the array
	        						mPublicStories.add(story);

	        					}

	        					if (getView() == null) {
	        						return; // the fragment's views are gone: onResume shows these stories on return
	        					}
			                	// Sets the empty-view text; showing the stories depends on the
			                	// adapter set by populatePublicStories below.
			                	setEmptyResults(false);
		    					if(mProgressDialog != null) {
		    						mProgressDialog.dismiss();
		    					}	        					
	        					
				                // populate the stories list
				            	populatePublicStories();
	        					
	        				} catch (JSONException e) {
	        					e.printStackTrace();
	        					// A malformed response leaves the list as parsed so far and marks
	        					// the data stale so the next resume fetches again.
	        					mLastPublicStoriesUpdate = null; // fetch again on return
	        					setEmptyResults(true);
	        					if(mProgressDialog != null) {
	        						mProgressDialog.dismiss();
	        					}
	        				}

	                    }
	            }, 
	            new Response.ErrorListener() {
	                @Override
	                public void onErrorResponse(VolleyError error) {
	                	// Network or server errors are handled like parse errors: data is marked
	                	// stale, the error message is shown, and the progress dialog is closed.
	                	mLastPublicStoriesUpdate = null; // fetch again on return
	                	setEmptyResults(true);
	    				Toast.makeText(mContext, "Volley Error: " + error, Toast.LENGTH_LONG).show();
	    				if(mProgressDialog != null) {
	    					mProgressDialog.dismiss();
	    				}
	                }
	            }) {
		        @Override
		        public Priority getPriority() {
		            // HIGH priority makes Volley dispatch this request ahead of queued requests of
		            // lower priority.
		            return Priority.HIGH;
		        }	            
	        };

        // Put the request in the request queue
        VolleySingleton.getInstance(mContext).addToRequestQueue(UtilityFunctions.setRetryPolicy(jsObjRequest));

		} catch (URISyntaxException e1) {
			// Only reachable if the URI parts cannot form a valid URI; no request is sent, and the
			// progress dialog opened by getPublicStories is not dismissed on this path.
			e1.printStackTrace();
		}
		
	}
    
    
    /* takes a short time to check for internet connection
     * 
     * if no connection currently exists, will wait 1 second
     */
	private class CheckInternetAsyncTask extends AsyncTask<Void, Void, Void>{

	    @Override
	    protected Void doInBackground(Void... params) {
	    	
	    	// check if connected to internet
	    	if (!UtilityFunctions.isInternetOn(mContext))
	    	{
	    		// there is no internet, so wait briefly before checking again
	    		try {
					// Waits a second only when offline, giving the connection time to come up;
					// when already online it returns at once.
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
	    	}
			return null;

	    }

	    @Override
	    protected void onPostExecute(Void v) {
			// The checking dialog is closed before getPublicStories opens its own progress dialog
			// or the retry prompt.
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
			}
	    	getPublicStories();
	    	
	    }

	}
    
    
}
