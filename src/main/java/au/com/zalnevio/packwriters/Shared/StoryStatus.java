/*
 * Story states, each rendering as the code "1" to "4". reverseLookup parses each code and returns
 * the match, so 4 gives Editing and 5 gives null.
 */
package au.com.zalnevio.packwriters.Shared;

public enum StoryStatus {
	
	Live				{public String toString() {return "1";}},
	Completed			{public String toString() {return "2";}},
	Terminated			{public String toString() {return "3";}},
	Editing				{public String toString() {return "4";}};
	
	public static StoryStatus reverseLookup(int id) {
	    for (StoryStatus type : values()) {
	        if (Integer.valueOf(type.toString()) == id) {
	            return type;
	        }
	    }
	    return null;
	}

}
