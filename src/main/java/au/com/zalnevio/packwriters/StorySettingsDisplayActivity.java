/*
 * Shows one story's settings read-only and, for its owner, offers to edit or resume the story.
 * onCreate reads the "storyId" and "proceedToReadStory" extras. onResume loads the story, from the
 * application's cache when the id is 0 and otherwise through BusinessServices, then fills each
 * field; if any step throws, it shows a toast and finishes. menuItemClicked acts on the clicked
 * view's string tag. A resume that the entry limit blocks opens the dialog built in onCreateDialog
 * instead.
 */
package au.com.zalnevio.packwriters;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import au.com.zalnevio.packwriters.Shared.Story;
import au.com.zalnevio.packwriters.Shared.StoryStatus;
import au.com.zalnevio.packwriters.Shared.UserProfile;
import au.com.zalnevio.packwriters.util.UtilityFunctions;

public class StorySettingsDisplayActivity extends Activity {
	private BusinessServices mBS ;
	private Story mStory;
	private int mStoryId;
	/**
	 * When false, the read button is made invisible in onCreate.
	 */
	private boolean mButtonToReadStory ;
	private Context mContext;
	private BroadcastReceiver mMessageReceiver;

	
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.story_settings_display);
        UtilityFunctions.setMenuState(this);
        mContext = this ;
        Bundle bundle = getIntent().getExtras();
        // With no extras the catch leaves mStoryId at 0 and the flag false, so the cached story is
        // shown and the read button is hidden.
        try {
        	mStoryId = bundle.getInt("storyId") ;
            mButtonToReadStory = bundle.getBoolean("proceedToReadStory");
		} catch (NullPointerException e) {}
        if (!mButtonToReadStory) {
        	((Button)findViewById(R.id.btnReadStory)).setVisibility(View.INVISIBLE) ;
        }
        mBS = new BusinessServices();
    }
    @Override
    public void onResume() {
    	super.onResume() ;
    	try {
	        if (mStoryId == 0) {
	        	// story not started yet
	        	mStory = VisibleActivityApplication.getCachedStory() ;
	        } else {
	        	mStory = mBS.getStory(this,mStoryId,0) ;
	        }
	        TextView storySettingsDisplayBar = (TextView)findViewById(R.id.storySettingsDisplayBar) ;
	        // Any earlier " (Status: ...)" suffix is stripped before the current one is added, so
	        // repeated resumes don't stack them; "Settings (Status: Editing)" becomes "Settings
	        // (Status: Live)".
	        storySettingsDisplayBar.setText(storySettingsDisplayBar.getText().toString().replaceFirst(" \\(Status: .*", "")
	        		+" (Status: "+StoryStatus.reverseLookup(mStory.storyStatusId).name()+")") ;
	        TextView tvStoryTitle = (TextView)findViewById(R.id.tvStoryTitle) ;
	        tvStoryTitle.setText( mStory.title );
	        TextView tvGenre = (TextView)findViewById(R.id.tvGenre) ;
	        tvGenre.setText( BusinessServices.getGenreName(mStory.genreId) );
	        TextView tvInstructions = (TextView)findViewById(R.id.tvInstructions) ;
	        if (mStory.instructions != null && !mStory.instructions.equals("")) {
	            tvInstructions.setText(mStory.instructions);	        	
	        } else {
	            tvInstructions.setText("none");	        	        	
	        }
	        TextView tvMaxEntries = (TextView)findViewById(R.id.tvMaxEntries) ;
	        tvMaxEntries.setText( String.valueOf(mStory.entriesLimit) );
	        TextView tvEntryMaxValueAndType = (TextView)findViewById(R.id.tvEntryMaxValueAndType) ;
	        String strEntryMaxValueAndType = String.valueOf(mStory.entryLengthValue)	        			;
	        // Any entryLengthType other than "word", null included, is shown in characters;
	        // calling equals on the literal avoids a null dereference.
	        if ("word".equals(mStory.entryLengthType)) {
	        	strEntryMaxValueAndType += " words" ;
	        } else {
	        	strEntryMaxValueAndType += " characters" ;
	        }
	        tvEntryMaxValueAndType.setText( strEntryMaxValueAndType );
	        TextView tvEntriesLodged = (TextView)findViewById(R.id.tvEntriesLodged) ;
	        tvEntriesLodged.setText( String.valueOf(mStory.totalEntries) );
	        CheckBox cbPublicView = (CheckBox)findViewById(R.id.cbPublicView);
	        cbPublicView.setChecked(mStory.publicView);
                
            // Only the owner sees the cancel-notifications box, ticked from the story.
            if (UserProfile.getInstance(mContext).getUserId() == mStory.ownerUserId) {
                CheckBox cbCancelNotifications = (CheckBox)findViewById(R.id.cbCancelNotifications);
                cbCancelNotifications.setVisibility(View.VISIBLE);
                cbCancelNotifications.setChecked(mStory.cancelNotifications);
            }
            
            StoryStatus storyStatus = StoryStatus.reverseLookup(mStory.storyStatusId);
            // Owners keep the menu but lose the resume block while the story is Live or Editing;
            // non-owners have the whole menu hidden.
            if (UserProfile.getInstance(mContext).getUserId() == mStory.ownerUserId) {
            	// Show menu options to resume story
            	if (storyStatus.equals(StoryStatus.Live) || storyStatus.equals(StoryStatus.Editing) ) {
            		// menu not required for these statuses
            		LinearLayout llResumeStory = (LinearLayout) findViewById(R.id.llResumeStory);
	            	llResumeStory.setVisibility(View.GONE);
            	}
            } else {
    			TableLayout tlMenu =  (TableLayout) findViewById(R.id.tlMenu);
            	tlMenu.setVisibility(View.GONE);
            }
	        
	        
	        
    	} catch (Exception e) {
    		// The story couldn't be loaded (none cached, or no longer stored), so there is nothing to show or resume.
    		Toast.makeText(this, "This story couldn't be loaded", Toast.LENGTH_SHORT).show();
    		finish();
    	}
        // Recreated on every resume, replacing the previous receiver, and unregistered in
        // onDestroy.
        mMessageReceiver = UtilityFunctions.createLocalBroadcastReceiver(this,mMessageReceiver) ;
    }

    public void btnReadStory_click(View v){
    	// Opens the story in the reader's "read" mode.
    	mBS.readStoryActivity(this, mStoryId, "read", null, 0);
    	return ;
    }
    protected void onDestroy() {
        super.onDestroy();
    	UtilityFunctions.unregisterLocalBroadcastReceiver(this,mMessageReceiver);
    }
    public void menuItemClicked(View view) {
		String tag = (String)view.getTag();
		// "editSettings" opens StartStoryActivity for this story with saveAndFinish set to true.
		if (tag.equals("editSettings")) {
			Bundle bundle = new Bundle();
			bundle.putInt("storyId", mStoryId);
			bundle.putBoolean("saveAndFinish", true);
			Intent intent = new Intent(getApplicationContext(),StartStoryActivity.class);
			intent.putExtras(bundle);
			startActivity(intent) ;
		} else if (tag.equals("resumeStory")) {
			// A story resumes only while totalEntries is below entriesLimit; 20 entries against a
			// limit of 20 opens the dialog, while 19 resumes and returns to the library.
			if (mStory.totalEntries >= mStory.entriesLimit) {
				showDialog(UtilityFunctions.DIALOG_INCREASE_STORY_ENTRIES_CHOICE) ;
			} else {
				// ok to resume story
				mBS.resumeStory(this, mStoryId);
	            Intent intent = new Intent(this,StoriesLibraryTabActivity.class);
	            startActivity(intent);
			}
		}
    }
    /**
     * Only the entries-increase id gets a title, message and button; any other id yields a bare
     * dialog from the unchanged builder.
     */
    protected Dialog onCreateDialog(int id) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        switch(id) {
 	    	case UtilityFunctions.DIALOG_INCREASE_STORY_ENTRIES_CHOICE: {
 	    	   	builder.setTitle("Max Entries increase required");
 		    	builder.setMessage("To resume this story you need to increase the Maximum Entries.");
 		    	builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
 		    		// The click handler is empty because an AlertDialog button dismisses the
 		    		// dialog by itself.
 		    		public void onClick(DialogInterface dialog, int id) {
 		    		}
 		    	});		    		
 		    	break ;
            }
        }
        return builder.create();
    }
    
    // Button clicks top Header
    // Used to navigate from List Activities
    public void topHeaderButtonClick(View v) {
    	mBS.topHeaderNavigation(mContext, this.getClass(), v);
    }
}
