package au.com.zalnevio.packwriters;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import au.com.zalnevio.packwriters.Shared.Story;
import au.com.zalnevio.packwriters.util.UtilityFunctions;

/*
 * Call newInstance to create the dialog.  The story id and the action labels
 * for the dialog are put into the bundle as arguments.
 */
public class ListDialog extends DialogFragment {

	private BusinessServices mBS;
	private String[] mItems;
	Context mContext;
	int mClickedStoryId;
	
	/**
	 * The item strings are matched exactly against the labels in the click handler. A label that
	 * does not match does nothing.
	 */
	static ListDialog newInstance(int story_id, String[] items)  {
	    ListDialog f = new ListDialog();
	    Bundle args = new Bundle();
	    args.putStringArray("items", items);
	    args.putInt("storyId", story_id);
	    f.setArguments(args);
	    return f;
	}
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    // For biz services in click handler.
	    mContext = getActivity();
	    
	    // Story the actions apply to.
	    mClickedStoryId = getArguments().getInt("storyId");
	    
	    // Set up the data for the dialog
	    mItems = getArguments().getStringArray("items");
	}
	
	/**
	 * Every dialog opened here uses the tag "dialog", so an existing one is removed first.
	 * addToBackStack lets Back undo the change.
	 */
	private void showDialog(int id, int storyId) {
		
	    // DialogFragment.show() will take care of adding the fragment
	    // in a transaction.  We also want to remove any currently showing
	    // dialog, so make our own transaction and take care of that here.
	    FragmentTransaction ft = getFragmentManager().beginTransaction();
	    Fragment prev = getFragmentManager().findFragmentByTag("dialog");
	    if (prev != null) {
	        ft.remove(prev);
	    }
	    ft.addToBackStack(null);

	    // Create and show the dialog.
	    StoriesLibraryDialog newFragment = StoriesLibraryDialog.newInstance(id, mClickedStoryId);
	    newFragment.show(ft, "dialog");
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Get and set up view.
		View v = inflater.inflate(R.layout.list_dialog, container, false);
		ListView listView= (ListView) v.findViewById(R.id.list1);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(
				mContext,
				android.R.layout.simple_list_item_1, 
				mItems);
		listView.setAdapter(adapter);
		getDialog().setTitle("Story Action:");
	 
		// ListView Item Click Listener
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				mBS = new BusinessServices();
				Bundle bundle = new Bundle();
				bundle.putInt("storyId", mClickedStoryId);
			    if("Create Entry".equals(mItems[position])){
			    	mBS.readStoryActivity(mContext, mClickedStoryId, "new", null, 0);
			    	getDialog().dismiss();
			    }else if("Story Settings".equals(mItems[position])){
					// Story Settings and List Players open an activity but leave this dialog
					// showing.
					Intent intent = new Intent(mContext, StorySettingsDisplayActivity.class);
			    	intent.putExtras(bundle);
					startActivity(intent);
			    }else if("Read Story".equals(mItems[position])){
			    	mBS.readStoryActivity(mContext, mClickedStoryId, "read", null, 0);
			    	getDialog().dismiss();
			    }else if("List Players".equals(mItems[position])){
					Intent intent = new Intent(mContext, StoryFriendsActivity.class);
			    	intent.putExtras(bundle);
					startActivity(intent);
			    	
			    }else if("Leave Story".equals(mItems[position])){

			    	// Ask for confirmation.
			    	showDialog(UtilityFunctions.DIALOG_LEAVE_STORY, mClickedStoryId);
			    	getDialog().dismiss();
			    }else if("Terminate Story".equals(mItems[position])){

			    	// Ask for confirmation.
			    	showDialog(UtilityFunctions.DIALOG_CONFIRM_TERMINATE_STORY, mClickedStoryId);
			    	getDialog().dismiss();
			    }else if("Complete Story".equals(mItems[position])){

			    	// Ask for confirmation.
			    	showDialog(UtilityFunctions.DIALOG_CONFIRM_COMPLETE_STORY, mClickedStoryId);
			    	getDialog().dismiss();
			    }else if("Resume Story".equals(mItems[position])){
			    	Story s = mBS.getStory(mContext, mClickedStoryId, 0);
			    	// The fixed cap of 100 is checked before the story's own limit. For example,
			    	// 100 entries with a limit of 150 shows the toast, while 20 entries with a
			    	// limit of 20 opens dialog 12.
			    	if(s.totalEntries >= 100){
			    		Toast.makeText(mContext, "Maximum entries for this story have been reached", Toast.LENGTH_LONG).show();
			    	}else if(s.totalEntries >= s.entriesLimit){
				    	showDialog(UtilityFunctions.DIALOG_INCREASE_STORY_ENTRIES_CHOICE, mClickedStoryId);
			    	}else{
						// The library tab activity is started only after the story has been
						// resumed.
						mBS.resumeStory(mContext, mClickedStoryId);
						Intent intent = new Intent(mContext, StoriesLibraryTabActivity.class);
						startActivity(intent);
			    	}
			    }
			}
		});
		return v;
	}

}
