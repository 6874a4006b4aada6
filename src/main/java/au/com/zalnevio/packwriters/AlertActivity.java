/*
 * Shows one of four fixed dialogs, picked by the requestCode extra, and hands the user's choice
 * back as an activity result. Each button sets RESULT_OK or RESULT_CANCELED, adding a "reason"
 * extra on a decline, and then finishes. The starting screen learns the answer through its result
 * callback. The decline-reason dialog instead opens the notifications screen.
 */
package au.com.zalnevio.packwriters;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.EditText;

import au.com.zalnevio.packwriters.util.UtilityFunctions;

public class AlertActivity extends Activity 
{
	Dialog mAlertDialog;
	
	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.alert_dialog);

        Intent intent = getIntent();
        Bundle b=intent.getExtras();
        // The starting intent must carry extras with a "requestCode", which doubles as the dialog
        // id.
        int requestCode = b.getInt("requestCode");
        
        // The first time an id is shown, showDialog calls onCreateDialog below with that id.
        showDialog(requestCode);
    }
	
	@Override
    protected void onPause()
	{
        super.onPause();       
    }
	
	@Override
	protected Dialog onCreateDialog(int id) {
	
		final EditText input;
		switch (id)
		{
		case UtilityFunctions.DIALOG_STORY_OR_NOT_REQUEST:
			// Not cancelable here or in the other cases, so back cannot dismiss it and the
			// activity ends through a button.
			mAlertDialog = new AlertDialog.Builder(this).setMessage("Go to story now?").setCancelable(false).
			setPositiveButton("Yes",new DialogInterface.OnClickListener() {  
			
				public void onClick(DialogInterface dialog, int whichButton) {
					Intent resultIntent = new Intent();
					// User chose YES
					setResult(Activity.RESULT_OK, resultIntent);  
					finish();	
				}
			}).  
			setNegativeButton("No", new DialogInterface.OnClickListener() {  
				public void onClick(DialogInterface dialog, int whichButton) {
					Intent resultIntent = new Intent();
					setResult(Activity.RESULT_CANCELED, resultIntent); 		   						   	
					finish();	
				}  
			}).
			create();
			break;

		case UtilityFunctions.DIALOG_ACCEPT_OR_DECLINE_REQUEST:
			// Declared final so the Decline handler can read the comment typed into it.
			input = new EditText(this);

			mAlertDialog = new AlertDialog.Builder(this)
			.setMessage("Please respond to the friend invitation (and enter a comment/reason if declining):")
			.setCancelable(false)
			.setView(input)
			.setPositiveButton("Accept",new DialogInterface.OnClickListener() {  
				public void onClick(DialogInterface dialog, int whichButton) {
					Intent resultIntent = new Intent();
					setResult(Activity.RESULT_OK, resultIntent);
					finish();	
				}  
			}).  
			setNegativeButton("Decline", new DialogInterface.OnClickListener() {  
				public void onClick(DialogInterface dialog, int whichButton) {
		    		String txt = input.getText().toString();
					Intent resultIntent = new Intent();
					// Accept returns no extras. Only Decline sends the typed text back under
					// "reason", and an empty field gives an empty string.
					resultIntent.putExtra("reason", txt);
					setResult(Activity.RESULT_CANCELED, resultIntent); 		
					finish();	
				}  
			}).
			create();

			break;

		case UtilityFunctions.DIALOG_ACCEPT_OR_DECLINE_WITH_STORY_OPTION_REQUEST:
			input = new EditText(this);

			mAlertDialog = new AlertDialog.Builder(this).setCancelable(false).setMessage("Please respond to the Request (and enter a comment/reason if declining):").setView(input).
			setPositiveButton("Accept", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					Intent resultIntent = new Intent();
					setResult(Activity.RESULT_OK, resultIntent);
					finish();	
				}
			}).
			setNegativeButton("Decline", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
		    		String txt = input.getText().toString();
					Intent resultIntent = new Intent();
					resultIntent.putExtra("reason", txt);
					setResult(Activity.RESULT_CANCELED, resultIntent); 		   						   	
					finish();	
				}  
			}).create();
			break;

		case UtilityFunctions.DIALOG_SHOW_DECLINE_REASON:
			// Reads the reason to show from this activity's own starting intent, so the sender
			// must put it there under "reason".
			Bundle b = getIntent().getExtras();
			String txt = b.getString("reason");

			mAlertDialog = new AlertDialog.Builder(this).setMessage("Reason for declining: " + txt).setCancelable(false).
			setPositiveButton("OK",new DialogInterface.OnClickListener() {  
				public void onClick(DialogInterface dialog, int whichButton) {
					// Opens the notifications screen instead of returning a result, then closes
					// this one.
					Intent intent = new Intent(getApplicationContext(), NotificationActivity.class);
					startActivity(intent);	
					finish();	
				}
			}).
			create();
			break;

		default: 
			// do nothing
		}            
		// For an unknown id no case runs, so the field keeps whatever it held, which is null on a
		// first call.
		return mAlertDialog;
	}

}
