package au.com.zalnevio.packwriters;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

/*
 *  This dialog allows user to edit the comment associated with an invitation.  The 
 *  activity which creates an instance of this dialog must implement
 *  EditInviteCommentDialogListener, whose onFinishEditDialog() receives the comment.
 */
public class InviteCommentDialog extends DialogFragment implements TextView.OnEditorActionListener  {
		
    // interface must be created and implemented in calling activity
    public interface EditInviteCommentDialogListener {
        /**
         * Receives the field's text exactly as typed, which may be empty.
         */
        void onFinishEditDialog(String comment);
    }
    
    private EditText mEtInviteComment; // This is just for an ET containing comment to send with invite.
	/**
	 * Inside the anonymous click listener `this` is the listener, so the dialog is kept here in
	 * order to dismiss it.
	 */
	private InviteCommentDialog mThis;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Arguments containing a "title" string must be set before the dialog is shown.
        String title = getArguments().getString("title");

        View view = inflater.inflate(R.layout.fragment_get_invite_comment, container);
        mEtInviteComment = (EditText) view.findViewById(R.id.etInviteComment);
        getDialog().setTitle(title);

        // Show soft keyboard automatically and request focus for comment.
        mEtInviteComment.requestFocus();
        getDialog().getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        
        // Call onEditorAction when softkeyboard OK is pressed.  This also
        // sets everything up and stores the comment to be sent to the activity.
        mEtInviteComment.setOnEditorActionListener(this);
        
        // Cancel button removes dialog but is set up the same as a softkeyboard ok.
        Button btCancelInviteComment = (Button) view.findViewById(R.id.btCancelInviteComment);
        mThis = this;
        btCancelInviteComment.setOnClickListener(new OnClickListener() {
        	public void onClick(View v){
        		
        		// Return to calling activity to save - interface must be implemented in calling 
        		// activity or get class cast exception. 
        	    EditInviteCommentDialogListener activity = (EditInviteCommentDialogListener) getActivity();
        	    activity.onFinishEditDialog(mEtInviteComment.getText().toString());
        	    mThis.dismiss();
	        }

        });

        return view;
    }

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean handled = false;
		// Only the Done action is consumed. Other actions return false so default handling still
		// runs.
		if (EditorInfo.IME_ACTION_DONE == actionId) {
			// Return to calling activity to save - interface must be implemented in calling 
			// activity or get class cast exception. 
		    EditInviteCommentDialogListener activity = (EditInviteCommentDialogListener) getActivity();
		    activity.onFinishEditDialog(mEtInviteComment.getText().toString());
		    dismiss();
		    handled = true;
		}
		return handled;
	}

}
