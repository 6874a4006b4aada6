/*
 * Shows and edits the stored user profile. onCreate fills the fields and the length-type radio
 * from the UserProfile singleton. saveClicked validates the entries, writes them back to that
 * singleton, saves it and opens PackWrite. The limits for entry length depend on the chosen unit,
 * words or characters. A local broadcast receiver is created in onResume and unregistered in
 * onDestroy.
 */
package au.com.zalnevio.packwriters;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import au.com.zalnevio.packwriters.Shared.UserProfile;
import au.com.zalnevio.packwriters.util.UtilityFunctions;

public class UserProfileActivity extends Activity {

	private BusinessServices mBS;
	private Context mContext;
	private BroadcastReceiver mMessageReceiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); // It must be called before setContentView()
		setContentView(R.layout.user_profile);
		
		mBS = new BusinessServices();
		mContext = this;
		
		TextView tvUserId = (TextView) findViewById(R.id.tvUserIdHeader);
		// Appends the numeric id to the header's layout text, after a space.
		tvUserId.setText(tvUserId.getText() + " " + String.valueOf(UserProfile.getInstance(mContext).getUserId()));
		
    	EditText etDisplayName = (EditText) findViewById(R.id.etDisplayName);
		etDisplayName.setText(UserProfile.getInstance(mContext).getDisplayName());
		
    	EditText etNumberOfEntries = (EditText) findViewById(R.id.etNumberOfEntries);
		etNumberOfEntries.setText(String.valueOf(UserProfile.getInstance(mContext).getNumberOfEntries()));
		
    	EditText etEntryLengthValue = (EditText) findViewById(R.id.etEntryLengthValue);
		etEntryLengthValue.setText(String.valueOf(UserProfile.getInstance(mContext).getEntryLengthValue()));
		
		// Any stored type other than "word" checks the characters radio, not just "char".
		if (UserProfile.getInstance(mContext).getEntryLengthType().equals("word")) {
	    	RadioButton radioWords = (RadioButton) findViewById(R.id.radioWords);
	    	radioWords.setChecked(true);
		}
		else {
	    	RadioButton radioCharacters = (RadioButton) findViewById(R.id.radioCharacters);
	    	radioCharacters.setChecked(true);
		}
		UtilityFunctions.setMenuState(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The current receiver is passed in and the returned one is stored, so onDestroy
		// unregisters whichever receiver was created last.
		mMessageReceiver = UtilityFunctions.createLocalBroadcastReceiver(this, mMessageReceiver);
	}
	
	@Override
	protected void onDestroy() {
		UtilityFunctions.unregisterLocalBroadcastReceiver(this, mMessageReceiver);
		super.onDestroy();
	}
	
	/**
	 * Checks all three inputs before saving and gathers every failure into one comma-separated
	 * message instead of stopping at the first. The profile is written only when all checks pass.
	 */
	public void saveClicked(View view) {
		
		boolean isValid = true;
    	String errorMsg = "";
    	
    	// Get the Display Name entry
    	EditText etDisplayName = (EditText) findViewById(R.id.etDisplayName);
    	String trimmedDisplayName = etDisplayName.getText().toString().trim();
    	// Writing the trimmed name back into the field shows the user the exact value that is
    	// checked and saved.
    	etDisplayName.setText(trimmedDisplayName);
    	
    	// Ensure at least 2 characters
    	if (trimmedDisplayName.length() < 2) {
    		errorMsg += "Display Name must be at least 2 characters, ";
    		isValid = false;
    	}

    	// Get the Number of Entries per Story entry
    	EditText etNumberOfEntries = (EditText) findViewById(R.id.etNumberOfEntries);
    	String strNumberOfEntries = etNumberOfEntries.getText().toString();
    	
    	int intNumberOfEntries = 0;
    	// Ensure the Number of Entries per Story is not blank
    	if (strNumberOfEntries.length() == 0) {
    		errorMsg += "Number of Entries per Story is blank, ";
    		isValid = false;
    	}
    	else {
    	
    		intNumberOfEntries = Integer.parseInt(strNumberOfEntries);
    		// Ensure the Number of Entries per Story is within range
    		if ((intNumberOfEntries < 2) || (intNumberOfEntries > 100)) {
        		isValid = false;
    			errorMsg += "Number of Entries per Story is out of range, ";
    		}
    	}
    	
    	int entryLengthMin = UtilityFunctions.STORY_MIN_WORDS;
    	int entryLengthMax = UtilityFunctions.STORY_MAX_WORDS;
    	String strEntryLengthType = "word";
    	RadioButton radioWords = (RadioButton) findViewById(R.id.radioWords);
    	// The bounds start in words. For characters, both are multiplied by
    	// STORY_CHARACTERS_FACTOR, and the type saved becomes "char".
    	if (!radioWords.isChecked()) {
    		entryLengthMin *= UtilityFunctions.STORY_CHARACTERS_FACTOR;
    		entryLengthMax *= UtilityFunctions.STORY_CHARACTERS_FACTOR;
    		strEntryLengthType = "char";
    	}
		
    	// Get the Maximum Length of Story Contributions entry
    	EditText etEntryLengthValue = (EditText) findViewById(R.id.etEntryLengthValue);
    	String strEntryLengthValue = etEntryLengthValue.getText().toString();
    	
    	int intEntryLengthValue = 0;
    	// Ensure the Maximum Length of Story Contributions exists
    	if (strEntryLengthValue.length() == 0) {
    		isValid = false;
    		errorMsg += "There is no number in the story entry maximum, ";
    	}
    	else {

    		intEntryLengthValue = Integer.parseInt(strEntryLengthValue);
    	
	    	// Ensure the Maximum Length of Story Contributions is within range
	    	if ((intEntryLengthValue < entryLengthMin) || (intEntryLengthValue > entryLengthMax)) {
	    		isValid = false;
	    		errorMsg += "The story entry must be in the range " + entryLengthMin + " - " + entryLengthMax + ", ";
	    	}
    	}
    
    	if (!isValid) {
    		// Cuts the trailing ", " left by the last error. For example, "Number of Entries per
    		// Story is blank, " becomes "Number of Entries per Story is blank".
    		errorMsg = errorMsg.substring(0, errorMsg.length() - 2);
			Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
    	
    	}
    	else {
    				
    		// All four values are set on the singleton before a single saveUserProfile call.
    		UserProfile profile = UserProfile.getInstance(mContext);
    		profile.setDisplayName(trimmedDisplayName);
    		profile.setNumberOfEntries(intNumberOfEntries);
    		profile.setEntryLengthValue(intEntryLengthValue);
    		profile.setEntryLengthType(strEntryLengthType);

    		profile.saveUserProfile();
    		
			Toast.makeText(this, "User Profile Saved", Toast.LENGTH_SHORT).show();

			// PackWrite is started without finishing this activity, so the profile screen stays
			// beneath it on the stack.
			Intent intent = new Intent(getApplicationContext(), PackWrite.class);
			startActivity(intent);
    	}
	}
	
	public void topHeaderButtonClick(View view) {
		mBS.topHeaderNavigation(mContext, this.getClass(), view);
	}
	
}
