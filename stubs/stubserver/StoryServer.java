/*
 * Serves each GET or POST by parsing the query string into a name-to-value map, running the named
 * REST method under the object's lock, and writing the returned ordered map as JSON, with the
 * UpgradeRequired flag added to every reply. A Refused thrown by a method still gives status 200,
 * with its message under "Error"; an unknown path gives 404, another HTTP verb 405, and any other
 * runtime exception 500. Each change stamps rows with now(), a clock that only rises.
 * GetSyncObjectsList then returns rows stamped after lastUpdated, and counts a story's owner's or
 * a writer's own rename as a change to the row. A friend invitation row (storyId 0) doubles as the
 * pair's friendship, so InviteFriend, InviteFriendReply and UnFriend all edit that one row.
 */
package stubserver;

/*
 * Stand-in for the app's own backend server (/StoryServices.svc/rest/...), which can't be had here.
 * It does the work of the methods in API.md beside this file: users, stories, entries, participants,
 * friends and invitations, and the public story search with paging and sorting. All data is kept in
 * memory (lost when it stops); it listens on the loopback address 127.0.0.1 only. JDK only.
 *
 * Run: java -cp CLASSES stubserver.StoryServer [port]   (port 8080 when not given)
 * In code: StoryServer s = StoryServer.start(0); ... s.getPort() ... s.stop();
 * Admin (tests only): GET /admin/upgradeRequired?value=true|false, GET /admin/state.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public class StoryServer {

	private static final String REST = "/StoryServices.svc/rest/";
	private static final int LIVE = 1, COMPLETED = 2, TERMINATED = 3, EDITING = 4;
	// invitation statuses, numbered as the app's InvitationStatus
	private static final int INVITED = 1, ACCEPTED = 2, DECLINED = 3, REMOVED = 4;
	private static final int PAGE_SIZE = 10;

	static final class User { int id; String displayName, name, email, deviceId, regId; long updated; }
	static final class Story {
		int id, ownerId, statusId, genreId, entriesLimit, lengthValue;
		String title, instructions, lengthType;
		boolean publicView;
		long commenced, completed, updated;
	}
	static final class Entry { int id, storyId, userId; String content; long updated; }
	static final class Participant { int id, storyId, userId; boolean inactive; long updated; }
	/** A friend invitation (storyId 0; one row per pair of writers, it is their friendship too) or a story invitation. */
	static final class Invitation {
		int id, fromUserId, toUserId, storyId, status;
		String friendName = "", email = "", comment = "", reason = "";
		long updated;
	}

	/** A refused call, answered as {"Error": message}. */
	static final class Refused extends RuntimeException {
		private static final long serialVersionUID = 1L;
		Refused(String message) { super(message); }
	}

	private final HttpServer server;
	private final Map<Integer, User> users = new LinkedHashMap<>();
	private final Map<Integer, Story> stories = new LinkedHashMap<>();
	private final Map<Integer, Entry> entries = new LinkedHashMap<>();
	private final Map<Integer, Participant> participants = new LinkedHashMap<>();
	private final Map<Integer, Invitation> invitations = new LinkedHashMap<>();
	private int nextUserId = 1, nextStoryId = 1, nextEntryId = 1, nextParticipantId = 1, nextInvitationId = 1;
	private long lastTime;
	private boolean upgradeRequired;

	private StoryServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public static StoryServer start(int port) {
		try {
			return new StoryServer(port);
		} catch (IOException e) {
			throw new IllegalStateException("StoryServer could not bind 127.0.0.1:" + port, e);
		}
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) {
		StoryServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("StoryServer listening on 127.0.0.1:" + s.getPort());
	}

	// ---- HTTP ----

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getRawPath();
		try {
			ex.getRequestBody().readAllBytes();
			int code = 200;
			Map<String, Object> reply;
			if (!ex.getRequestMethod().equals("GET") && !ex.getRequestMethod().equals("POST")) {
				code = 405;
				reply = obj("Error", "method not allowed: " + ex.getRequestMethod());
			} else {
				try {
					Map<String, String> q = parseQuery(ex.getRequestURI().getRawQuery());
					if (path.startsWith(REST)) reply = call(path.substring(REST.length()), q);
					else if (path.equals("/admin/upgradeRequired")) reply = setUpgradeRequired(q);
					else if (path.equals("/admin/state")) reply = state();
					else reply = null;
					if (reply == null) {
						code = 404;
						reply = obj("Error", "unknown method: " + path);
					}
				} catch (Refused r) {
					reply = obj("Error", r.getMessage());
				}
			}
			if (reply.containsKey("Error")) System.err.println("StoryServer: " + path + ": " + reply.get("Error"));
			send(ex, code, reply);
		} catch (RuntimeException e) {
			System.err.println("StoryServer: " + path + " failed");
			e.printStackTrace();
			send(ex, 500, obj("Error", "server fault: " + e));
		} finally {
			ex.close();
		}
	}

	private void send(HttpExchange ex, int code, Map<String, Object> reply) throws IOException {
		reply.put("UpgradeRequired", upgradeRequired());
		byte[] body = toJson(reply).getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(code, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	/** Splits on '&' then on the first '='; the first occurrence of a name wins; values are form-decoded ('+' is a space). */
	static Map<String, String> parseQuery(String rawQuery) {
		Map<String, String> q = new HashMap<>();
		if (rawQuery == null || rawQuery.isEmpty()) return q;
		// The HTTP server reads the request line as ISO-8859-1: UTF-8 bytes sent unescaped are read back as UTF-8.
		boolean nonAscii = rawQuery.chars().anyMatch(c -> c > 0x7f), latin1 = rawQuery.chars().allMatch(c -> c <= 0xff);
		if (nonAscii && latin1) rawQuery = new String(rawQuery.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
		for (String pair : rawQuery.split("&")) {
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			try {
				value = URLDecoder.decode(value, StandardCharsets.UTF_8);
			} catch (IllegalArgumentException e) {
				throw new Refused("badly encoded parameter: " + name);
			}
			q.putIfAbsent(name, value);
		}
		return q;
	}

	// ---- dispatch ----

	private synchronized boolean upgradeRequired() {
		return upgradeRequired;
	}

	private synchronized Map<String, Object> setUpgradeRequired(Map<String, String> q) {
		String v = str(q, "value");
		if (!v.equals("true") && !v.equals("false")) throw new Refused("value must be true or false");
		upgradeRequired = v.equals("true");
		return obj("Result", "ok");
	}

	/** Runs one method; null when there is no such method. */
	private synchronized Map<String, Object> call(String method, Map<String, String> q) {
		switch (method) {
			case "CreateUser": return createUser(q);
			case "GetSyncObjectsList": return getSyncObjectsList(q);
			case "GetStory": actingUser(q); return storyJson(story(num(q, "storyId")));
			case "GetEntries": {
				actingUser(q);
				List<Object> list = new ArrayList<>();
				for (Entry e : entriesOf(story(num(q, "storyId")).id)) list.add(entryJson(e));
				return obj("Entries", list);
			}
			case "GetEntry": {
				actingUser(q);
				Entry e = entries.get(num(q, "entryId"));
				if (e == null) throw new Refused("unknown entry");
				return entryJson(e);
			}
			case "GetStoryParticipant": {
				actingUser(q);
				Participant p = participants.get(num(q, "storyParticipantId"));
				if (p == null) throw new Refused("unknown story participant");
				return participantJson(p);
			}
			case "GetFriendUpdate": return getFriendUpdate(q);
			case "CreateUpdateStory": return createUpdateStory(q);
			case "AddEntry": return addEntry(q);
			case "JoinPublicStory": return joinPublicStory(q);
			case "LeaveStory": return leaveStory(q);
			case "RemoveStoryParticipant": return removeStoryParticipant(q);
			case "InviteFriend": return inviteFriend(q);
			case "InviteFriendReply": return inviteFriendReply(q);
			case "UnFriend": return unFriend(q);
			case "ListPublicStories": return listPublicStories(q);
			default: return null;
		}
	}

	// ---- methods ----

	private Map<String, Object> createUser(Map<String, String> q) {
		String displayName = str(q, "displayName").trim(), email = str(q, "email").trim();
		if (displayName.length() < 3) throw new Refused("displayName must have at least 3 characters");
		if (email.isEmpty()) throw new Refused("email is required");
		long t = now();
		User u = first(users, x -> x.email.equalsIgnoreCase(email));
		if (u == null) {
			u = new User();
			u.id = nextUserId++;
			u.email = email;
			u.displayName = displayName;
			u.updated = t;
			users.put(u.id, u);
			// email invitations sent before this writer registered are now addressed to them
			for (Invitation inv : invitations.values()) {
				if (inv.storyId == 0 && inv.toUserId == 0 && inv.fromUserId != u.id && inv.email.equalsIgnoreCase(email)) {
					inv.toUserId = u.id;
					inv.updated = t;
				}
			}
		} else if (!displayName.equals(u.displayName)) {
			u.displayName = displayName;
			u.updated = t;
		}
		u.name = str(q, "name");
		u.deviceId = str(q, "deviceID");
		u.regId = str(q, "registrationID");
		return obj("UserId", u.id);
	}

	private Map<String, Object> getSyncObjectsList(Map<String, String> q) {
		User u = actingUser(q);
		String type = str(q, "objectTypeName");
		long after = lng(q, "lastUpdated");
		List<Object> list = new ArrayList<>();
		if (type.equals("stories")) {
			for (Story s : stories.values()) {
				Participant p = participant(s.id, u.id);
				String removed;
				if (s.ownerId == u.id || (p != null && !p.inactive)) removed = "false";
				else if (p != null) removed = "true";
				else if (first(invitations, i -> i.storyId == s.id && i.toUserId == u.id && i.status == ACCEPTED) != null) removed = "false";
				else continue;
				if (storyUpdated(s) > after) {
					Map<String, Object> m = storyJson(s);
					m.put("Removed", removed);
					list.add(m);
				}
			}
		} else if (type.equals("friends")) {
			for (Invitation inv : invitations.values()) {
				if (inv.storyId == 0 && (inv.fromUserId == u.id || inv.toUserId == u.id) && friendUpdated(inv, u.id) > after) {
					list.add(friendJson(inv, u.id));
				}
			}
		} else if (type.equals("entries")) {
			Story s = story(num(q, "storyId"));
			for (Entry e : entriesOf(s.id)) if (e.updated > after) list.add(entryJson(e));
		} else if (type.equals("storyParticipants")) {
			Story s = story(num(q, "storyId"));
			for (Participant p : participants.values()) if (p.storyId == s.id && participantUpdated(p) > after) list.add(participantJson(p));
		} else {
			throw new Refused("unknown objectTypeName: " + type);
		}
		return obj("SyncObjects", list);
	}

	private Map<String, Object> getFriendUpdate(Map<String, String> q) {
		User u = actingUser(q), f = user(num(q, "friendUserId"));
		Invitation inv = friendRow(u.id, f.id);
		if (inv != null) return friendJson(inv, u.id);
		// no invitation either way yet: the writer as they are
		return obj("UserId", f.id, "FriendName", f.displayName, "Email", f.email, "Connected", "false", "Removed", "false",
				"UpdatedDate", date(f.updated));
	}

	private Map<String, Object> createUpdateStory(Map<String, String> q) {
		User u = actingUser(q);
		int storyId = num(q, "storyId"), status = num(q, "storyStatusId"), genreId = num(q, "genreId");
		int limit = num(q, "entriesLimit"), lengthValue = num(q, "entryLengthValue");
		String lengthType = str(q, "entryLengthType");
		boolean publicView = bool(q, "publicView");
		if (status < LIVE || status > EDITING) throw new Refused("unknown storyStatusId: " + status);
		if (!lengthType.equals("word") && !lengthType.equals("char")) throw new Refused("entryLengthType must be word or char");
		if (limit < 1 || lengthValue < 1) throw new Refused("entriesLimit and entryLengthValue must be at least 1");
		Story s = storyId == 0 ? null : story(storyId);
		if (s != null && s.ownerId != u.id) throw new Refused("only the story's owner may change it");
		if (s != null && status == LIVE && entriesOf(s.id).size() >= limit) {
			throw new Refused("the story has reached its entries limit and can't be resumed");
		}
		long t = now();
		if (s == null) {
			s = new Story();
			s.id = nextStoryId++;
			s.ownerId = u.id;
			s.commenced = t;
			stories.put(s.id, s);
			activate(s, u.id, t);
		}
		if (status != COMPLETED && status != TERMINATED) s.completed = 0;
		else if (s.statusId != status || s.completed == 0) s.completed = t;
		s.statusId = status;
		s.title = str(q, "title");
		s.genreId = genreId;
		s.entriesLimit = limit;
		s.instructions = str(q, "instructions");
		s.lengthType = lengthType;
		s.lengthValue = lengthValue;
		s.publicView = publicView;
		s.updated = t;
		return obj("StoryId", s.id, "UpdatedDate", date(storyUpdated(s)));
	}

	private Map<String, Object> addEntry(Map<String, String> q) {
		User u = actingUser(q);
		Story s = story(num(q, "storyId"));
		String content = str(q, "entryContent");
		if (s.statusId != LIVE) throw new Refused("the story is not live");
		Participant p = participant(s.id, u.id);
		if (p == null || p.inactive) throw new Refused("not an active participant of the story");
		List<Entry> list = entriesOf(s.id);
		if (list.size() >= s.entriesLimit) throw new Refused("the story has reached its entries limit");
		if (!list.isEmpty() && list.get(list.size() - 1).userId == u.id) throw new Refused("no two entries in a row by the same writer");
		int length = s.lengthType.equals("word") ? wordCount(content) : content.length();
		if (content.trim().isEmpty() || length < 1 || length > s.lengthValue) {
			throw new Refused("entry length " + length + " outside 1.." + s.lengthValue + " " + s.lengthType + "s");
		}
		long t = now();
		Entry e = new Entry();
		e.id = nextEntryId++;
		e.storyId = s.id;
		e.userId = u.id;
		e.content = content;
		e.updated = t;
		entries.put(e.id, e);
		if (list.size() + 1 >= s.entriesLimit) {
			s.statusId = COMPLETED;
			s.completed = t;
		}
		s.updated = t;
		return obj("EntryId", e.id, "UpdatedDate", date(e.updated), "StoryStatusId", s.statusId);
	}

	private Map<String, Object> joinPublicStory(Map<String, String> q) {
		User u = actingUser(q);
		Story s = story(num(q, "storyId"));
		if (!s.publicView || s.statusId != LIVE) throw new Refused("only a public live story can be joined");
		Participant p = participant(s.id, u.id);
		if (p == null || p.inactive) p = activate(s, u.id, now());
		return obj("StoryParticipantId", p.id, "UpdatedDate", date(participantUpdated(p)));
	}

	private Map<String, Object> leaveStory(Map<String, String> q) {
		User u = actingUser(q);
		Story s = story(num(q, "storyId"));
		Participant p = participant(s.id, u.id);
		if (p == null || p.inactive) throw new Refused("not an active participant of the story");
		deactivate(s, p, now());
		return obj("Result", "ok");
	}

	private Map<String, Object> removeStoryParticipant(Map<String, String> q) {
		User u = actingUser(q);
		Story s = story(num(q, "storyId"));
		int userId = num(q, "userId");
		if (s.ownerId != u.id) throw new Refused("only the story's owner may remove players");
		if (userId == s.ownerId) throw new Refused("the owner can't be removed from the story");
		Participant p = participant(s.id, userId);
		if (p == null && first(invitations, i -> i.storyId == s.id && i.toUserId == userId) == null) {
			throw new Refused("that writer is neither a player nor invited");
		}
		long t = now();
		if (p != null && !p.inactive) deactivate(s, p, t);
		for (Invitation inv : invitations.values()) {
			if (inv.storyId == s.id && inv.toUserId == userId && inv.status != REMOVED) {
				inv.status = REMOVED;
				inv.updated = t;
			}
		}
		return obj("Result", "ok");
	}

	private Map<String, Object> inviteFriend(Map<String, String> q) {
		User u = actingUser(q);
		int toUserId = num(q, "toUserId"), storyId = num(q, "storyId");
		String email = str(q, "email").trim();
		Invitation inv;
		if (storyId == 0) {
			if (toUserId == 0) {
				if (email.isEmpty()) throw new Refused("an invitation by email needs an email");
				User byEmail = first(users, x -> x.email.equalsIgnoreCase(email));
				if (byEmail != null) toUserId = byEmail.id;
			}
			if (toUserId == u.id) throw new Refused("can't invite yourself");
			if (toUserId != 0) {
				inv = friendRow(u.id, user(toUserId).id);
			} else {
				inv = first(invitations, i -> i.storyId == 0 && i.fromUserId == u.id && i.toUserId == 0 && i.email.equalsIgnoreCase(email));
			}
			if (inv != null && inv.status == ACCEPTED) return obj("RecommendationId", inv.id);
		} else {
			Story s = story(storyId);
			if (s.ownerId != u.id) throw new Refused("only the story's owner may invite players");
			Invitation f = friendRow(u.id, toUserId);
			if (f == null || f.status != ACCEPTED) throw new Refused("story invitations go to connected friends only");
			int to = toUserId;
			Invitation open = first(invitations, i -> i.storyId == storyId && i.toUserId == to && (i.status == INVITED || i.status == ACCEPTED));
			if (open != null) return obj("RecommendationId", open.id);
			inv = null;
		}
		if (inv == null) {
			inv = new Invitation();
			inv.id = nextInvitationId++;
			inv.storyId = storyId;
			invitations.put(inv.id, inv);
		}
		// a friend invitation sent again after a decline or an unfriending reuses the pair's row
		inv.fromUserId = u.id;
		inv.toUserId = toUserId;
		inv.friendName = str(q, "friendName");
		inv.email = email;
		inv.comment = str(q, "inviteComment");
		inv.reason = "";
		inv.status = INVITED;
		inv.updated = now();
		return obj("RecommendationId", inv.id);
	}

	private Map<String, Object> inviteFriendReply(Map<String, String> q) {
		User u = actingUser(q);
		Invitation inv = invitations.get(num(q, "recommendationId"));
		String accept = str(q, "accept");
		if (inv == null) throw new Refused("unknown recommendationId");
		if (!accept.equals("1") && !accept.equals("0")) throw new Refused("accept must be 1 or 0");
		if (inv.toUserId != u.id) throw new Refused("only the invited writer may answer");
		int answer = accept.equals("1") ? ACCEPTED : DECLINED;
		if (inv.status == answer) return obj("Result", "ok");
		if (inv.status != INVITED) throw new Refused("the invitation is no longer open");
		long t = now();
		inv.status = answer;
		inv.updated = t;
		if (answer == DECLINED) {
			inv.reason = str(q, "reason");
		} else if (inv.storyId > 0) {
			Story s = story(inv.storyId);
			Participant p = participant(s.id, u.id);
			if (p == null || p.inactive) activate(s, u.id, t);
		}
		return obj("Result", "ok");
	}

	private Map<String, Object> unFriend(Map<String, String> q) {
		User u = actingUser(q);
		int toUserId = num(q, "toUserId");
		String email = str(q, "email");
		// toUserId 0: the email invitation this user sent to that address
		Invitation inv = toUserId > 0 ? friendRow(u.id, toUserId)
				: first(invitations, i -> i.storyId == 0 && i.fromUserId == u.id && i.toUserId == 0 && i.email.equalsIgnoreCase(email));
		if (inv == null) throw new Refused("not friends");
		if (inv.status != REMOVED) {
			inv.status = REMOVED;
			inv.updated = now();
		}
		return obj("Result", "ok");
	}

	private Map<String, Object> listPublicStories(Map<String, String> q) {
		actingUser(q);
		int ofUserId = num(q, "storiesOfUserId"), status = num(q, "storyStatusId"), page = num(q, "page");
		String genres = str(q, "genres").trim(), title = str(q, "title").toLowerCase();
		String sortType = str(q, "sortType"), direction = str(q, "sortDirection");
		List<Integer> genreIds = new ArrayList<>();
		if (!genres.isEmpty() && !genres.equals("0")) {
			for (String g : genres.split(",")) {
				try {
					genreIds.add(Integer.parseInt(g.trim()));
				} catch (NumberFormatException e) {
					throw new Refused("bad genres: " + genres);
				}
			}
		}
		Comparator<Story> order;
		switch (sortType) {
			case "recentlyActive": order = Comparator.comparingLong(this::storyUpdated); break;
			case "entriesNum": order = Comparator.comparingInt(s -> entriesOf(s.id).size()); break;
			case "playersNum": order = Comparator.comparingInt(this::activeParticipantCount); break;
			default: throw new Refused("unknown sortType: " + sortType);
		}
		if (direction.equals("DESC")) order = order.reversed();
		else if (!direction.equals("ASC")) throw new Refused("sortDirection must be ASC or DESC");
		if (page < 1) throw new Refused("page starts at 1");
		order = order.thenComparing(Comparator.comparingInt((Story s) -> s.id).reversed());
		List<Story> found = new ArrayList<>();
		for (Story s : stories.values()) {
			if (!s.publicView || s.statusId != status) continue;
			if (!genreIds.isEmpty() && !genreIds.contains(s.genreId)) continue;
			if (!title.isEmpty() && !s.title.toLowerCase().contains(title)) continue;
			Participant p = ofUserId > 0 ? participant(s.id, ofUserId) : null;
			if (ofUserId > 0 && s.ownerId != ofUserId && (p == null || p.inactive)) continue;
			found.add(s);
		}
		found.sort(order);
		List<Object> list = new ArrayList<>();
		for (int i = (page - 1) * PAGE_SIZE; i < Math.min(found.size(), page * PAGE_SIZE); i++) list.add(storyJson(found.get(i)));
		return obj("IsMore", String.valueOf(found.size() > page * PAGE_SIZE), "FlatStories", list);
	}

	private synchronized Map<String, Object> state() {
		List<Object> u = new ArrayList<>(), s = new ArrayList<>(), e = new ArrayList<>(), p = new ArrayList<>();
		List<Object> friendships = new ArrayList<>(), storyInvitations = new ArrayList<>();
		for (User x : users.values()) {
			u.add(obj("UserId", x.id, "DisplayName", x.displayName, "Name", x.name, "Email", x.email, "DeviceId", x.deviceId,
					"RegistrationId", x.regId, "UpdatedDate", date(x.updated)));
		}
		for (Story x : stories.values()) s.add(storyJson(x));
		for (Entry x : entries.values()) e.add(entryJson(x));
		for (Participant x : participants.values()) p.add(participantJson(x));
		for (Invitation x : invitations.values()) {
			(x.storyId > 0 ? storyInvitations : friendships).add(obj("RecommendationId", x.id, "FromUserId", x.fromUserId,
					"ToUserId", x.toUserId, "StoryId", x.storyId, "FriendName", x.friendName, "Email", x.email,
					"InviteComment", x.comment, "InvitationStatusId", x.status, "Reason", x.reason, "UpdatedDate", date(x.updated)));
		}
		return obj("users", u, "stories", s, "entries", e, "participants", p, "friendships", friendships, "invitations", storyInvitations);
	}

	// ---- objects ----

	private Map<String, Object> storyJson(Story s) {
		List<Entry> list = entriesOf(s.id);
		long entryUpdated = s.commenced;
		for (Entry e : list) entryUpdated = Math.max(entryUpdated, e.updated);
		return obj("StoryId", s.id, "OwnerUserId", s.ownerId, "OwnerDisplayName", users.get(s.ownerId).displayName,
				"StoryStatusId", s.statusId, "Title", s.title, "GenreId", s.genreId, "EntriesLimit", s.entriesLimit,
				"Instructions", s.instructions, "EntryLengthType", s.lengthType, "EntryLengthValue", s.lengthValue,
				"PublicView", String.valueOf(s.publicView), "DateCommenced", date(s.commenced), "DateCompleted", date(s.completed),
				"UpdatedDate", date(storyUpdated(s)), "EntryUpdatedDate", date(entryUpdated), "StoryEntryCount", list.size(),
				"StoryParticipantCount", activeParticipantCount(s),
				"LastEntryUserId", list.isEmpty() ? 0 : list.get(list.size() - 1).userId);
	}

	private Map<String, Object> entryJson(Entry e) {
		return obj("EntryId", e.id, "StoryId", e.storyId, "UserId", e.userId, "EntryContent", e.content, "EntryStatusId", 2,
				"Inactive", "false", "UpdatedDate", date(e.updated));
	}

	private Map<String, Object> participantJson(Participant p) {
		return obj("StoryParticipantId", p.id, "StoryId", p.storyId, "UserId", p.userId,
				"ParticipantName", users.get(p.userId).displayName, "Inactive", String.valueOf(p.inactive),
				"UpdatedDate", date(participantUpdated(p)));
	}

	/** The friend invitation as seen by viewerId: the other writer (none for an email-only invitation). */
	private Map<String, Object> friendJson(Invitation inv, int viewerId) {
		User o = users.get(inv.fromUserId == viewerId ? inv.toUserId : inv.fromUserId);
		return obj("UserId", o == null ? 0 : o.id, "FriendName", o == null ? inv.friendName : o.displayName,
				"Email", o == null ? inv.email : o.email, "Connected", String.valueOf(inv.status == ACCEPTED),
				"Removed", String.valueOf(inv.status == REMOVED), "UpdatedDate", date(friendUpdated(inv, viewerId)));
	}

	// The objects also show writers' names, so a rename (CreateUser again) changes them too.
	private long storyUpdated(Story s) {
		return Math.max(s.updated, users.get(s.ownerId).updated);
	}

	private long participantUpdated(Participant p) {
		return Math.max(p.updated, users.get(p.userId).updated);
	}

	private long friendUpdated(Invitation inv, int viewerId) {
		User o = users.get(inv.fromUserId == viewerId ? inv.toUserId : inv.fromUserId);
		return o == null ? inv.updated : Math.max(inv.updated, o.updated);
	}

	// ---- helpers ----

	/** Strictly increasing server clock, ms. */
	private long now() {
		lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
		return lastTime;
	}

	private static String date(long ms) {
		return "/Date(" + ms + "+0000)/";
	}

	/** Makes the writer an active participant of the story (a new row, or their old row again). */
	private Participant activate(Story s, int userId, long t) {
		Participant p = participant(s.id, userId);
		if (p == null) {
			p = new Participant();
			p.id = nextParticipantId++;
			p.storyId = s.id;
			p.userId = userId;
			participants.put(p.id, p);
		}
		p.inactive = false;
		p.updated = t;
		s.updated = t;
		return p;
	}

	private static void deactivate(Story s, Participant p, long t) {
		p.inactive = true;
		p.updated = t;
		s.updated = t;
	}

	private List<Entry> entriesOf(int storyId) {
		List<Entry> list = new ArrayList<>();
		for (Entry e : entries.values()) if (e.storyId == storyId) list.add(e);
		return list;
	}

	private int activeParticipantCount(Story s) {
		return (int) participants.values().stream().filter(p -> p.storyId == s.id && !p.inactive).count();
	}

	private Participant participant(int storyId, int userId) {
		return first(participants, p -> p.storyId == storyId && p.userId == userId);
	}

	/** The friend invitation row between two registered writers, either direction. */
	private Invitation friendRow(int a, int b) {
		return first(invitations, i -> i.storyId == 0 && ((i.fromUserId == a && i.toUserId == b) || (i.fromUserId == b && i.toUserId == a)));
	}

	private static <T> T first(Map<Integer, T> rows, Predicate<T> test) {
		return rows.values().stream().filter(test).findFirst().orElse(null);
	}

	private User actingUser(Map<String, String> q) {
		return user(num(q, "fromUserId"));
	}

	private User user(int id) {
		User u = users.get(id);
		if (u == null) throw new Refused("unknown user: " + id);
		return u;
	}

	private Story story(int id) {
		Story s = stories.get(id);
		if (s == null) throw new Refused("unknown story: " + id);
		return s;
	}

	private static String str(Map<String, String> q, String name) {
		return q.getOrDefault(name, "");
	}

	private static int num(Map<String, String> q, String name) {
		try {
			return Integer.parseInt(q.get(name).trim());
		} catch (RuntimeException e) {
			throw new Refused("missing or bad number: " + name);
		}
	}

	private static long lng(Map<String, String> q, String name) {
		try {
			return Long.parseLong(q.get(name).trim());
		} catch (RuntimeException e) {
			throw new Refused("missing or bad number: " + name);
		}
	}

	private static boolean bool(Map<String, String> q, String name) {
		String v = str(q, name).trim();
		if (v.equals("1") || v.equalsIgnoreCase("true")) return true;
		if (v.equals("0") || v.equalsIgnoreCase("false")) return false;
		throw new Refused("missing or bad boolean: " + name);
	}

	/** Words as the app counts them: runs of letters (cased characters), apostrophes and dashes; a lone ' or - is no word. */
	static int wordCount(String text) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < text.length(); i++) {
			String c = text.substring(i, i + 1);
			boolean letter = !c.toUpperCase().equals(c) || !c.toLowerCase().equals(c);
			b.append(letter || c.equals("'") || c.equals("-") ? c : " ");
		}
		int n = 0;
		for (String w : b.toString().split(" ")) if (!w.isEmpty() && !w.equals("'") && !w.equals("-")) n++;
		return n;
	}

	// ---- JSON writer ----

	/** An ordered JSON object from name, value pairs. */
	static Map<String, Object> obj(Object... nameValues) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < nameValues.length; i += 2) m.put((String) nameValues[i], nameValues[i + 1]);
		return m;
	}

	static String toJson(Object value) {
		StringBuilder b = new StringBuilder();
		writeJson(b, value);
		return b.toString();
	}

	@SuppressWarnings("unchecked")
	private static void writeJson(StringBuilder b, Object v) {
		if (v == null) {
			b.append("null");
		} else if (v instanceof String) {
			String s = (String) v;
			b.append('"');
			for (int i = 0; i < s.length(); i++) {
				char c = s.charAt(i);
				if (c == '"' || c == '\\') b.append('\\').append(c);
				else if (c == '\n') b.append("\\n");
				else if (c == '\r') b.append("\\r");
				else if (c == '\t') b.append("\\t");
				else if (c < 0x20 || c == 0x2028 || c == 0x2029) b.append(String.format("\\u%04x", (int) c));
				else b.append(c);
			}
			b.append('"');
		} else if (v instanceof Number || v instanceof Boolean) {
			b.append(v);
		} else if (v instanceof Map) {
			b.append('{');
			String sep = "";
			for (Map.Entry<String, Object> e : ((Map<String, Object>) v).entrySet()) {
				b.append(sep);
				writeJson(b, e.getKey());
				b.append(':');
				writeJson(b, e.getValue());
				sep = ",";
			}
			b.append('}');
		} else if (v instanceof List) {
			b.append('[');
			String sep = "";
			for (Object o : (List<Object>) v) {
				b.append(sep);
				writeJson(b, o);
				sep = ",";
			}
			b.append(']');
		} else {
			throw new IllegalArgumentException("no JSON for " + v.getClass());
		}
	}
}
