/*
 * Robolectric tests run the public story library against a local StoryServer seeded in setUp, then
 * check paging, the search filters, opening and joining a story, late or malformed replies, lost
 * connectivity and the home screen's trimming of cached stories. setUp creates five users, signs
 * in as user 1, seeds stories with direct server calls and then switches the app into public-story
 * mode. Replies reach the screens asynchronously, so each test polls with waitForTitles or
 * TestSupport.waitFor instead of asserting at once. The call helper fails the test as soon as any
 * seeding reply carries an "Error" key.
 */
package au.com.zalnevio.packwriters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import au.com.zalnevio.packwriters.Shared.Story;
import com.android.volley.RequestQueue;
import au.com.zalnevio.packwriters.Shared.StoryParticipant;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StoryServer;

/**
 * J7: the public library lists, pages and searches the stand-in's public stories; a story opened
 * from it is loaded, joined and written to. Seeded: writer1 (id 1) owns "Writer one tale"; writers
 * 2 and 3 own "Tale 0".."Tale 24" (genre Horror when i % 3 == 0, Completed when i % 4 == 3).
 */
@RunWith(RobolectricTestRunner.class)
public class PublicStoriesTest {

	private StoryServer server;
	private final Context context = RuntimeEnvironment.getApplication();
	private final BusinessServices bs = new BusinessServices();

	@Before
	public void setUp() throws Exception {
		TestSupport.resetApp();
		server = TestSupport.startServer();
		// Writers 4 and 5 own nothing; they only join stories to raise the player counts that the
		// search test sorts on.
		for (int u = 1; u <= 5; u++) {
			TestSupport.createUser(server, "writer" + u);
		}
		TestSupport.signIn(1, "writer1");
		story(1, "Writer one tale", 1);
		for (int i = 0; i < 25; i++) {
			// Every third tale gets genre 6, which the search test picks as Horror; the rest get 1
			// + i % 3, so i = 4 gives 2 and i = 5 gives 3.
			int genreId = i % 3 == 0 ? 6 : 1 + i % 3;
			// Even i goes to writer2 and odd i to writer3, so Tale 3 and Tale 15 are owned by
			// writer3; Tale 0 is server story 2 because "Writer one tale" took id 1.
			int id = story(2 + i % 2, "Tale " + i, genreId);
			// Tale 3 ends with three players (writer3, 4, 5) and Tale 15 with two (writer3, 4);
			// both have i % 3 == 0 and i % 4 == 3, so they are exactly the Horror, Completed
			// stories.
			if (i == 3) {
				call(4, "JoinPublicStory", "storyId=" + id);
				call(5, "JoinPublicStory", "storyId=" + id);
			}
			if (i == 15) {
				call(4, "JoinPublicStory", "storyId=" + id);
			}
			// Six tales (3, 7, 11, 15, 19, 23) are re-saved with status 2, which leaves 19 live
			// tales plus "Writer one tale", the 20 live stories the paging test expects.
			if (i % 4 == 3) {
				call(2 + i % 2, "CreateUpdateStory", storyQuery(id, "Tale " + i, genreId, 2));
			}
		}
		// Tale 0 (story 2) is the most recently active: two entries and a second player.
		call(2, "AddEntry", "storyId=2&previousEntryId=0&entryContent=The%20door%20creaked%20open");
		// writer3 must join before adding an entry; previousEntryId=1 chains the new entry onto
		// the first one.
		call(3, "JoinPublicStory", "storyId=2");
		call(3, "AddEntry", "storyId=2&previousEntryId=1&entryContent=Something%20moved%20inside");
		bs.setPublicStoryMode(context, true);
	}

	@After
	public void tearDown() {
		TestSupport.leaveApp();
		// Connectivity is restored here so that a test which turned it off cannot leave later
		// tests offline.
		setConnected(true);
		server.stop();
	}

	@Test
	public void publicStoryOpenedFromLibraryIsLoadedJoinedAndWrittenTo() throws Exception {
		StoriesLibraryTabActivity library = Robolectric.buildActivity(StoriesLibraryTabActivity.class).setup().get();
		waitForTitles(library, 10, "Tale 0");
		ListView list = (ListView) library.findViewById(android.R.id.list);
		// Position 1 opens Tale 0, as the stored-title check below confirms.
		list.performItemClick(null, 1, 0);
		TestSupport.idle();
		ListDialog actions = (ListDialog) library.getSupportFragmentManager().findFragmentByTag("dialog");
		ListView actionList = (ListView) actions.getView().findViewById(R.id.list1);
		assertEquals("Read Story", actionList.getAdapter().getItem(0));
		actionList.performItemClick(null, 0, 0);

		final StoryReadingActivity reading = Robolectric.buildActivity(StoryReadingActivity.class,
				shadowOf(library).getNextStartedActivity()).setup().get();
		final LinearLayout content = (LinearLayout) reading.findViewById(R.id.llContentLayout);
		// Four child views stand for the two seeded entries; the count is polled because the story
		// is reloaded from the server first.
		TestSupport.waitFor("entries shown", () -> content.getChildCount() == 4);
		// The arguments are a local id of 0 and server id 2, so the story is found by its server
		// id.
		Story stored = bs.getStory(context, 0, 2);
		assertEquals("Tale 0", stored.title);
		assertEquals(2, bs.getStoryEntries(context, stored.storyId).size());
		// The two participants are the owner writer2 and writer3, who joined in setUp.
		assertEquals(2, bs.getParticipantsByStoryId(context, stored.storyId, false).size());
		assertEquals("Something moved inside", ((TextView) ((LinearLayout) content.getChildAt(3)).getChildAt(0)).getText().toString());
		// The screen works on the story the reload stored: its writers are named, and +Friend reviews one by name.
		assertTrue(StoryReadingActivityTest.shown(content).startsWith("Entry by writer2 (1 of 2)| +Friend|"));
		content.getChildAt(0).performClick();
		assertEquals("writer2", shadowOf(reading).getNextStartedActivity().getStringExtra("displayName"));
		// Not a member yet: no entry can be added, Join is offered.
		assertEquals("You can create a new entry after Joining story", text(reading, R.id.tvSummaryOrEntryPrompt));
		assertEquals(View.INVISIBLE, reading.findViewById(R.id.etNewEntry).getVisibility());
		View join = reading.findViewById(R.id.llJoinStoryMenuItem);
		assertEquals(View.VISIBLE, join.getVisibility());

		reading.menuItemClicked(((LinearLayout) join).getChildAt(0));
		// Joining is already recorded locally by the time dialog 18 appears, which the next
		// assertion checks.
		TestSupport.waitFor("dialog 18", () -> shadowOf(reading).getDialogById(18) != null);
		Dialog joined = shadowOf(reading).getDialogById(18);
		assertTrue(joined.isShowing());
		assertTrue(bs.isStoryParticipant(context, stored));
		((android.app.AlertDialog) joined).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.idle();

		// Confirming the dialog restarts the reading screen for the same local story id, now as a
		// member.
		Intent again = shadowOf(reading).getNextStartedActivity();
		assertEquals(stored.storyId, again.getIntExtra("storyId", 0));
		StoryReadingActivity member = Robolectric.buildActivity(StoryReadingActivity.class, again).setup().get();
		TestSupport.idle();
		assertEquals("Add entry:", text(member, R.id.tvSummaryOrEntryPrompt));
		((TextView) member.findViewById(R.id.etNewEntry)).setText("I lit a candle");
		member.btnSaveEntry(null);
		// Saving only queues an AddEntry call locally; runServerQueue then sends it, and the
		// server state must show user 1 as the author.
		TestSupport.waitFor("AddEntry queued", () -> bs.getNextServerCall(context) != null);
		TestSupport.runServerQueue();
		String state = adminState();
		assertTrue(state, state.contains("\"UserId\":1,\"EntryContent\":\"I lit a candle\""));
	}

	@Test
	public void pagingAndSearchPanelNarrowTheList() throws Exception {
		StoriesLibraryTabActivity library = Robolectric.buildActivity(StoriesLibraryTabActivity.class).setup().get();
		// 20 Live public stories, newest activity first, 10 a page.
		List<String> page1 = waitForTitles(library, 10, "Tale 0");
		// Tale 0 leads because of its entries; the other live tales follow newest first (24, 22,
		// 21, 20, 18, 17, 16, 14, 13), so the tenth row is Tale 13.
		assertEquals("Tale 13", page1.get(9));
		assertEquals(View.VISIBLE, library.findViewById(R.id.btNextResults).getVisibility());
		assertEquals(View.GONE, library.findViewById(R.id.btPreviousResults).getVisibility());
		// A tap on the footer row (past the last story) opens nothing.
		ListView list = (ListView) library.findViewById(android.R.id.list);
		// The last position is the footer row, which has no story behind it, so no "dialog"
		// fragment may open.
		list.performItemClick(null, list.getCount() - 1, 0);
		assertNull(library.getSupportFragmentManager().findFragmentByTag("dialog"));

		library.pageResults(library.findViewById(R.id.btNextResults));
		// The second page holds the remaining ten: 12, 10, 9, 8, 6, 5, 4, 2, 1 and then the
		// oldest, "Writer one tale".
		List<String> page2 = waitForTitles(library, 10, "Tale 12");
		assertEquals("Writer one tale", page2.get(9));
		assertEquals(View.GONE, library.findViewById(R.id.btNextResults).getVisibility());
		assertEquals(View.VISIBLE, library.findViewById(R.id.btPreviousResults).getVisibility());
		library.pageResults(library.findViewById(R.id.btPreviousResults));
		// Going back must rebuild exactly the same first page.
		assertEquals(page1, waitForTitles(library, 10, "Tale 0"));

		// Horror only, Completed, most players first: Tale 3 (3 players) before the newer Tale 15 (2).
		View panel = openPanel(library);
		panel.findViewById(R.id.btnSelectGenres).performClick();
		LinearLayout genres = (LinearLayout) panel.findViewById(R.id.llAllGenres);
		for (int i = 0; i < genres.getChildCount(); i++) {
			CheckBox genre = (CheckBox) genres.getChildAt(i);
			genre.setChecked(genre.getText().toString().equals("Horror"));
		}
		((Spinner) panel.findViewById(R.id.spStoryStatus)).setSelection(1);
		((RadioButton) panel.findViewById(R.id.rbNumberOfPlayers)).setChecked(true);
		((Spinner) panel.findViewById(R.id.spNumberOfPlayers)).setSelection(1);
		panel.findViewById(R.id.btSearch).performClick();
		// Changing the status can restart the library activity, so later lookups must use the
		// returned instance.
		library = afterSearch(library);
		assertEquals(Arrays.asList("Tale 3", "Tale 15"), waitForTitles(library, 2, "Tale 3"));
		assertEquals("Search[custom]", text(library, R.id.tvSearch));

		panel = openPanel(library);
		((CheckBox) panel.findViewById(R.id.cbMyStories)).setChecked(true);
		((Spinner) panel.findViewById(R.id.spStoryStatus)).setSelection(0);
		panel.findViewById(R.id.btSearch).performClick();
		library = afterSearch(library);
		assertEquals(Arrays.asList("Writer one tale"), waitForTitles(library, 1, "Writer one tale"));

		// A searched title with '&' reaches the server whole.
		story(2, "Salt %26 Pepper", 1);
		panel = openPanel(library);
		((CheckBox) panel.findViewById(R.id.cbMyStories)).setChecked(false);
		((EditText) panel.findViewById(R.id.etTitle)).setText("& Pepper");
		panel.findViewById(R.id.btSearch).performClick();
		// The searched text "& Pepper" matches only when the app encodes the '&'; sent raw, it
		// would split the query and the match would fail.
		waitForTitles(afterSearch(library), 1, "Salt & Pepper");
	}

	@Test
	public void aReplyArrivingAfterTheLibraryClosedIsDropped() throws Exception {
		// The queue is stopped first, so the list request is held until the activity has been
		// destroyed.
		RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
		queue.stop(); // the list is asked for, but answered only once the screen is gone
		Robolectric.buildActivity(StoriesLibraryTabActivity.class).setup().pause().stop().destroy();
		boolean[] answered = {false};
		queue.addRequestFinishedListener(request -> answered[0] = true);
		queue.start();
		// The test has no assertions; it passes when delivering the reply to the destroyed screen
		// throws nothing.
		TestSupport.waitFor("the reply", () -> answered[0]);
	}

	@Test
	public void aReplyWithoutItsStoriesEndsTheWaitAndSaysSo() throws Exception {
		// Port 0 lets the system pick a free port; every path answers 200 with a body that has no
		// story list.
		HttpServer odd = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		odd.createContext("/", exchange -> {
			byte[] body = "{\"IsMore\":false}".getBytes();
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		odd.start();
		// Requests are routed to this server through the property, so the library's first fetch
		// gets the incomplete reply.
		System.setProperty("packwriters.server", "127.0.0.1:" + odd.getAddress().getPort());
		boolean[] answered = {false};
		VolleySingleton.getInstance(context).getRequestQueue().addRequestFinishedListener(request -> answered[0] = true);
		StoriesLibraryTabActivity library = Robolectric.buildActivity(StoriesLibraryTabActivity.class).setup().get();
		TestSupport.waitFor("the reply", () -> answered[0]);
		odd.stop(0);
		// The latest dialog must be closed, so the wait ends even though no stories could be read.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("There a problem connecting to the server, try Refreshing",
				((TextView) ((ListView) library.findViewById(android.R.id.list)).getEmptyView()).getText().toString());
	}

	@Test
	public void noConnectionShowsDialog19AndRetryListsOnceBack() throws Exception {
		// With no active network the library never sends a request and offers a retry dialog
		// instead.
		setConnected(false);
		StoriesLibraryTabActivity library = Robolectric.buildActivity(StoriesLibraryTabActivity.class).setup().get();
		TestSupport.idle();
		StoriesLibraryDialog dialog = (StoriesLibraryDialog) library.getSupportFragmentManager().findFragmentByTag("dialog");
		assertEquals("Internet connection not detected.  Retry?", text(dialog.getView(), R.id.tvMessage));
		assertEquals("There a problem connecting to the server, try Refreshing",
				((TextView) ((ListView) library.findViewById(android.R.id.list)).getEmptyView()).getText().toString());

		setConnected(true);
		// Positive retries only after the network is back, and this time the first page loads.
		dialog.getView().findViewById(R.id.btnPositive).performClick();
		waitForTitles(library, 10, "Tale 0");
	}

	@Test
	public void homeResumeKeepsNewestTenUnjoinedPublicStories() throws Exception {
		List<Integer> ids = new ArrayList<Integer>();
		// Fourteen public cached stories are saved locally: story 0 gets writer1 as a participant
		// and story 1 is owned by user 1.
		for (int i = 0; i < 14; i++) {
			Story story = new Story();
			story.serverStoryId = 100 + i;
			story.ownerUserId = i == 1 ? 1 : 2;
			story.title = "Cached " + i;
			story.storyStatusId = 1;
			story.publicView = true;
			story.entryLengthType = "word";
			ids.add((int) bs.saveStory(context, story));
		}
		StoryParticipant sp = new StoryParticipant();
		sp.storyId = ids.get(0);
		sp.participantUserId = 1;
		sp.participantName = "writer1";
		bs.saveStoryParticipant(context, sp);

		// Setting up the home activity trims the cache while it resumes.
		Robolectric.buildActivity(PackWrite.class).setup();
		// Joined (0) and owned (1) stay; of the 12 unjoined, the oldest two (2, 3) go.
		for (int i = 0; i < 14; i++) {
			// getStory returns storyId 0 for a removed story, so stories 2 and 3, the
			// earliest-saved unjoined ones, must read 0 and the rest their own ids.
			assertEquals("story " + i, i == 2 || i == 3 ? 0 : ids.get(i).intValue(), bs.getStory(context, ids.get(i), 0).storyId);
		}
	}

	private int story(int owner, String title, int genreId) throws Exception {
		// Each new story is created with id 0 and status 1, and the server's new StoryId is
		// returned.
		return call(owner, "CreateUpdateStory", storyQuery(0, title, genreId, 1)).getInt("StoryId");
	}

	private String storyQuery(int id, String title, int genreId, int statusId) {
		// Only spaces are escaped, so a title must already carry any other escapes it needs, as
		// with "%26".
		return "storyId=" + id + "&title=" + title.replace(" ", "%20") + "&storyStatusId=" + statusId + "&genreId=" + genreId
				+ "&entriesLimit=10&instructions=&entryLengthType=word&entryLengthValue=50&publicView=1";
	}

	private org.json.JSONObject call(int userId, String method, String query) throws Exception {
		org.json.JSONObject reply = TestSupport.callServer(server, method, userId, query);
		// The reply text is the assertion message, so a failing seed call shows the server's
		// error.
		assertTrue(reply.toString(), !reply.has("Error"));
		return reply;
	}

	private String adminState() throws Exception {
		return TestSupport.serverState(server).toString();
	}

	private void setConnected(boolean on) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network is what the app reads as offline; the non-null value is a
		// connected Wi-Fi network.
		shadowOf(cm).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
	}

	private static String text(Object parent, int id) {
		// Accepts a View or an Activity so that dialog views and screens share one lookup.
		View view = parent instanceof View ? ((View) parent).findViewById(id) : ((android.app.Activity) parent).findViewById(id);
		return ((TextView) view).getText().toString();
	}

	private static View openPanel(StoriesLibraryTabActivity library) {
		library.openSearchPanel();
		TestSupport.idle();
		// The search panel is shown as the fragment tagged "dialog", and its view holds the filter
		// widgets.
		return library.getSupportFragmentManager().findFragmentByTag("dialog").getView();
	}

	/** A search for the other status finds no fragment for it and restarts the library. */
	private static StoriesLibraryTabActivity afterSearch(StoriesLibraryTabActivity library) {
		TestSupport.idle();
		// A library that is not finishing kept the search, so it is reused as is.
		if (!library.isFinishing()) {
			return library;
		}
		return Robolectric.buildActivity(StoriesLibraryTabActivity.class, shadowOf(library).getNextStartedActivity()).setup().get();
	}

	/** Waits until the shown public list has that many stories, the first with that title. */
	private static List<String> waitForTitles(final StoriesLibraryTabActivity library, final int count, final String first) throws Exception {
		final List<String> titles = new ArrayList<String>();
		TestSupport.waitFor(count + " stories from " + first, () -> {
			// Titles are cleared on each poll, so a half-loaded earlier read is never returned.
			titles.clear();
			ListView list = (ListView) library.findViewById(android.R.id.list);
			// The list may not exist yet, or may not yet be wrapped with its header and footer
			// rows.
			if (list == null || !(list.getAdapter() instanceof HeaderViewListAdapter)) {
				return false;
			}
			HeaderViewListAdapter adapter = (HeaderViewListAdapter) list.getAdapter();
			// Only the wrapped adapter is read, so header and footer rows are never counted as
			// stories.
			for (int i = 0; i < adapter.getWrappedAdapter().getCount(); i++) {
				titles.add(((Story) adapter.getWrappedAdapter().getItem(i)).title);
			}
			return titles.size() == count && titles.get(0).equals(first);
		});
		return titles;
	}
}
