/*
 * Advertiser choices, each rendering as the code "1" or "2".
 */
package au.com.zalnevio.packwriters.Shared;

public enum PreferredAdvertiser {

	AdMob			{public String toString() {return "1";}},
	LeadBolt		{public String toString() {return "2";}};

    public static PreferredAdvertiser reverseLookup(int id) {
        for (PreferredAdvertiser type : values()) {
            if (Integer.valueOf(type.toString()) == id) {
                return type;
            }
        }
        // Unknown ids fall back to AdMob instead of null, so reverseLookup(3) gives AdMob.
        return AdMob;
    }
}
