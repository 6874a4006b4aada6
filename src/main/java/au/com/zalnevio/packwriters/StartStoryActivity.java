package au.com.zalnevio.packwriters;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import au.com.zalnevio.packwriters.Shared.Friend;
import au.com.zalnevio.packwriters.Shared.Genre;
import au.com.zalnevio.packwriters.Shared.Story;
import au.com.zalnevio.packwriters.Shared.StoryParticipant;
import au.com.zalnevio.packwriters.Shared.StoryStatus;
import au.com.zalnevio.packwriters.Shared.UserProfile;
import au.com.zalnevio.packwriters.util.UtilityFunctions;

import java.util.ArrayList;
import java.util.EnumSet;

/**
 * Setup screen for a story. A "storyId" extra above 0 edits that story. Otherwise a new story is
 * created, optionally with "predefinedFriendsCSV" passed on to later screens.
 */
public class StartStoryActivity extends FragmentActivity {

	private BusinessServices mBS;
	private int mStoryId;
	private boolean mEditingStory;
	private boolean mAttemptResume;
	private boolean mSaveAndFinish;
	private boolean mPublicStoryRequired;
	private Context mContext;
	private String[] mGenreNames;
	private Button mSaveButton;
	private BroadcastReceiver mMessageReceiver;
	private Story mStory;
	/**
	 * Set only for new stories whose intent carries the extra, and stays null otherwise.
	 */
	private String mPredefinedFriendsCSV = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Set the global mContext variable that references the Android Context.
		mContext = this;
		
		// Create a new instance of the Business Services object for processing business logic.
		mBS = new BusinessServices();
		
		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.story_setup);
		
		// Names follow enum declaration order, with underscores shown as spaces. saveStory turns
		// spaces back into underscores for Genre.valueOf, so the spinner text must stay exactly as
		// built here.
		mGenreNames = new String[Genre.values().length];
		int x = 0;
		for (Genre g : EnumSet.allOf(Genre.class)) {
			mGenreNames[x] = g.name().replace("_", " ");
			x++;
		}
		
		mEditingStory = false;
		mSaveAndFinish = false;
		mPublicStoryRequired = false;
		
		Bundle bundle = this.getIntent().getExtras();
		// Without extras, getExtras() returns null. The exception is caught and the screen stays
		// in new-story mode with mStoryId 0. A missing "storyId" key also reads as 0.
		try {
			mStoryId = bundle.getInt("storyId");
			
			if (mStoryId > 0) {
				mStory = mBS.getStory(this, mStoryId, 0);
				mEditingStory = true;
				mAttemptResume = bundle.getBoolean("attemptResume");
				mSaveAndFinish = bundle.getBoolean("saveAndFinish");
			}
			else {
				// Check if an instruction has been supplied to automatically add a defined set of friends to a new story.
				mPredefinedFriendsCSV = bundle.getString("predefinedFriendsCSV");				
			}
			
		}
		catch (Exception e) {
			// Creating a new story (rather than editing one)
		}
		
		Spinner spGenre = (Spinner) findViewById(R.id.spGenre);
		spGenre.setAdapter(new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, mGenreNames));
		ArrayAdapter<String> ad = ((ArrayAdapter<String>) spGenre.getAdapter());
		ad.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		final CheckBox cbPublicViewable = (CheckBox) findViewById(R.id.cbPublicViewable);
		final Button btnInviteFriends = (Button) findViewById(R.id.btnInviteFriends);
		
		// New stories need the public view option already ticked if there are no friends. This avoids confusing the user when they see the option unticked
		// but find they aren't able to change it until they've invited some friends to their story.
		if (mBS.getFriendCount(mContext, false) == 0) {
			mPublicStoryRequired = true;
		}
		
		if (mEditingStory) {
			// Stories still in editing status go on to their entries after saving rather than finishing.
			if (mStory.storyStatusId == Integer.valueOf(StoryStatus.Editing.toString())) {
				mSaveAndFinish = false;
			}
			
			String genreName = BusinessServices.getGenreName(mStory.genreId);
			int spinnerPosition = ad.getPosition(genreName);
			spGenre.setSelection(spinnerPosition);
			EditText etStoryTitle = (EditText) findViewById(R.id.etStoryTitle);
			etStoryTitle.setText(mStory.title);
			final EditText etInstructions = (EditText) findViewById(R.id.etInstructions);
			etInstructions.setText(mStory.instructions);
			final Button btnCreateFirstEntryText = (Button) findViewById(R.id.btnCreateFirstEntryText);
			
			// The box is set before its listener is attached, so this initial state does not
			// trigger the participant check or the warning dialog.
			cbPublicViewable.setChecked(mPublicStoryRequired || mStory.publicView);
			cbPublicViewable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton cb, boolean isChecked) {
					LinearLayout llParticipantsNotFriends = (LinearLayout) findViewById(R.id.llParticipantsNotFriends);
					
					if (!isChecked) {
						if (mPublicStoryRequired) {
							// Re-ticking fires this listener again with isChecked true, which
							// hides the non-friend list and re-enables the entries button.
							cb.setChecked(true);
							// They have to keep this option ticked because they have no friends.
							showWarningDialog();
						}
						else {
							// Need to check if any story participant is not a friend and display their names.
							
							// Get a list of participants for this story.
							ArrayList<StoryParticipant> participants = mBS.getParticipantsByStoryId(mContext, mStoryId, false);
							if (participants.size() > 0) {
								
								// Collect the participants who are not already friends.
								ArrayList<StoryParticipant> participantsNotFriends = new ArrayList<StoryParticipant>();
								for (int i = 0; i < participants.size(); i++) {
									StoryParticipant sp = participants.get(i);
									Friend friend = mBS.getFriendByUserId(mContext, sp.participantUserId);
									// The current user is never listed. Among the others, a
									// participant whose Friend lookup has friendId 0 is counted as
									// not connected.
									if (UserProfile.getInstance(mContext).getUserId() != sp.participantUserId) {
										// Current user isn't in the list of participants to show because that's just noise.
										if (friend.friendId == 0) {
											// The participant is not a current connected friend.
											participantsNotFriends.add(sp);
										}
										
									}
								}
								
								if (participantsNotFriends.size() > 0) {
									
									// Display the option to invite them as Connected Friends.
									
									llParticipantsNotFriends.setVisibility(View.VISIBLE);
									
									LinearLayout llParticipantsList = (LinearLayout) findViewById(R.id.llParticipantsList);
									// Rows are rebuilt each time the box is unticked, so repeated
									// toggling does not duplicate names.
									llParticipantsList.removeAllViews();
									for (int i = 0; i < participantsNotFriends.size(); i++) {
										// Final copies are needed for the click listener. Each row
										// opens ReviewUserActivity for that participant.
										final int userId = participantsNotFriends.get(i).participantUserId;
										final String userName = participantsNotFriends.get(i).participantName;
										
										LinearLayout llName = new LinearLayout(mContext);
										llName.setOrientation(LinearLayout.HORIZONTAL);
										TextView tv = new TextView(mContext);
										tv.setText("- " + userName);
										llName.addView(tv);
										
										TextView tvCheckUser = new TextView(mContext);
										tvCheckUser.setTextSize(11);
										tvCheckUser.setTextColor(mContext.getResources().getColor(R.color.greenColor));
										tvCheckUser.setText(" +Friend");
										llName.addView(tvCheckUser);
										
										llName.setClickable(true);
										View.OnClickListener friendViewLauncher = new View.OnClickListener() {
											public void onClick(View v) {
												Intent intent = new Intent(mContext, ReviewUserActivity.class);
												intent.putExtra("userId", userId);
												intent.putExtra("displayName", userName);
												startActivity(intent);
											}
										};
										llName.setOnClickListener(friendViewLauncher);
										llParticipantsList.addView(llName);
									}
									
									// Disable the 'Save and Go to Entries' button.
									btnCreateFirstEntryText.setEnabled(false);
								}
							}
						}
					}
					else {
						// Hide the warning that displays names of non-Connected Friends but will be included in the public story.
						llParticipantsNotFriends.setVisibility(View.GONE);
						btnCreateFirstEntryText.setEnabled(true);
					}
				}
			});
			
			CheckBox cbCancelNotifications = (CheckBox)findViewById(R.id.cbCancelNotifications);
			cbCancelNotifications.setChecked(mStory.cancelNotifications);
			// Existing stories cannot invite friends from this screen.
			btnInviteFriends.setVisibility(View.INVISIBLE);
			
			String strSaveButtonText = "Save and Go to Entries";
			if (mSaveAndFinish) {
				// Used the Config Settngs option to 'save and finish'.
				strSaveButtonText = "Save Story";
			}
			btnCreateFirstEntryText.setText(strSaveButtonText);
		}
		else  {
			// Standard new story workflow.
			if ((mPublicStoryRequired) || (mBS.getPublicStoryMode(mContext))) {
				// A public story cannot invite friends from here, so the invite button only shows
				// for private new stories.
				cbPublicViewable.setChecked(true);
				btnInviteFriends.setVisibility(View.INVISIBLE);
			}

			cbPublicViewable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Only private stories show the "Invite Friends" button.
					if (!isChecked) {
						if (mPublicStoryRequired) {
							buttonView.setChecked(true);
							// They have to keep this option ticked because they have no friends.
							showWarningDialog();
						}
						else {
							btnInviteFriends.setVisibility(View.VISIBLE);
						}
					} else {
						btnInviteFriends.setVisibility(View.INVISIBLE);
					}
				}
			});
		}

		EditText etTotalEntries = (EditText) findViewById(R.id.etTotalEntries);
		if (mEditingStory) {
			etTotalEntries.setText(String.valueOf(mStory.entriesLimit));
		}
		else {
			// Defaults which can be overridden on the config screen.
			etTotalEntries.setText(String.valueOf(UserProfile.getInstance(mContext).getNumberOfEntries()));
		}

		EditText etEntryMaxValue = (EditText) findViewById(R.id.etEntryMaxValue);
		etEntryMaxValue.setText(String.valueOf(UserProfile.getInstance(mContext).getEntryLengthValue()));
		if (mEditingStory) {
			etEntryMaxValue.setText(String.valueOf(mStory.entryLengthValue));
		}
		else {
			// Defaults which can be overridden on the config screen.
			etEntryMaxValue.setText(String.valueOf(UserProfile.getInstance(mContext).getEntryLengthValue()));
		}
		
		Spinner spEntryMaxType = (Spinner)findViewById(R.id.spEntryMaxType);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, 
				R.array.entry_types, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spEntryMaxType.setAdapter(adapter);
		if (mEditingStory) {
			// Spinner position 0 means "word" and any other position means "char". saveStory reads
			// the position the same way, so R.array.entry_types must list words first.
			if (mStory.entryLengthType.equals("word")) {
				spEntryMaxType.setSelection(0);					
			}
			else {
				spEntryMaxType.setSelection(1);					
			}
		}
		else {
			// Defaults which can be overridden on the config screen.
			if (UserProfile.getInstance(mContext).getEntryLengthType().equals("word")) {
				spEntryMaxType.setSelection(0);					
			}
			else {
				spEntryMaxType.setSelection(1);					
			}
		}

		UtilityFunctions.setMenuState(this);
	}
	
	@Override 
	protected void onResume() {
	    super.onResume();
	    // The receiver is registered on each resume, replacing the last, and unregistered in onDestroy.
	    mMessageReceiver = UtilityFunctions.createLocalBroadcastReceiver(this, mMessageReceiver);
	}

	/**
	 * Shown when the user tries to make a story private while having no Connected Friends.
	 */
	private void showWarningDialog() {
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction ft = fragmentManager.beginTransaction();
		Fragment prev = fragmentManager.findFragmentByTag("dialog");
		if (prev != null) {
			ft.remove(prev);
		}
		ft.addToBackStack(null);

		// Create and show the dialog.
		DialogFragment newFragment = new RequireConnectedFriendDialogFragment();
		newFragment.show(fragmentManager, "dialog");        
	}

	@Override
	protected void onDestroy() {
		UtilityFunctions.unregisterLocalBroadcastReceiver(this, mMessageReceiver);
		super.onDestroy();
	}

	/**
	 * Dialog 13 comes from saveStoryConfig. "Yes" clears mAttemptResume and saves again, so the
	 * story keeps its current status instead of becoming Live. "No" leaves the form open for
	 * changes.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		BusinessServices bs = new BusinessServices();
		switch (id) {
		case UtilityFunctions.DIALOG_WARN_CANNOT_RESUME:
			bs.getStory(mContext, mStoryId, 0);
			builder.setTitle("Max Entries too low");
			builder.setMessage("To resume this story you need to increase the Maximum Entries above "
					+ mStory.totalEntries + ".  Do you want to save without resuming the story?")
					.setPositiveButton("Yes",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									mAttemptResume = false;
									saveStoryConfig(mSaveButton);
								}
							})
							.setNegativeButton("No",
									new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									// User selected to edit story configuration.
								}
							});
			break;
		}
		return builder.create();
	}

	/**
	 * The pressed button is kept so the "Yes" answer in dialog 13 can re-run the save with the
	 * same view, because saveStory uses the view's id to choose the next screen.
	 */
	public void saveStoryConfig(View view) {
		mSaveButton = (Button) view;
		if (mAttemptResume) {

			// Resuming needs a limit above the entries already written.
			EditText etTotalEntries = (EditText) findViewById(R.id.etTotalEntries);
			String strNumberOfEntries = etTotalEntries.getText().toString();
			if (strNumberOfEntries.length() > 0
					&& Integer.valueOf(strNumberOfEntries) <= mStory.totalEntries) {
				showDialog(UtilityFunctions.DIALOG_WARN_CANNOT_RESUME);
			} else {
				// A blank value is reported by the validation in saveStory.
				saveStory(mSaveButton);
			}
		} else {
			saveStory(mSaveButton);
		}
	}

	/**
	 * Collects every validation error into one toast instead of stopping at the first, and only
	 * saves when all fields pass.
	 */
	public void saveStory(View view) {
		boolean isValid = true;
		String errorMsg = "";

		// Genre comes from the spinner list.
		Spinner spGenre = (Spinner) findViewById(R.id.spGenre);
		String strGenre = spGenre.getSelectedItem().toString().replace(" ", "_");
		Genre genre = Genre.valueOf(strGenre);
		// Genre and StoryStatus toString() must give a decimal number, or Integer.valueOf throws
		// NumberFormatException.
		int genreId = Integer.valueOf(genre.toString());

		// Title must be a minimum length.
		EditText etStoryTitle = (EditText) findViewById(R.id.etStoryTitle);
		String title = etStoryTitle.getText().toString().trim();
		if (title.length() < 3) {
			errorMsg += "The title must be at least 3 characters long, ";
			isValid = false;
		}

		// Instructions are optional.
		EditText etInstructions = (EditText) findViewById(R.id.etInstructions);
		String instructions = etInstructions.getText().toString().trim();

		EditText etTotalEntries = (EditText) findViewById(R.id.etTotalEntries);
		String strNumberOfEntries = etTotalEntries.getText().toString();
		int intNumberOfEntries = 0;
		// The entry limit must be 2-100, and when editing it must be at least the number of
		// entries already written.
		if (strNumberOfEntries.length() == 0) {
			errorMsg += "Number of Entries per Story is blank, ";
			isValid = false;
		}
		else {
			intNumberOfEntries = Integer.parseInt(strNumberOfEntries);
		if ((intNumberOfEntries < 2) || (intNumberOfEntries > 100)) {
			isValid =  false;
			errorMsg += "Number of Entries per Story is out of range (2-100), ";
		}
		// This check avoids allowing a story to be limited to less entries than it already has.
		else if (mStory != null && intNumberOfEntries < mStory.totalEntries) {
			isValid = false;
			errorMsg += "Number of Entries for this story must be " + mStory.totalEntries +
					" or greater, ";
		}
		}
	
		int entryLengthMin = UtilityFunctions.STORY_MIN_WORDS;
		int entryLengthMax = UtilityFunctions.STORY_MAX_WORDS;
		Spinner spEntryMaxType = (Spinner)findViewById(R.id.spEntryMaxType);
		String strEntryLengthType;
		if (spEntryMaxType.getSelectedItemPosition() == 0) {
			strEntryLengthType = "word";
		}
		else {
			// Character limits are five times the word limits: 3-500 words, or 15-2500 characters.
			entryLengthMin = entryLengthMin * UtilityFunctions.STORY_CHARACTERS_FACTOR;
			entryLengthMax = entryLengthMax * UtilityFunctions.STORY_CHARACTERS_FACTOR;
			strEntryLengthType = "char";
		}
		
		EditText etEntryMaxValue = (EditText) findViewById(R.id.etEntryMaxValue);
		String strEntryLengthValue = etEntryMaxValue.getText().toString();
		int intEntryLengthValue = 0;
		if (strEntryLengthValue.length() == 0) {
			isValid = false;
			errorMsg += "There is no number in the story entry maximum, ";
		}
		else {
			intEntryLengthValue = Integer.parseInt(strEntryLengthValue);
			if ((intEntryLengthValue < entryLengthMin) || (intEntryLengthValue > entryLengthMax)) {
				isValid = false;
				errorMsg += "The story entry must be in the range " + entryLengthMin + " - " + entryLengthMax + ", ";
			}
		}

		boolean publiclyViewable = false;
		CheckBox cbPublicViewable = (CheckBox) findViewById(R.id.cbPublicViewable);
		if (cbPublicViewable.isChecked()) {
			publiclyViewable = true;
		}

		boolean cancelNotifications = false;
		CheckBox cbCancelNotifications = (CheckBox) findViewById(R.id.cbCancelNotifications);
		if (cbCancelNotifications.isChecked()) {
			cancelNotifications = true;
		}

		if (!isValid) {
			// Strip out the final comma and space.
			errorMsg = errorMsg.substring(0, errorMsg.length() - 2);
			Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
		} else {
			if (mEditingStory) {
				mStory.storyId = mStoryId;
				
				// If the field to resume the story is enabled, set the story to live.
				// Leave any other status in place.
				if (mAttemptResume) {
					// Resuming makes the story Live, and only Live stories are synced to the
					// server below. New stories start in Editing with sync "locked" and stay
					// local.
					mStory.storyStatusId =  Integer.valueOf(StoryStatus.Live.toString());
				}
			} else {
				mStory = new Story();
				mStory.ownerUserId = UserProfile.getInstance(mContext).getUserId();
				mStory.storyStatusId = Integer.valueOf(StoryStatus.Editing.toString());
				mStory.sync = "locked";
			}
			mStory.genreId = genreId;
			mStory.title = title;
			mStory.entriesLimit = intNumberOfEntries;
			mStory.instructions = instructions;
			mStory.entryLengthType = strEntryLengthType;
			mStory.entryLengthValue = intEntryLengthValue;
			mStory.publicView = publiclyViewable;
			mStory.cancelNotifications = cancelNotifications;
			// The returned id replaces mStoryId. A value of 0 or less is treated as a failed save.
			mStoryId = (int)mBS.saveStory(this, mStory);

			if (mStoryId > 0) {
				if (mStory.storyStatusId ==  Integer.valueOf(StoryStatus.Live.toString())) {
					// Send live stories to the server.
					mBS.syncStoryToServer(this, mStoryId);
				}
				
				Toast.makeText(this, "Story Saved", Toast.LENGTH_SHORT)
				.show();
				
				// After a successful save the form goes back to the profile defaults.
				spGenre.setSelection(0);
				etStoryTitle.setText("");
				etInstructions.setText("");
				etTotalEntries.setText(String.valueOf(UserProfile.getInstance(mContext).getNumberOfEntries()));
				etEntryMaxValue.setText(String.valueOf(UserProfile.getInstance(mContext).getEntryLengthValue()));
				if (UserProfile.getInstance(mContext).getEntryLengthType().equals("word")) {
					spEntryMaxType.setSelection(0);					
				}
				else {
					spEntryMaxType.setSelection(1);					
				}
				
				// The box goes back to the new-story default too: ticked with no friends or in
				// public mode. A change runs the listener attached in onCreate.
				cbPublicViewable.setChecked(mPublicStoryRequired || mBS.getPublicStoryMode(mContext));
				
				Bundle bundle = new Bundle();
				
				// Always pass along the predefined list of friends, even if this story hasn't just been created.
				if (mPredefinedFriendsCSV != null) {
					bundle.putString("predefinedFriendsCSV", mPredefinedFriendsCSV);
				}
				
				// The pressed button picks the next screen. Invite Friends passes the saved id to
				// StoryFriendsActivity. The entries button either finishes the activity in
				// save-and-finish mode or opens the story.
				switch (view.getId()) {
				case R.id.btnInviteFriends:
					bundle.putInt("storyId", mStoryId);
					Intent intent = new Intent(this, StoryFriendsActivity.class);
					intent.putExtras(bundle);
					startActivity(intent);
					break;
				case R.id.btnCreateFirstEntryText:
					if (mSaveAndFinish) {
						// Used the Config Settngs option to 'save and finish'.
						finish();
						break;
					}
					// Stories that already have entries open in "read" mode. A story with none
					// opens in "new" mode so its first entry can be written.
					if (mStory != null && mStory.totalEntries != 0) {
						// This is an updated story that has entries.
						mBS.readStoryActivity(mContext, mStoryId, "read", mPredefinedFriendsCSV, 0);
					}
					else {
						// This is a brand new story that needs an entry added to it.
						mBS.readStoryActivity(mContext, mStoryId, "new", mPredefinedFriendsCSV, 0);
					}
					break;
				}
			} else {
				Toast.makeText(this, "Story Saving Error", Toast.LENGTH_LONG)
				.show();
			}
		}
	}

	public void topHeaderButtonClick(View view) {
		mBS.topHeaderNavigation(mContext, this.getClass(), view);
	}

	/**
	 * Static nested class, so the fragment manager can recreate it without an outer activity
	 * instance.
	 */
	public static class RequireConnectedFriendDialogFragment extends DialogFragment {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			String message = "You need to establish at least one Connected Friend before making a story private";
			// Use the Builder class for convenient dialog construction
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(message)
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					RequireConnectedFriendDialogFragment.this.getDialog().dismiss();
				}
			});

			// Create the AlertDialog object and return it
			return builder.create();
		}
	}

}
