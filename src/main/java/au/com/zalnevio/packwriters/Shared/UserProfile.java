/*
 * Keeps one process-wide copy of the user's identity and story settings, loaded from the
 * "UserProfile" shared preferences on the first getInstance call and written back by
 * saveUserProfile. Every setter marks the object stale, and saveUserProfile writes only when that
 * mark is set, so a profile that was read but never changed leaves the stored file untouched. A
 * change survives the process only after saveUserProfile runs.
 */
package au.com.zalnevio.packwriters.Shared;

import android.content.Context;
import android.content.SharedPreferences;

public class UserProfile {
    private static UserProfile mInstance = null;
    /**
     * Static, so the single instance shares it; only the context given to the first getInstance
     * call is ever stored.
     */
    private static Context mContext = null;

    private int mUserId;
    private String mGoogleAccount;
    private String mAuthToken;
    private String mDisplayName;
    private int mNumberOfEntries;
    private String mEntryLengthType;
    private int mEntryLengthValue;

    /**
     * Set to false only by the constructor and never cleared after a save, so after the first
     * change every later saveUserProfile call writes all seven keys again.
     */
    private boolean mObjectStale;

    public String getGoogleAccount() {
        return this.mGoogleAccount;
    }

    public void setGoogleAccount(String googleAccount) {
        this.mGoogleAccount = googleAccount;
        this.mObjectStale = true;
    }

    public String getAuthToken() {
        return this.mAuthToken;
    }

    public void setAuthToken(String authToken) {
        this.mAuthToken = authToken;
        this.mObjectStale = true;
    }

    public String getDisplayName() {
        return this.mDisplayName;
    }

    public void setDisplayName(String displayName) {
        this.mDisplayName = displayName;
        this.mObjectStale = true;
    }

    public int getNumberOfEntries() {
        return this.mNumberOfEntries;
    }

    public void setNumberOfEntries(int numberOfEntries) {
        this.mNumberOfEntries = numberOfEntries;
        this.mObjectStale = true;
    }

    public String getEntryLengthType() {
        return this.mEntryLengthType;
    }

    public void setEntryLengthType(String entryLengthType) {
        this.mEntryLengthType = entryLengthType;
        this.mObjectStale = true;
    }

    public int getEntryLengthValue() {
        return this.mEntryLengthValue;
    }

    public void setEntryLengthValue(int entryLengthValue) {
        this.mEntryLengthValue = entryLengthValue;
        this.mObjectStale = true;
    }

    public int getUserId() {
        return mUserId;
    }

    public void setUserId(int userId) {
        this.mUserId = userId;
        this.mObjectStale = true;
    }

    private UserProfile(Context context){
        this.mContext = context;
        this.mObjectStale = false;
    }

    public static synchronized UserProfile getInstance(Context context)
    {
        if (mInstance == null)
        {
            mInstance = new UserProfile(context);

            // Fields are assigned directly rather than through the setters, so loading leaves
            // mObjectStale false. Defaults apply when a key is absent: a fresh install gets user
            // id 0, display name "unknown", 100 entries and an entry length of 100 of type "word".
            SharedPreferences settings = context.getSharedPreferences("UserProfile", Context.MODE_PRIVATE);
            mInstance.mUserId = settings.getInt("userId", 0);
            mInstance.mGoogleAccount = settings.getString("googleAccount", "");
            mInstance.mAuthToken = settings.getString("authToken", "");
            mInstance.mDisplayName = settings.getString("displayName", "unknown");
            // The key is "numberOfStoryEntries", not the field name; saveUserProfile must write
            // the same key for the value to be read back.
            mInstance.mNumberOfEntries = settings.getInt("numberOfStoryEntries", 100);
            mInstance.mEntryLengthType = settings.getString("entryLengthType", "word");
            mInstance.mEntryLengthValue = settings.getInt("entryLengthValue", 100);
        }
        return mInstance;
    }

    public void saveUserProfile() {
        if (this.mObjectStale == true){
            // We only want to save non-defaults changes made AFTER the initial load
            // of the user profile in memory... we need to distinguish between defaults and
            // user initiated settings changes
            SharedPreferences settings = mContext.getSharedPreferences("UserProfile", Context.MODE_PRIVATE);
            // All seven fields are written, not only the changed ones, and commit() writes
            // synchronously with its success result ignored, so a failed write goes unnoticed.
            SharedPreferences.Editor editor = settings.edit();

            editor.putInt("userId", this.mUserId);
            editor.putInt("numberOfStoryEntries", this.mNumberOfEntries);
            editor.putInt("entryLengthValue", this.mEntryLengthValue);
            editor.putString("displayName", this.mDisplayName);
            editor.putString("entryLengthType", this.mEntryLengthType);
            editor.putString("googleAccount", this.mGoogleAccount);
            editor.putString("authToken", this.mAuthToken);

            // Commit the edits!
            editor.commit();
        }
    }

}
