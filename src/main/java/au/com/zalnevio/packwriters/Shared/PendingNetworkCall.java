package au.com.zalnevio.packwriters.Shared;

public class PendingNetworkCall {

	public int pendingNetworkCallId;
    /**
     * Holds either a full request URL or the bare sync name "stories" or "friends".
     */
    public String URL;
    public int localRefId;  // local object id for calls that must update a locally created object, e.g. setting the server id of a new story
}
