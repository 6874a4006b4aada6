package au.com.zalnevio.packwriters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import au.com.zalnevio.packwriters.Shared.Story;
import au.com.zalnevio.packwriters.Shared.StoryStatus;
import au.com.zalnevio.packwriters.util.UtilityFunctions;

/**
 * Confirmation dialog whose title, message and button actions are chosen by "num": 7 leaves, 12 opens the
 * story's setup to raise its maximum entries and resume it, 16 completes and 17 terminates a
 * story, 19 retries the internet check.
 */
public class StoriesLibraryDialog extends DialogFragment {

	private BusinessServices mBS;
	Context mContext;
	int mNum;
	private int mStoryId;
	private String mFragmentTag;
	/**
	 * Create a new instance of StoriesLibraryDialog, providing "num" and "storyId" as arguments.
	 */
	static StoriesLibraryDialog newInstance(int num, int storyId) {
		StoriesLibraryDialog f = new StoriesLibraryDialog();

		// Supply num input as an argument.
		Bundle args = new Bundle();
		args.putInt("num", num);
		args.putInt("storyId", storyId);
		f.setArguments(args);

		return f;
	}
	
	/**
	 * Use this factory for case 19; it sets no storyId, so mStoryId reads as 0.
	 */
	static StoriesLibraryDialog newInstance(int num, String fragmentTag) {
		StoriesLibraryDialog f = new StoriesLibraryDialog();

		// Supply num input as an argument.
		Bundle args = new Bundle();
		args.putInt("num", num);
		args.putString("fragmentTag", fragmentTag);
		f.setArguments(args);

		return f;
	}

	/**
	 * When creating, retrieve this instance's number from its arguments.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Kept as the host activity; the click handlers cast it to Activity to finish it.
		mContext = this.getActivity();
		mBS = new BusinessServices();
		// Both factories put "num"; a key a factory leaves out reads back as 0 for storyId and
		// null for fragmentTag.
		mNum = getArguments().getInt("num");
		mStoryId = getArguments().getInt("storyId");
		mFragmentTag = getArguments().getString("fragmentTag");
	}

	/**
	 * Builds the dialog's message and buttons according to its number.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.general_dialog, container, false);
		TextView tvMessage = (TextView) v.findViewById(R.id.tvMessage);
		final Button btnPositive = (Button) v.findViewById(R.id.btnPositive);
		final Button btnNegative = (Button) v.findViewById(R.id.btnNegative);

		// Any other num shows the layout with no title set and buttons that do nothing.
		switch (mNum) {
		// quit story
		case UtilityFunctions.DIALOG_LEAVE_STORY:
			getDialog().setTitle("Leave Story:");
			final Story story = mBS.getStory(mContext, mStoryId, 0);
			tvMessage.setText("Are you sure you want to leave the story '"
					+ story.title + "'?");
			btnPositive.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					//call remote quit story
					mBS.quitStory(mContext, story);
					((Activity)mContext).finish();
					
					Intent intent = new Intent(mContext, StoriesLibraryTabActivity.class);
					//go straight to library via intent
					startActivity(intent);
				}
			});
			btnNegative.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
			break;

		//complete stories	
		case UtilityFunctions.DIALOG_CONFIRM_COMPLETE_STORY:
			getDialog().setTitle("Complete Story:");
			final Story storyForCompletion = mBS.getStory(mContext, mStoryId, 0);
			tvMessage.setText("Are you sure you want to Complete the story '"
					+ storyForCompletion.title + "'?");
			btnPositive.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					//call remote quit story
					storyForCompletion.storyStatusId = Integer.valueOf(StoryStatus.Completed.toString());
					mBS.quitStory(mContext, storyForCompletion);
					Intent intent = new Intent(mContext, StoriesLibraryTabActivity.class);
					//go straight to library via intent
					startActivity(intent);
					//close this activity
					((Activity) mContext).finish();
				}
			});
			btnNegative.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getDialog().dismiss();
				}
			});
			break;
			
			//terminate stories
		case UtilityFunctions.DIALOG_CONFIRM_TERMINATE_STORY:
			getDialog().setTitle("Terminate Story:");
			final Story storyForTermination = mBS.getStory(mContext, mStoryId, 0);
			tvMessage.setText("Are you sure you want to Terminate the story '"
					+ storyForTermination.title + "'?");
			btnPositive.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					//call remote quit story
					storyForTermination.storyStatusId = Integer.valueOf(StoryStatus.Terminated.toString());
					mBS.quitStory(mContext, storyForTermination);
					getDialog().dismiss();
					Intent intent = new Intent(mContext, StoriesLibraryTabActivity.class);
					//go straight to library via intent
					startActivity(intent);
					//close this activity
 					((Activity) mContext).finish();
				}
			});
			btnNegative.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getDialog().dismiss();
				}
			});
			break;
			
		//raise the maximum entries to resume
		case UtilityFunctions.DIALOG_INCREASE_STORY_ENTRIES_CHOICE:
			getDialog().setTitle("Max Entries increase required:");
			tvMessage.setText("To resume this story you need to increase the Maximum Entries. Increase it now?");
			btnPositive.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(mContext, StartStoryActivity.class);
					intent.putExtra("storyId", mStoryId);
					intent.putExtra("attemptResume", true);
					startActivity(intent);
					dismiss();
				}
			});
			btnNegative.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
			break;

		//internet connection failed
		case UtilityFunctions.DIALOG_RETRY_INTERNET_CONNECTION:
			getDialog().setTitle("Internet Connection:");
			tvMessage.setText("Internet connection not detected.  Retry?");
			btnPositive.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Case 19 needs the host to be a StoriesLibraryTabActivity and mFragmentTag to
					// name a StoriesLibraryFragment, or these casts fail.
					StoriesLibraryTabActivity activity = (StoriesLibraryTabActivity) getActivity();
					//access the fragment from the dialog fragment by its tag
					StoriesLibraryFragment storiesLibraryFragment = (StoriesLibraryFragment)activity.getSupportFragmentManager().findFragmentByTag(mFragmentTag);
					
	                //call retry
					storiesLibraryFragment.checkInternetConnectionAgain();
                    //dismiss the dialog
                    dismiss();
				}
			});
			btnNegative.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
			break;
		default:
			break;
		}
		return v;
	}
}
