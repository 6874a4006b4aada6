/*
 * Lists the states of the ads check, and each constant renders as a numeric string. reverseLookup
 * maps a number back by parsing each string; an unknown id such as 5 returns null.
 */
package au.com.zalnevio.packwriters.Shared;

public enum AdsDisabled {

	QueryingGooglePlay			{public String toString() {return "1";}},
	ConnectionError				{public String toString() {return "2";}},
	AdsDisabled					{public String toString() {return "3";}},
	AdsActive					{public String toString() {return "4";}};

    public static AdsDisabled reverseLookup(int id) {
        for (AdsDisabled type : values()) {
            if (Integer.valueOf(type.toString()) == id) {
                return type;
            }
        }
        return null;
    }
}
