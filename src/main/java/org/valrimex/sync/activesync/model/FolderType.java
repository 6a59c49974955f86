package org.valrimex.sync.activesync.model;

/**
 * ActiveSync folder types in the order of their type numbers (1 to 19), so that values()[type - 1]
 * gives the type of a number. The folder class is the one a Sync or Ping names the folder by.
 */
public enum FolderType {
    USER_CREATED_FOLDER(1, "Email"),
    DEFAULT_INBOX(2, "Email"),
    DEFAULT_DRAFTS(3, "Email"),
    DEFAULT_DELETED_ITEMS(4, "Email"),
    DEFAULT_SENT(5, "Email"),
    DEFAULT_OUTBOX(6, "Email"),
    DEFAULT_TASKS(7, "Tasks"),
    DEFAULT_CALENDAR(8, "Calendar"),
    DEFAULT_CONTACTS(9, "Contacts"),
    DEFAULT_NOTES(10, "Notes"),
    DEFAULT_JOURNAL(11, "Journal"),
    USER_CREATED_MAIL_FOLDER(12, "Email"),
    USER_CREATED_CALENDAR_FOLDER(13, "Calendar"),
    USER_CREATED_CONTACTS_FOLDER(14, "Contacts"),
    USER_CREATED_TASKS_FOLDER(15, "Tasks"),
    USER_CREATED_JOURNAL_FOLDER(16, "Journal"),
    USER_CREATED_NOTES_FOLDER(17, "Notes"),
    UNKNOWN_FOLDER(18, "Unknown"),
    RECIPIENT_INFORMATION_CACHE(19, "Contacts");

    private final int id;
    private final String folderClass;

    FolderType(int id, String folderClass) {
        this.id = id;
        this.folderClass = folderClass;
    }

    public int getId() {
        return id;
    }

    public String getFolderClass() {
        return folderClass;
    }
}
