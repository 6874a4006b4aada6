package au.com.zalnevio.packwriters;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import au.com.zalnevio.packwriters.Shared.VolleyServiceListener;
import au.com.zalnevio.packwriters.util.UtilityFunctions;

import com.android.volley.VolleyError;

import java.io.IOException;

import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;

/*
 * Picks a Google account, gets its auth token (invalidating the first one and
 * fetching it again), then lets the user register with a display name.
 */

public class InitialiseAccountActivity extends Activity {
	
	private String mAuthToken;
	DefaultHttpClient http_client = new DefaultHttpClient();
	private Account mAccount;
	private String mDisplayName; // From textbox
	private BusinessServices mBS = new BusinessServices();
	private Context mContext;
	/**
	 * Stays false until the first token arrives. onGetAuthToken discards that first token and
	 * fetches again, so only the second token is saved.
	 */
	private boolean mGotTokenOnce = false;
	private String mAndroidID;
	private ProgressDialog mRegisteringDialog;
	private AccountManager accountManager;
	/** Set while the authenticator's screen asks the user to act; that screen stops this one. */
	private boolean mAskingUser = false;

	
//========================================
//========================================
// Lifecycle
//========================================
//========================================
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE); 
		setContentView(R.layout.initialise_account);

		mContext = this; 

	}

	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();

		// Get the account manager and get the number of Google accounts.  If more than 1 account
		// exists on the device, pop up the dialog to allow selecation.  If one, get that.
		accountManager = AccountManager.get(mContext);
		// This runs on every resume, so account selection and token fetching start again each
		// time. mGotTokenOnce is not reset, so on later passes the first token that arrives is
		// saved without being invalidated.
		final Account[] accounts = accountManager.getAccountsByType("com.google");
		int accountTotal = accounts.length;
		if(accountTotal > 1){
			// Managed dialogs are built once by onCreateDialog and reused. The account list is
			// therefore fixed when the dialog is first created.
			showDialog(UtilityFunctions.DIALOG_ACCOUNTS); // User picks account
		
		}else if(accountTotal == 1){
			gotAccount(accounts[0]);  // Continue on to registration
		
		}else{
			showDialog(UtilityFunctions.DIALOG_NO_GOOGLE_ACCOUNTS);  // User setup account
		}

	}
	
//========================================
//========================================
// UI
//========================================
//========================================
	
	// Android pop-up dialogs.
	@Override 
	protected Dialog onCreateDialog(int id) {
	    Dialog dialog;
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    switch(id) {
	    case UtilityFunctions.DIALOG_ACCOUNTS: // User must choose account

	    	// The dialog can be created before onResume has assigned the manager, for example when
	    	// a managed dialog is restored.
	    	if(accountManager == null){
	    		accountManager = AccountManager.get(mContext);
	    	}
	    	builder.setTitle("Select a Google account");
	    	// The array is read again here, and the list index `which` points into this array, not
	    	// into the one read in onResume.
	    	final Account[] accounts = accountManager.getAccountsByType("com.google");
	    	final int size = accounts.length;
	    	String[] names = new String[size];
	    	for (int i = 0; i < size; i++) {
	    		names[i] = accounts[i].name;
	    	}
	    	builder.setItems(names, new DialogInterface.OnClickListener() { 
	    		public void onClick(DialogInterface dialog, int which) {
	    			gotAccount(accounts[which]);
	    		}
	    	});
	    	dialog = builder.create();
	    	break;
	    

	    case UtilityFunctions.DIALOG_NO_GOOGLE_ACCOUNTS: // User must add Google account.

	    	// The dialog cannot be cancelled, so its OK button, which finishes the activity, is
	    	// the only way out.
	    	builder.setMessage("You need at least one Google Account on this device to use the applciation.  Add a new account in Settings, Accounts & Sync.")
	    	       .setCancelable(false)
	    	       .setPositiveButton("OK", new DialogInterface.OnClickListener() {
	    	           public void onClick(DialogInterface dialog, int id) {
	    	                finish();
	    	           }
	    	       });
	    	dialog = builder.create();
	    	break;
	    	    	
	    default:
	        dialog = null;
	        break;
	    }
	    return dialog;
	}
      
    
	// ==========================
	// Helpers
	// ==========================
	
	public void onStop(){
		super.onStop();
		// Every stop finishes the activity (so does the start of PackWrite), except the one caused
		// by the authenticator's screen: once the user has acted there, onResume fetches the token.
		if (mAskingUser) mAskingUser = false; else finish();

	}
	
	// =====================================
	// Aquiring Google account and AUTH TOKEN
	// =====================================
	
	private void gotAccount(final Account account){
		
		// Get account info, including AUTH TOKEN.
		mAccount = account;
		
		// Get a permanent identifier for this device.
		mAndroidID = mBS.getDeviceId(this);

		// With notifyAuthFailure set to false, a token that needs user action comes back as a
		// KEY_INTENT in the bundle. The null handler makes the callback run on the main thread.
		accountManager.getAuthToken(account, "ah", false, new GetAuthTokenCallback(), null);		
	}

	/**
	 * A failure is shown and the progress bar stops; the register button stays disabled and the
	 * token is asked for again when the screen resumes or is opened again.
	 */
	private class GetAuthTokenCallback implements AccountManagerCallback<Bundle> {
	    public void run(AccountManagerFuture<Bundle> result) {
	        Bundle bundle;
	        try {
	            bundle = result.getResult();
	            // A KEY_INTENT entry means the authenticator needs the user to act before it can
	            // issue a token.
	            Intent intent = (Intent)bundle.get(AccountManager.KEY_INTENT);
	            if(intent != null) {
	                // User input required
	            	mAskingUser = true;
	            	startActivity(intent);
	            } else {
	                onGetAuthToken(bundle);
	            }
	        } catch (OperationCanceledException e) {
	            e.printStackTrace();
	            tokenFailed(e);
	        } catch (AuthenticatorException e) {
	            e.printStackTrace();
	            tokenFailed(e);
	        } catch (IOException e) {
	            e.printStackTrace();
	            tokenFailed(e);
	        }
	    }
	}
    private void tokenFailed(Exception e) {
    	findViewById(R.id.pbRegistrationProgress).setVisibility(ProgressBar.INVISIBLE);
    	((TextView) findViewById(R.id.tvRegistrationError)).setText(e.toString());
    }

    /**
     * On the first call the cached token, which may be stale, is invalidated and a fresh one is
     * requested. On the second call the token is saved and registration is enabled.
     */
    protected void onGetAuthToken(Bundle bundle) {
        mAuthToken = bundle.getString(AccountManager.KEY_AUTHTOKEN);
    	if(!mGotTokenOnce){
    		accountManager.invalidateAuthToken(mAccount.type, mAuthToken);
    		// The flag must be set before the new request, so that the callback takes the save
    		// branch.
    		mGotTokenOnce = true;
    		System.out.println("Getting the token after invalidation");
        	accountManager.getAuthToken(mAccount, "ah", false, new GetAuthTokenCallback(), null);
    	}else{
			// Don't follow redirects.
			http_client.getParams().setBooleanParameter(    
					"http.protocol.handle-redirects",false);
    		mBS.saveAuthToken(this, mAuthToken);
    		allowRegistration();
    	}
    }
	/**
	 * This is also used after failed attempts to return to the idle state: progress bar hidden,
	 * button enabled.
	 */
	private void allowRegistration(){
		Log.d("StoryWriters", "Setting up controls for registration");
		ProgressBar pbRegistrationProgress = (ProgressBar) findViewById(R.id.pbRegistrationProgress);
		pbRegistrationProgress.setVisibility(ProgressBar.INVISIBLE);	
		TextView tvGettingAccountStatus = (TextView) findViewById(R.id.tvGettingAccountStatus);
		tvGettingAccountStatus.setText("(account: " + mAccount.name + ")");
		Button registerButton = (Button) findViewById(R.id.registerButton);
		registerButton.setEnabled(true);
	}

	// Step 2: prompt user for display name / signature, then attempt registration in background.
	public void registerButtonClicked(View v){
		// clear previous error
		TextView tvRegistrationError = (TextView) findViewById(R.id.tvRegistrationError);
		tvRegistrationError.setText("");
		
		// Get username from text box
		EditText etDisplayName = (EditText) findViewById(R.id.etDisplayName);
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(etDisplayName.getWindowToken(), 0);
		mDisplayName = etDisplayName.getText().toString().trim();
		
		// The check uses the trimmed length, so "  ab " becomes "ab" (2) and is rejected, and a
		// name of only spaces is rejected too.
		if(mDisplayName.length() < 3){
			Toast.makeText(this, 
					"At least 3 characters required for name.", 
					Toast.LENGTH_SHORT)
			.show();
		}else{ 
			
			// Progress bar, unprogress bar using callbacks.
			ProgressBar pbRegistrationProgress = (ProgressBar) findViewById(R.id.pbRegistrationProgress);
			pbRegistrationProgress.setVisibility(ProgressBar.VISIBLE);
			
			registerUser();
			
			// Change button label and functionality
			Button registerButton = (Button) findViewById(R.id.registerButton);
			registerButton.setText("Cancel");
			// From here on, clicks go to cancelRegisterClicked until it restores this handler.
			registerButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					cancelRegisterClicked(v);
				}
			});
		}
	}
	public void cancelRegisterClicked(View v){
		
		// Cancel request using key defined in calling method.
		VolleySingleton.getInstance(mContext).getRequestQueue().cancelAll("registration");
		ProgressBar pbRegistrationProgress = (ProgressBar) findViewById(R.id.pbRegistrationProgress);
		pbRegistrationProgress.setVisibility(ProgressBar.INVISIBLE);
		
		// Change button label and functionality
		Button registerButton = (Button) findViewById(R.id.registerButton);
		registerButton.setText("Register");
		registerButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				registerButtonClicked(v);
			}
		});
		
	}
		
	// Register the device, then create the user on the server.  On success, go to PackWrite.
    private void registerUser(){
    	Log.d("StoryWriters", "registerUser STARTING");
    	
		mBS.getRegistrationId(mContext);
    	
    	// Called when the user has been created on the server.
    	VolleyServiceListener accountCreatedListener = new VolleyServiceListener(){
			// This may run off the main thread, so UI work is posted to the main looper. Only the
			// two error arguments are read.
			public void volleyReturn(int storyId, int lastUpdate, int waitNumberOfVolleyReturns, final VolleyError volleyError, final JSONException jsonException) {

				// Post result to UI Thread.
				Handler mainHandler = new Handler(mContext.getMainLooper());
				mainHandler.post(new Runnable() {
				     @Override
				     public void run() {
				    	ProgressBar pbRegistrationProgress = (ProgressBar) findViewById(R.id.pbRegistrationProgress);
				    	pbRegistrationProgress.setVisibility(ProgressBar.INVISIBLE);
				    	
				    	// Success means both errors are null. If both are set, the Volley error is
				    	// the one shown.
				    	if(volleyError == null && jsonException == null){
							Log.d("StoryWriters", "registerUser.accountCreatedListener.volleyReturn: no errors");
							Intent intent = new Intent(getApplicationContext(), PackWrite.class);
							startActivity(intent);
				    		
				    	}else{
				    		TextView tvRegistrationError = (TextView) findViewById(R.id.tvRegistrationError);
				    		if(volleyError != null){
				    			tvRegistrationError.setText(volleyError.toString());
				    		}else{
				    			tvRegistrationError.setText(jsonException.toString());
				    		}
					    	cancelRegisterClicked(null);
					    	allowRegistration();
				    	}
				     }
				});					
			}
    	};

    	VolleyServiceListener registerListener = new VolleyServiceListener(){
			public void volleyReturn(int storyId, int lastUpdate, int waitNumberOfVolleyReturns, VolleyError volleyError, JSONException jsonException) {
		    	
		    	// If Registration Succeeds...call createUser. 
		    	String newRegId = mBS.getRegistrationId(mContext);
	        	// An empty ID counts as failure, and createUser is then never called.
	        	if(newRegId.equals("")){
        			Log.d("StoryWriters", "registerListener.volleyReturn: NO Registration ID for some reason.");
 				   Handler mainHandler = new Handler(mContext.getMainLooper());
 					mainHandler.post(new Runnable() {
 					     @Override
 					     public void run() {
 				    		Toast.makeText(mContext, "Registration Failed, please try again.", Toast.LENGTH_LONG).show();

 				    		// Set buttons back to how they were after registration attempt tried.
        					cancelRegisterClicked(null);
        					allowRegistration();
 					     }
 					});	   
	        	}else{
        			Log.d("StoryWriters", "registerListener.volleyReturn: Got registration id, now going to createUser on server.");	        		
	        		// The server's result arrives in accountCreatedListener, which either opens
	        		// PackWrite or shows the error.
	        		mBS.createUser(mContext, mAccount.name, mDisplayName, mAndroidID, mAuthToken, newRegId, accountCreatedListener);
	        	}
	        }
    	};
	    	// The chain is: registerInBackground, then registerListener, then createUser, then
	    	// accountCreatedListener.
	    	mBS.registerInBackground(mContext, registerListener);
    }
}
