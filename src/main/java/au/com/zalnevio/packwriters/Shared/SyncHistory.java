/*
 * Pairs a sync object type name with a lastUpdated time.
 */
package au.com.zalnevio.packwriters.Shared;

public class SyncHistory {

	public int syncHistoryId;
	public String syncObjectTypeName;
	public long lastUpdated;
}
