/*
 * Builds the "what's new" dialog from a custom layout holding a fixed HTML message. It has two
 * buttons, and both record the version as acknowledged through BusinessServices. The second button
 * also turns on public story mode and opens the stories library.
 */
package au.com.zalnevio.packwriters;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

public class VersionAcknowledgementDialog extends DialogFragment {

	private Context mContext;
	
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		// The host activity is kept in a field because the button listeners run after this method
		// returns and need it.
		mContext = getActivity();
	    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("What's new in this version?");

	    LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    View layout = inflater.inflate(R.layout.version_acknowledgement_dialog_layout,	null);
        
		TextView text = (TextView) layout.findViewById(R.id.tvMessage);
		// Html.fromHtml turns the paragraph and bold tags into styled text for the TextView.
		text.setText(Html.fromHtml("<p>- Maintenance release B - bug fixes and improve communications</p>" +
								   "<p>- Maintenance release A - rebuild communications</p>" +
								   "<b>Recent Versions:</b>" +
								   "<p>- Ads can be disabled</p>" +
								   "<p>- Public Stories Library</p>" +
								   "<p>- Anyone can read & contribute to any public story you start</p>" +
								   ""));

		builder.setView(layout);
		
	    // Add the buttons
	    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	            	   // Each listener creates its own BusinessServices instance instead of
	            	   // sharing one.
	            	   BusinessServices bs = new BusinessServices();
	            	   bs.acknowledgeVersion(mContext);
	               }
	           })
	           .setNegativeButton("View Public Stories", new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	            	   BusinessServices bs = new BusinessServices();
	            	   bs.acknowledgeVersion(mContext);
	            	   // Public story mode is set before StoriesLibraryTabActivity is started, so
	            	   // the flag is already in place when that screen is created.
	            	   bs.setPublicStoryMode(mContext, true);
	            	   Intent intent = new Intent(mContext, StoriesLibraryTabActivity.class);
	            	   startActivity(intent);
	               }
	           });
	    
	    return builder.create();	
	}
}
