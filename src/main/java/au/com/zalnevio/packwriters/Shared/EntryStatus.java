/*
 * Entry states, each rendering as the code "1" to "3". reverseLookup parses each code and returns
 * the match, so 2 gives Live and 4 gives null.
 */
package au.com.zalnevio.packwriters.Shared;

public enum EntryStatus {
	Editing				{public String toString() {return "1";}},
	Live				{public String toString() {return "2";}},
	Deleted				{public String toString() {return "3";}};

    public static EntryStatus reverseLookup(int id) {
        for (EntryStatus type : values()) {
            if (Integer.valueOf(type.toString()) == id) {
                return type;
            }
        }
        return null;
    }
}
