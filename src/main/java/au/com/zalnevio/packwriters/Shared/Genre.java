/*
 * Story genres, each rendering through toString as its numeric code, from 0 for None to 14 for
 * Tall_Tale. Unlike the other code enums here, it has no reverseLookup, so any mapping from a code
 * back to a constant has to be written by the caller.
 */
package au.com.zalnevio.packwriters.Shared;

public enum Genre {
	None						{public String toString() {return "0";}},
	Adventure					{public String toString() {return "1";}},
	Drama						{public String toString() {return "2";}},
	Fable						{public String toString() {return "3";}},
	/**
	 * name() keeps the underscore, as in Fairy_Tale, while toString returns only the code, here
	 * "4".
	 */
	Fairy_Tale					{public String toString() {return "4";}},
	Historical_Fiction			{public String toString() {return "5";}},
	Horror						{public String toString() {return "6";}},
	Legend						{public String toString() {return "7";}},
	Mystery						{public String toString() {return "8";}},            
	Mythology					{public String toString() {return "9";}},
	Poetry						{public String toString() {return "10";}},
	Realistic_Fiction			{public String toString() {return "11";}},
	Science_Fiction				{public String toString() {return "12";}},
	Short_Story					{public String toString() {return "13";}},
	Tall_Tale					{public String toString() {return "14";}};
	  
}
