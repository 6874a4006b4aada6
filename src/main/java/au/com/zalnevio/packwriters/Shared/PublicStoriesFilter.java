/*
 * Holds the search and sort settings for public stories and stores them in the private "appPrefs"
 * shared preferences. The constructor sets the defaults. load overwrites every field from the
 * stored values, falls back to those same defaults for missing keys, and returns this so it can be
 * chained after construction. save writes the fields back, and isDefaultConfig reports whether the
 * current fields equal the defaults.
 */
package au.com.zalnevio.packwriters.Shared;

import android.content.Context;
import android.content.SharedPreferences;

	public class PublicStoriesFilter {
		
		private Context mContext;
		public String genres;
		public String title;
		public boolean myStories;
		public StoryStatus storyStatus;
		public String sortType;
        public String sortDirection;
		
		public PublicStoriesFilter (Context context) {
			mContext = context;
			this.genres = "0";
			this.title = "";
			this.myStories = false;
			this.storyStatus = StoryStatus.Live;
			this.sortType = "recentlyActive";
            this.sortDirection = "New";
		}
		
		public void save() {
			SharedPreferences settings = mContext.getSharedPreferences("appPrefs", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();

			editor.putString("searchGenres", genres);
			editor.putString("searchTitle", title);
			editor.putBoolean("myStories", myStories);
			// storyStatus must not be null here, because its code is parsed to an int for storage;
			// Live is saved as 1.
			editor.putInt("searchStoryStatusId", Integer.valueOf(storyStatus.toString()));
			editor.putString("sortType", sortType);
            editor.putString("sortDirection", sortDirection);
			// commit writes synchronously, so the values are stored before save returns.
			editor.commit();		
		}

		public PublicStoriesFilter load() {
			SharedPreferences settings = mContext.getSharedPreferences("appPrefs", Context.MODE_PRIVATE);
			this.genres = settings.getString("searchGenres", "0");
			this.title = settings.getString("searchTitle", "");
			this.myStories = settings.getBoolean("myStories", false);
			// The stored int goes back through StoryStatus.reverseLookup, and a code it does not
			// know leaves storyStatus null.
			this.storyStatus = StoryStatus.reverseLookup(settings.getInt("searchStoryStatusId", Integer.valueOf(StoryStatus.Live.toString())));
			this.sortType = settings.getString("sortType", "recentlyActive");
            this.sortDirection = settings.getString("sortDirection", "New");
			return this;
		}
		
		public boolean isDefaultConfig() {
			// An empty genres string counts as default as well as "0". storyStatus must not be
			// null, since equals is called on it.
			return (genres.equals("0")
					   || genres.equals(""))
					   && myStories == false
					   && title.equals("")
					   && storyStatus.equals(StoryStatus.Live)
					   && sortType.equals("recentlyActive")
                       && sortDirection.equals("New");
		}
	}
