/*
 * Builds the GET URLs for the story web service, one method per endpoint, each joining a fixed
 * path under /StoryServices.svc/rest/ with a query string. Host and port come from serverHost and
 * serverPort, so one system property can point every request at another server. Most methods take
 * the caller's id from the stored UserProfile and the device id from a shared BusinessServices.
 * Free-text values go through UtilityFunctions.URLEncode and the result through encodedURL, so the
 * server receives them encoded once. getInstance must run first because it sets the context and
 * BusinessServices every builder uses, and a URISyntaxException yields an empty string.
 */
package au.com.zalnevio.packwriters.util;

import android.content.Context;

import au.com.zalnevio.packwriters.BusinessServices;
import au.com.zalnevio.packwriters.Shared.Story;
import au.com.zalnevio.packwriters.Shared.UserProfile;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Singleton class that builds Web Services URLs
 *
 */
public class ServiceURLBuilder {
    private static ServiceURLBuilder mInstance = null;

    /**
     * Both static and set only on the first getInstance call; a builder called before getInstance
     * would dereference a null mBS.
     */
    private static Context mContext;
    private static BusinessServices mBS;

    /**
     * Assigns the static mContext through this, so a construction replaces the context for all
     * callers; getInstance constructs only once.
     */
    private ServiceURLBuilder(Context context){
        this.mContext = context;
    }

    /**
     * The server's address: the system property "packwriters.server" ("host:port") replaces the
     * host and port named in the code; unset, they stay.
     */
    public static String serverHost(String host) {
        String server = System.getProperty("packwriters.server");
        return (server == null || server.isEmpty()) ? host : server.substring(0, server.lastIndexOf(':'));
    }

    public static int serverPort(int port) {
        String server = System.getProperty("packwriters.server");
        return (server == null || server.isEmpty()) ? port : Integer.parseInt(server.substring(server.lastIndexOf(':') + 1));
    }

    /**
     * The URL of a URI whose query values were encoded with UtilityFunctions.URLEncode: the
     * multi-argument URI constructors quote every '%' once more ("%26" becomes "%2526"), undone here.
     */
    public static String encodedURL(URI uri) {
        // Replaces every "%25" in the whole string, path included; a literal '%' already encoded
        // as "%25" becomes "%2525" in the URI and is brought back to "%25".
        return uri.toString().replace("%25", "%");
    }

    /**
     * Synchronized so two threads cannot both create an instance; the context and BusinessServices
     * from the first call are kept for the life of the process, and contexts passed later are
     * ignored.
     */
    public static synchronized ServiceURLBuilder getInstance(Context context)
    {
        if (mInstance == null) {
            mInstance = new ServiceURLBuilder(context);
            mBS = new BusinessServices();
        }
        return mInstance;
    }

    /**
     * Build the URL for the servlet request
     * @param serverStoryId
     * @return the built URL
     */
    public String getStory(int serverStoryId) {
        String url = "";
        URI uri = null;

        // UserProfile.getInstance returns the profile already in memory, so the current user id is
        // used, including one set by setUserId but not yet saved.
        try {
            // The seven-argument constructor quotes characters that are illegal in a query, such
            // as spaces, but keeps '&' and '=' as they are, so a raw value containing them would
            // change the parameter list. The port is always passed, so the URL carries ":80" or
            // the overridden port.
            uri = new URI(
                    "http",
                    "",
                    serverHost("api.service.example"),
                    serverPort(80),
                    "/StoryServices.svc/rest/GetStory",
                    "fromUserId=" + UserProfile.getInstance(this.mContext).getUserId() +
                    "&deviceID=" + mBS.getDeviceId(this.mContext) +
                    "&storyId=" + serverStoryId,
                    null
            );
            // Plain toString is used where no parameter went through URLEncode, so there is no
            // doubled '%' to undo.
            url = uri.toString();
        } catch (URISyntaxException e) {
            // On failure the stack trace is printed and the empty string set above is returned, so
            // callers must treat "" as a failed build.
            e.printStackTrace();
        }

        return url;
    }

    /**
     * Same parameters as getStory, sent to GetEntries.
     */
    public String getEntries(int serverStoryId) {
        String url = "";
        URI uri = null;
        try{
            uri = new URI(
                    "http",
                    null,
                    serverHost("api.service.example"),
                    serverPort(80),
                    "/StoryServices.svc/rest/GetEntries",
                    "fromUserId=" + UserProfile.getInstance(this.mContext).getUserId() +
                    "&deviceID=" + mBS.getDeviceId(this.mContext) +
                    "&storyId=" + serverStoryId,
                    null
            );
            url = uri.toString();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        return url;
    }

    /**
     * Shares the GetSyncObjectsList endpoint with getSyncObjectsList but sends no storyId;
     * objectTypeName is added unencoded, and lastUpdatedLocal is written as a plain decimal long.
     */
    public String syncObjects(String objectTypeName, long lastUpdatedLocal) {
        String url = "";
        URI uri = null;
        try{
            uri = new URI(
                    "http",
                    "",
                    serverHost("api.service.example"),
                    serverPort(80),
                    "/StoryServices.svc/rest/GetSyncObjectsList",
                    "fromUserId=" + UserProfile.getInstance(this.mContext).getUserId() +
                            "&deviceID=" + mBS.getDeviceId(this.mContext) +
                            "&objectTypeName=" + objectTypeName +
                            "&lastUpdated=" + lastUpdatedLocal,
                    null
            );
            url = uri.toString();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        return url;
    }

    /**
     * The story-scoped form of syncObjects: same endpoint and parameters, with storyId placed
     * before lastUpdated.
     */
    public String getSyncObjectsList(String objectTypeName, int serverStoryId, long lastUpdated) {
        String url = "";
        URI uri = null;

        try {
            uri = new URI(
                    "http",
                    "",
                    serverHost("api.service.example"),
                    serverPort(80),
                    "/StoryServices.svc/rest/GetSyncObjectsList",
                    "fromUserId=" + UserProfile.getInstance(this.mContext).getUserId() +
                            "&deviceID=" + mBS.getDeviceId(this.mContext) +
                            "&objectTypeName=" + objectTypeName +
                            "&storyId=" + serverStoryId +
                            "&lastUpdated=" + lastUpdated,
                    null
            );
            url = uri.toString();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        return url;
    }

    /**
     * entryContent is the only free-text value, and because it went through URLEncode, encodedURL
     * rather than toString builds the result.
     */
    public String addEntry(int serverStoryId, String sendEntryContent, int previousEntryId) {
        String url = "";
        URI uri = null;

        try {
            uri = new URI(
                    "http",
                    "",
                    serverHost("api.service.example"),
                    serverPort(80),
                    "/StoryServices.svc/rest/AddEntry",
                    "fromUserId=" + UserProfile.getInstance(this.mContext).getUserId() +
                            "&deviceID=" + mBS.getDeviceId(this.mContext) +
                            "&storyId=" + serverStoryId +
                            "&entryContent=" + UtilityFunctions.URLEncode(sendEntryContent) +
                            "&previousEntryId=" + previousEntryId,
                    null
            );
            url = encodedURL(uri);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        return url;
    }

    /**
     * Keyed by storyParticipantId rather than storyId.
     */
    public String getStoryParticipant(int serverStoryParticipantId){
        String url = "";
        URI uri = null;

        try {
            uri = new URI(
                    "http",
                    "",
                    serverHost("api.service.example"),
                    serverPort(80),
                    "/StoryServices.svc/rest/GetStoryParticipant",
                    "fromUserId=" + UserProfile.getInstance(this.mContext).getUserId() +
                            "&deviceID=" + mBS.getDeviceId(this.mContext) +
                            "&storyParticipantId=" + serverStoryParticipantId,
                    null
            );
            url = uri.toString();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        return url;
    }

    /**
     * Fetches one entry by its server entry id; the query holds only the numeric ids and the
     * device id.
     */
    public String getEntry(int serverEntryId) {
        String url = "";
        URI uri = null;
        try{
            uri = new URI(
            "http",
            "",
            serverHost("api.service.example"),
            serverPort(80),
            "/StoryServices.svc/rest/GetEntry",
            "fromUserId=" + UserProfile.getInstance(this.mContext).getUserId() +
            "&deviceID=" + mBS.getDeviceId(this.mContext) +
            "&entryId=" + serverEntryId,
                    null
        );
        url = uri.toString();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        return url;
    }

    /**
     * The caller supplies fromUserId here instead of it being read from UserProfile.
     */
    public String getFriendUpdate(int userId, int friendUserId) {
        String url = "";
        URI uri = null;
        try {
            uri = new URI(
                    "http",
                    "",
                    serverHost("api.service.example"),
                    serverPort(80),
                    "/StoryServices.svc/rest/GetFriendUpdate",
                    "fromUserId=" + userId +
                            "&deviceID=" + mBS.getDeviceId(this.mContext) +
                            "&friendUserId=" + friendUserId,
                    null
            );
            url = uri.toString();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        return url;

    }

    /**
     * Same three parameters as getStory, sent to JoinPublicStory.
     */
    public String joinPublicStory(int serverStoryId) {
        String url = "";
        URI uri = null;

        try {
            uri = new URI(
                    "http",
                    "",
                    serverHost("api.service.example"),
                    serverPort(80),
                    "/StoryServices.svc/rest/JoinPublicStory",
                    "fromUserId=" + UserProfile.getInstance(this.mContext).getUserId() +
                            "&deviceID=" + mBS.getDeviceId(this.mContext) +
                            "&storyId=" + serverStoryId,
                    null
            );
            url = uri.toString();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        return url;
    }

    /**
     * Only title and instructions are URLEncoded; entryLengthType is added as it stands and
     * publicView goes through UtilityFunctions.booleanToDB. story must be non-null, since its
     * fields are read directly.
     */
    public String createUpdateStory(Story story) {
        String url = "";
        URI uri = null;
        try {
            uri = new URI(
                    "http",
                    "",
                    serverHost("api.service.example"),
                    serverPort(80),
                    "/StoryServices.svc/rest/CreateUpdateStory",
                    "fromUserId=" + UserProfile.getInstance(this.mContext).getUserId() +
                            "&deviceID=" + mBS.getDeviceId(this.mContext) +
                            "&storyId=" + story.serverStoryId +
                            "&title=" + UtilityFunctions.URLEncode(story.title) +
                            "&storyStatusId=" + story.storyStatusId +
                            "&genreId=" + story.genreId +
                            "&entriesLimit=" + story.entriesLimit +
                            "&instructions=" + UtilityFunctions.URLEncode(story.instructions) +
                            "&entryLengthType=" + story.entryLengthType +
                            "&entryLengthValue=" + story.entryLengthValue +
                            "&publicView=" + UtilityFunctions.booleanToDB(story.publicView),
                    null
            );

            url = encodedURL(uri);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        return url;
    }

    /**
     * Sends no fromUserId: the googleAccount is sent encoded as both name and email, and the
     * device id comes from the caller rather than from BusinessServices. authToken and regId are
     * added without encoding.
     */
    public String createUser(String googleAccount, String displayName, String androidId, String authToken, String regId) {
        String urlResult = "";
        URI uri = null;

        try {
            uri = new URI(
                    "http",
                    "",
                    serverHost("api.service.example"),
                    serverPort(80),
                    "/StoryServices.svc/rest/CreateUser",
                    "displayName=" + UtilityFunctions.URLEncode(displayName) +
                            "&name=" + UtilityFunctions.URLEncode(googleAccount) +
                            "&deviceID=" + androidId +
                            "&email=" + UtilityFunctions.URLEncode(googleAccount) +
                            "&authenticationToken=" + authToken +
                            "&registrationID=" + regId,
                    null
            );
            urlResult = encodedURL(uri);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        return urlResult;
    }

    /**
     * The ids arrive as strings and are added as given; the friend name, email and comment are
     * URLEncoded, so encodedURL builds the result.
     */
    public String inviteFriend(
            String fromUserId,
            String toUserId,
            String sendFriendName,
            String sendEmail,
            String serverStoryId,
            String sendInviteComment
    ) {
        String url = "";
        URI uri = null;

        try {
            uri = new URI(
                    "http",
                    "",
                    serverHost("api.service.example"),
                    serverPort(80),
                    "/StoryServices.svc/rest/InviteFriend",
                    "fromUserId=" + fromUserId +
                            "&deviceID=" + mBS.getDeviceId(this.mContext) +
                            "&toUserId=" + toUserId +
                            "&friendName=" + UtilityFunctions.URLEncode(sendFriendName) +
                            "&email=" + UtilityFunctions.URLEncode(sendEmail) +
                            "&storyId=" + serverStoryId +
                            "&inviteComment=" + UtilityFunctions.URLEncode(sendInviteComment),
                    null
            );
            url = encodedURL(uri);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        return url;

    }

    /**
     * Sends exactly the same parameters as inviteFriend; only the UnFriend path differs.
     */
    public String unFriend(
            String fromUserId,
            String toUserId,
            String sendFriendName,
            String sendEmail,
            String serverStoryId,
            String sendInviteComment
    ) {
        String url = "";
        URI uri = null;

        try {
            uri = new URI(
                    "http",
                    "",
                    serverHost("api.service.example"),
                    serverPort(80),
                    "/StoryServices.svc/rest/UnFriend",
                    "fromUserId=" + fromUserId +
                            "&deviceID=" + mBS.getDeviceId(this.mContext) +
                            "&toUserId=" + toUserId +
                            "&friendName=" + UtilityFunctions.URLEncode(sendFriendName) +
                            "&email=" + UtilityFunctions.URLEncode(sendEmail) +
                            "&storyId=" + serverStoryId +
                            "&inviteComment=" + UtilityFunctions.URLEncode(sendInviteComment),
                    null
            );
            url = encodedURL(uri);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        return url;

    }

    /**
     * recommendationId and accept are added as given, and only reason is URLEncoded.
     */
    public String inviteFriendReply(String recommendationId, String accept, String reason) {
        String url = "";
        URI uri = null;

        try {
            uri = new URI(
                    "http",
                    "",
                    serverHost("api.service.example"),
                    serverPort(80),
                    "/StoryServices.svc/rest/InviteFriendReply",
                    "fromUserId=" + UserProfile.getInstance(this.mContext).getUserId() +
                            "&deviceID=" + mBS.getDeviceId(this.mContext) +
                            "&recommendationId=" + recommendationId +
                            "&accept=" + accept +
                            "&reason=" + UtilityFunctions.URLEncode(reason),
                    null
            );
            url = encodedURL(uri);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        return url;
    }

    /**
     * Same parameters as joinPublicStory and getStory, sent to LeaveStory.
     */
    public String leaveStory(int serverStoryId) {
        String url = "";
        URI uri = null;

        try {
            uri = new URI(
                    "http",
                    "",
                    serverHost("api.service.example"),
                    serverPort(80),
                    "/StoryServices.svc/rest/LeaveStory",
                    "fromUserId=" + UserProfile.getInstance(this.mContext).getUserId() +
                            "&deviceID=" + mBS.getDeviceId(this.mContext) +
                            "&storyId=" + serverStoryId,
                    null
            );
            url = uri.toString();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        return url;
    }

    /**
     * userId names the participant to remove, while fromUserId is still the stored profile's id.
     */
    public String removeStoryParticipant(int serverStoryId, int userId) {
        String url = "";
        URI uri = null;

        try {
            uri = new URI(
                    "http",
                    "",
                    serverHost("api.service.example"),
                    serverPort(80),
                    "/StoryServices.svc/rest/RemoveStoryParticipant",
                    "fromUserId=" + UserProfile.getInstance(this.mContext).getUserId() +
                            "&deviceID=" + mBS.getDeviceId(this.mContext) +
                            "&storyId=" + serverStoryId +
                            "&userId=" + userId,
                    null
            );
            url = uri.toString();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        return url;
    }

}
