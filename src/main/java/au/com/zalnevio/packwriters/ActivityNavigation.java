/*
 * Maps a tapped navigation view to the screen it opens, using two parallel arrays where a button
 * id and its activity class share a position.
 */
package au.com.zalnevio.packwriters;

import android.view.View;

public class ActivityNavigation {
	private ActivityNavigation() {
		throw new AssertionError();
	}

	public static Class newActivity(Class currentClass, View view) {
		int[] BUTTON_IDS = { R.id.notificationButton, R.id.libraryButton,
				R.id.friendsButton, R.id.profileButton, R.id.logoImage };
		Class[] ACTIVITY_CLASSES = { NotificationActivity.class,
				StoriesLibraryTabActivity.class, FriendsActivity.class,
				UserProfileActivity.class, PackWrite.class };

		int BUTTON_POS = find(BUTTON_IDS, view.getId());
		// Null means the tapped button belongs to the current screen, so there is nowhere to go.
		return (currentClass != ACTIVITY_CLASSES[BUTTON_POS]) ? ACTIVITY_CLASSES[BUTTON_POS]
				: null;
	}

	// index of value in array, or -1 if it is not there
	private static int find(int[] array, int value) {
		for (int i = 0; i < array.length; i++) {
			if (array[i] == value) {
				return i;
			}
		}
		return -1;
	}

}
