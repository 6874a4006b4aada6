/*
 * Shows the story library as a FragmentTabHost with one StoriesLibraryFragment per story status:
 * Live, Completed and Editing, plus Terminated when not in public story mode. onCreate builds the
 * tabs and a status-to-index map, which later lookups use to select a tab by status. The tab
 * listener saves the chosen status into the stored PublicStoriesFilter and highlights the selected
 * tab. onResume swaps the public/private switch views, registers a local broadcast receiver that
 * onDestroy unregisters, and marks this activity visible. Switching mode, or a search whose
 * fragment is missing, restarts the activity so the tab set is rebuilt.
 */
package au.com.zalnevio.packwriters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;

import au.com.zalnevio.packwriters.Shared.PublicStoriesFilter;
import au.com.zalnevio.packwriters.Shared.StoryStatus;
import au.com.zalnevio.packwriters.util.UtilityFunctions;

import java.util.ArrayList;
import java.util.HashMap;

public class StoriesLibraryTabActivity extends FragmentActivity {
	private FragmentTabHost mTabHost;
	private Context mContext;
	private Drawable mOriginalTabWidgetBackground;
	int mCurrentTab;
	/**
	 * Static reference to the most recently created instance, assigned in onCreate.
	 */
	public static Activity mActivity;
	private BroadcastReceiver mMessageReceiver;
	/**
	 * Filled in onCreate with the index each status tab was added at; a status with no tab has no
	 * entry.
	 */
	private HashMap<StoryStatus, Integer> mStoryStatusesToTabIndexes;
	private StoryStatus mRequestedStatus;
	/**
	 * Read once in onCreate, so a mode change only takes effect when the activity is recreated.
	 */
	private boolean mPublicStoryMode;
	private BusinessServices mBS;
	private Resources mRes;
	/**
	 * Holds the added tab specs in tab order; its size bounds the listener's recolouring loop.
	 */
	ArrayList<TabSpec> mAllTabSpecs = new ArrayList<TabSpec>();
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        mContext =  this;
        mBS = new BusinessServices();
        mActivity = this;
        
		this.setContentView(R.layout.stories_library_tab);
		
		// Loaded before any tabs are added, so the start tab below uses the status saved before
		// this instance existed.
		PublicStoriesFilter publicStoriesFilter = new PublicStoriesFilter(mContext).load();

		mTabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
        mTabHost.setup(this, getSupportFragmentManager(), android.R.id.tabcontent);
        mRes = this.getResources();
        mStoryStatusesToTabIndexes = new HashMap<StoryStatus, Integer>();
		mPublicStoryMode = mBS.getPublicStoryMode(mContext);
        
		mTabHost.setOnTabChangedListener(new OnTabChangeListener() {

			@Override
			public void onTabChanged(String tabId) {
				mCurrentTab = mTabHost.getCurrentTab();
				// Store the current tab so that we can open this once this
				// activity has been re-created
				if (mCurrentTab < 2) {
					PublicStoriesFilter filter = new PublicStoriesFilter(mContext).load();
					// Only the first two tabs persist their status: tab 0 looks up code 1 and tab
					// 1 looks up code 2.
					filter.storyStatus = StoryStatus.reverseLookup(mCurrentTab+1);
					filter.save();
				}

				// The default background is captured lazily from child 0 on the first change,
				// before this listener recolours anything, and is reused to reset unselected tabs.
				if(mOriginalTabWidgetBackground == null){
					// Region Setting Tab widget color
					mOriginalTabWidgetBackground = mTabHost.getTabWidget()
							.getChildAt(0).getBackground();
				}
				// set rose color to widget
				mTabHost.getTabWidget()
						.getChildAt(mCurrentTab)
						.setBackgroundColor(mRes.getColor(R.color.roseColor));
				// reset other tab to default color
				for (int i = 0; i < mAllTabSpecs.size(); i++) {
					if (i != mCurrentTab) {
						mTabHost.getTabWidget().getChildAt(i)
								.setBackgroundDrawable(mOriginalTabWidgetBackground);
					}
				}
			}
		});
		
		// LayoutParams height is in pixels, so every tab indicator is 75 px regardless of screen
		// density.
		final int tabHeight = 75;

		// Should we use Resources.getStringResource here??? However this
		// can only be used from
		// Activity so it will be easier to stick with the enum.
		TabSpec liveStoryTab = mTabHost.newTabSpec(StoryStatus.Live.name())
				.setIndicator(StoryStatus.Live.name());
		mAllTabSpecs.add(liveStoryTab);
		Bundle liveBundle = new Bundle();
		// The fragment reads its status from this argument.
		liveBundle.putString("storyStatus", StoryStatus.Live.toString());
		mTabHost.addTab(liveStoryTab, StoriesLibraryFragment.class, liveBundle);
		// The child just added is the last one, so childCount - 1 addresses the new indicator.
		mTabHost.getTabWidget()
				.getChildAt(mTabHost.getTabWidget().getChildCount() - 1)
				.getLayoutParams().height = tabHeight;
		// These indexes must match the order of the addTab calls above.
		mStoryStatusesToTabIndexes.put(StoryStatus.Live, 0);
		
		TabSpec completedStoryTab = mTabHost.newTabSpec(
				StoryStatus.Completed.name()).setIndicator(
				StoryStatus.Completed.name());
		mAllTabSpecs.add(completedStoryTab);
		Bundle completedBundle = new Bundle();
		completedBundle.putString("storyStatus", StoryStatus.Completed.toString());
		mTabHost.addTab(completedStoryTab, StoriesLibraryFragment.class, completedBundle);
		mTabHost.getTabWidget()
				.getChildAt(mTabHost.getTabWidget().getChildCount() - 1)
				.getLayoutParams().height = tabHeight;
		mStoryStatusesToTabIndexes.put(StoryStatus.Completed, 1);
		
		TabSpec editingStoryTab = mTabHost.newTabSpec(
				StoryStatus.Editing.name()).setIndicator(
				StoryStatus.Editing.name());
		mAllTabSpecs.add(editingStoryTab);
		Bundle editingBundle = new Bundle();
		editingBundle.putString("storyStatus", StoryStatus.Editing.toString());
		mTabHost.addTab(editingStoryTab, StoriesLibraryFragment.class, editingBundle);
		mTabHost.getTabWidget()
				.getChildAt(mTabHost.getTabWidget().getChildCount() - 1)
				.getLayoutParams().height = tabHeight;
		mStoryStatusesToTabIndexes.put(StoryStatus.Editing, 2);

		// If the user isn't in publicStories mode then we need to show a 4th
		// tab which is for 'Terminated' stories.
		if(!mPublicStoryMode){
			TabSpec terminatedStoryTab = mTabHost.newTabSpec(
					StoryStatus.Terminated.name()).setIndicator(
					StoryStatus.Terminated.name());
			mAllTabSpecs.add(terminatedStoryTab);
			Bundle terminatedBundle = new Bundle();
			terminatedBundle.putString("storyStatus", StoryStatus.Terminated.toString());
			mTabHost.addTab(terminatedStoryTab, StoriesLibraryFragment.class, terminatedBundle);
			mTabHost.getTabWidget()
					.getChildAt(mTabHost.getTabWidget().getChildCount() - 1)
					.getLayoutParams().height = tabHeight;
			mStoryStatusesToTabIndexes.put(StoryStatus.Terminated, 3);
		}
		
		// If we have just switched to public story mode, then we will start on the tab that was selected
		// from where we came from
		if(mPublicStoryMode){
			// Public mode has only two persisted statuses, so any saved status other than Live
			// selects tab 1 (Completed).
			if(publicStoriesFilter.storyStatus.equals(StoryStatus.Live)){
				mTabHost.setCurrentTab(0);
			}else{
				mTabHost.setCurrentTab(1);	
			}
		}else{
			mTabHost.setCurrentTab(0);
		}
			
		// We need to change the menu state here as it will only be changed in the OnResume on this activity normally
		UtilityFunctions.setMenuState(this);
    }
    
    @SuppressLint("CutPasteId")
	@Override
	public void onResume(){
    	super.onResume();

    	LinearLayout llSwitchPublic = (LinearLayout)findViewById(R.id.llSwitchPublic);
    	LinearLayout llSwitchPrivate = (LinearLayout)findViewById(R.id.llSwitchPrivate);
    	// Public mode shows the "switch to private" control and a search link; private mode shows
    	// only the "switch to public" control.
    	if(mPublicStoryMode) {
    		llSwitchPublic.setVisibility(View.GONE);
    		llSwitchPrivate.setVisibility(View.VISIBLE);
    		TextView tvSearch = (TextView)findViewById(R.id.tvSearch);
    		tvSearch.setVisibility(View.VISIBLE);
    		tvSearch.setOnClickListener(new OnClickListener(){
    			public void onClick(View v){
    				openSearchPanel();
    			}
    		});
    	}
    	else { 
    		llSwitchPublic.setVisibility(View.VISIBLE);
    		llSwitchPrivate.setVisibility(View.GONE);
    	}
    	
		// HashMap.get returns null for a status without a tab, such as Terminated in public mode,
		// and the current tab is then left alone.
		if(mStoryStatusesToTabIndexes.get(mRequestedStatus) != null){
			mTabHost.setCurrentTab(mStoryStatusesToTabIndexes.get(mRequestedStatus));
		}
		
    	TextView tvPublicStatus = (TextView)findViewById(R.id.tvPublicStatus);
    	// The label reads the mode again from BusinessServices rather than the cached field.
    	if(mBS.getPublicStoryMode(mContext)){
    		tvPublicStatus.setText(mContext.getString(R.string.publicStoriesText));
    	}
    	else{
    		tvPublicStatus.setText(mContext.getString(R.string.privateStoriesText));
    	}
    	
		// The returned receiver is kept so onDestroy can unregister it.
		mMessageReceiver = UtilityFunctions.createLocalBroadcastReceiver(mContext, mMessageReceiver);
		
		VisibleActivityApplication.setVisibleActivity(this);
		
	}
		
	public void openSearchPanel(){
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Any dialog already showing under the "dialog" tag is removed in the same transaction, so
        // only one search panel exists.
        Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        // Adding to the back stack lets Back undo the transaction and dismiss the panel.
        ft.addToBackStack(null);
        PublicStoriesSearchPanelDialog searchPanel = PublicStoriesSearchPanelDialog.newInstance();
        searchPanel.show(ft, "dialog");
	}
	
	public void pageResults(View view){
		// The fragment is chosen by the saved filter's status name, which matches the tab tag
		// given in onCreate.
		PublicStoriesFilter filter = new PublicStoriesFilter(mContext).load();
		StoriesLibraryFragment storiesLibraryFragment = (StoriesLibraryFragment) getSupportFragmentManager()
				.findFragmentByTag(filter.storyStatus.name());
		storiesLibraryFragment.pageResults(view);
	}
	
	public void onPublicSearchPerformed(PublicStoriesFilter filter){
		// A null filter means refresh with the saved filter and keep the current page; a new
		// filter is saved and paging restarts at page 1.
		boolean resetPaging = false;
		if(filter == null) {
			filter = new PublicStoriesFilter(mContext).load();
		} else {
			filter.save();
			resetPaging = true;
		}
		StoriesLibraryFragment storiesLibraryFragment = (StoriesLibraryFragment) getSupportFragmentManager()
				.findFragmentByTag(filter.storyStatus.name());
		if(storiesLibraryFragment != null) {
			storiesLibraryFragment.mStoryStatusId = filter.storyStatus.toString();
			// Clearing the last update time makes the fragment treat the following
			// getPublicStories call as a fresh fetch.
			storiesLibraryFragment.mLastPublicStoriesUpdate = null;
			if(resetPaging){
				storiesLibraryFragment.mResultsPage = 1;
			}
			storiesLibraryFragment.getPublicStories();
			mTabHost.setCurrentTab(mStoryStatusesToTabIndexes.get(filter.storyStatus));
		}
		// If the storiesLibraryFragment was null then the 'Public' mode has changed so we need to re-spin the 
		// tabs.
		else {
			// Relaunching and finishing rebuilds the tabs for the current mode, because onCreate
			// decides the tab set.
			Intent intent = new Intent(mContext, StoriesLibraryTabActivity.class);
		    startActivity(intent);
		    StoriesLibraryTabActivity.this.finish();	
		}
	}
	
	protected void onPause(){
		super.onPause();
		// Clears the visible-activity record that onResume set.
		VisibleActivityApplication.activityPaused();
	}
	
	protected void onDestroy(){
		// Unregisters before super.onDestroy, using the receiver stored in onResume.
		UtilityFunctions.unregisterLocalBroadcastReceiver(this, mMessageReceiver);
		super.onDestroy();
	}
	
	public void menuItemClicked(View view){
		// The view tag selects the action; a view without a tag would throw on equals.
		String tag = (String)view.getTag();
		if(tag.equals("startStory")) {
			Intent intent = new Intent(mContext, StartStoryActivity.class);
		    startActivity(intent);
		}
		else if(tag.equals("refreshData")) {
			// Public mode reruns the saved search in place, while private mode asks
			// BusinessServices to refresh from the server.
			if(mPublicStoryMode) onPublicSearchPerformed(null);
			else mBS.refreshDataFromServer(mContext, false);
		}
		else if(tag.equals("switchPrivate")) {
			// The new mode is saved before the relaunch so the new instance's onCreate reads it.
			mBS.setPublicStoryMode(mContext, false);
			Intent intent = new Intent(mContext, StoriesLibraryTabActivity.class);
		    startActivity(intent);	
		    StoriesLibraryTabActivity.this.finish();	
		}
		else if(tag.equals("switchPublic")) {
			mBS.setPublicStoryMode(mContext, true);
			Intent intent = new Intent(mContext, StoriesLibraryTabActivity.class);
		    startActivity(intent);	
		    StoriesLibraryTabActivity.this.finish();	
		}
	}
	
	public void startStoryOnClick(View view){
		Intent intent = new Intent(mContext, StartStoryActivity.class);
	    startActivity(intent);
	}
	
	public void topHeaderButtonClick(View view){
		// Passes this class so BusinessServices can act on the header button relative to the
		// current screen.
		mBS.topHeaderNavigation(mContext, this.getClass(), view);
	}
}
