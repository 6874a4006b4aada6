-- Schema of the local database at DATABASE_VERSION 4, with one NotificationType row
-- (id, name, text colour as 6 hex digits) per NotificationTypes value. SQLiteAccess runs it
-- statement by statement, splitting the file on every semicolon, so no statement holds one.

CREATE TABLE Story (
	_id INTEGER PRIMARY KEY AUTOINCREMENT,
	serverStoryId INTEGER NOT NULL DEFAULT 0,
	ownerUserId INTEGER NOT NULL DEFAULT 0,
	storyStatusId INTEGER NOT NULL,
	genreId INTEGER NOT NULL DEFAULT 0,
	title TEXT,
	entriesLimit INTEGER NOT NULL DEFAULT 0,
	turnTimeLimit INTEGER NULL,
	instructions TEXT,
	entryLengthType TEXT,
	entryLengthValue INTEGER NOT NULL DEFAULT 0,
	publicView BOOLEAN NOT NULL DEFAULT 0,
	cancelNotifications BOOLEAN NULL,
	unsubmittedEntry TEXT NULL,
	dateCommenced TEXT,
	dateCompleted TEXT NULL,
	sync TEXT NULL,
	lastUpdated INTEGER NOT NULL DEFAULT 0
);

CREATE TABLE Entry (
	_id INTEGER PRIMARY KEY AUTOINCREMENT,
	serverEntryId INTEGER NOT NULL DEFAULT 0,
	storyId INTEGER NOT NULL,
	entryStatusId INTEGER NOT NULL,
	userId INTEGER NOT NULL,
	entryContent TEXT,
	lastUpdated INTEGER NOT NULL DEFAULT 0,
	inactive BOOLEAN NOT NULL DEFAULT 0,
	sync TEXT NULL
);

CREATE TABLE StoryParticipant (
	_id INTEGER PRIMARY KEY AUTOINCREMENT,
	serverStoryParticipantId INTEGER NOT NULL DEFAULT 0,
	storyId INTEGER NOT NULL,
	participantUserId INTEGER NOT NULL,
	participantName TEXT,
	inactive BOOLEAN NOT NULL DEFAULT 0,
	sync TEXT NULL,
	lastUpdated INTEGER NOT NULL DEFAULT 0
);

CREATE TABLE StoryInvitation (
	_id INTEGER PRIMARY KEY AUTOINCREMENT,
	serverStoryInvitationId INTEGER NOT NULL DEFAULT 0,
	storyId INTEGER NOT NULL,
	userId INTEGER NOT NULL,
	invitationStatusId INTEGER NOT NULL,
	sync TEXT NULL
);

CREATE TABLE Friends (
	_id INTEGER PRIMARY KEY AUTOINCREMENT,
	userId INTEGER NOT NULL DEFAULT 0,
	friendName TEXT,
	email TEXT,
	active BOOLEAN NOT NULL DEFAULT 0,
	connectRequestDate TEXT NULL,
	lastUpdated INTEGER NOT NULL DEFAULT 0
);

CREATE TABLE Notification (
	_id INTEGER PRIMARY KEY AUTOINCREMENT,
	notificationTypeId INTEGER NOT NULL,
	message TEXT,
	reason TEXT NULL,
	read BOOLEAN NOT NULL DEFAULT 0,
	date TEXT,
	serverRecommendationId INTEGER NOT NULL DEFAULT 0,
	serverStoryId INTEGER NOT NULL DEFAULT 0,
	fromUserId INTEGER NOT NULL DEFAULT 0,
	fromName TEXT NULL
);

CREATE TABLE NotificationType (
	_id INTEGER PRIMARY KEY AUTOINCREMENT,
	name TEXT NOT NULL,
	color TEXT NOT NULL
);

CREATE TABLE PendingNetworkCall (
	_id INTEGER PRIMARY KEY AUTOINCREMENT,
	URL TEXT NOT NULL,
	localRefId INTEGER NOT NULL DEFAULT 0
);

CREATE TABLE SyncHistory (
	_id INTEGER PRIMARY KEY AUTOINCREMENT,
	syncObjectTypeName TEXT NOT NULL,
	lastUpdated INTEGER NOT NULL DEFAULT 0
);

INSERT INTO NotificationType VALUES(1,'Friend Invitation','9FE2BF');
INSERT INTO NotificationType VALUES(2,'Friend Accepted','B5EAD7');
INSERT INTO NotificationType VALUES(3,'Friend Declined','FFB7B2');
INSERT INTO NotificationType VALUES(4,'Removed From Story','FFCBA4');
INSERT INTO NotificationType VALUES(5,'Message','E2F0CB');
INSERT INTO NotificationType VALUES(6,'Player Left Story','F6C6EA');
INSERT INTO NotificationType VALUES(7,'New Entry Failed','FF9AA2');
INSERT INTO NotificationType VALUES(8,'Story Invitation','AEC6FF');
INSERT INTO NotificationType VALUES(9,'New Entry','C7F9CC');
INSERT INTO NotificationType VALUES(10,'Story Complete','FFF3B0');
INSERT INTO NotificationType VALUES(11,'Story Terminated','D8B4E2');
INSERT INTO NotificationType VALUES(12,'Story Resumed','A0E7E5');
INSERT INTO NotificationType VALUES(13,'Upgrade','FFDAC1');
INSERT INTO NotificationType VALUES(14,'Player Joined','F8DFBE');
