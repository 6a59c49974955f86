package org.valrimex.sync.activesync.wbxml.codepage;

import org.valrimex.sync.wbxml.CodePageField;

/**
 * <code>org.valrimex.sync.activesync.wbxml.codepage.EmailCodePageField</code>
 * <p>
 * ActiveSync Email Code Page
 *
 */

public enum EmailCodePageField implements CodePageField {
    /**
     * Represents an File Attachment
     */
    Attachment(0x5),

    /**
     * Represents the attachments of an email.
     */
    Attachments(0x6),

    /**
     * Represents the filename of an attachment.
     */
    AttName(0x7),

    /**
     * Represents the file size in bytes of an attachment.
     */
    AttSize(0x8),

    /**
     * Represents the unique id of an attachment on the server.
     */
    Att0Id(0x9),

    /**
     * Represents the attachment method for a specific attachment.
     */
    AttMethod(0xA),

    /**
     * Indicates whether removal of the attachment has occurred.
     */
    AttRemoved(0xB),

    /**
     * Represents the body of a message.
     */
    Body(0xC),

    /**
     * Represents the size of the body before truncation.
     */
    BodySize(0xD),

    /**
     * Indicates whether the body has been truncated.
     */
    BodyTruncated(0xE),

    /**
     * Date the message is received at the server.
     */
    DateReceived(0xF),

    /**
     * The sender of the message (from).
     */
    DisplayName(0x10),

    /**
     * The list of recipients for this message.
     */
    DisplayTo(0x11),

    /**
     * The importance level of the message from the sender.
     */
    Importance(0x12),

    /**
     * The message class of the message.
     */
    MessageClass(0x13),

    /**
     * Subject of the message.
     */
    Subject(0x14),

    /**
     * Indicates whether a message has been read at the server.
     */
    Read(0x15),

    /**
     * A list of recipient email addresses.
     */
    To(0x16),

    /**
     * A list of cc recipient email addresses.
     */
    CC(0x17),

    /**
     * The email address of the sender of the message.
     */
    From(0x18),

    /**
     * A list of reply-to email addresses.
     */
    ReplyTo(0x19),

    /**
     * Indicates that this is an all day event.
     */
    AllDayEvent(0x1A),

    /**
     * Categories associated with the email message.
     */
    Categories(0x1B),

    /**
     * A category tag for the email message.
     */
    Category(0x1C),

    /**
     * The time stamp of the meeting object.
     */
    DTStamp(0x1D),

    /**
     * Server's copy of the time the meeting ends.
     */
    EndTime(0x1E),

    /**
     * Identifies the type of meeting object.
     */
    InstanceType(0x1F),

    /**
     * The status of the user for the time covered by the meeting.
     */
    IntDBusyStatus(0x20),

    /**
     * The location of a meeting or appointment.
     */
    Location(0x21),

    /**
     * A string that contains a meeting request associated with a normal email message.
     */
    MeetingRequest(0x22),

    /**
     * The email address of the meeting organizer.
     */
    Organizer(0x23),

    /**
     * The globally unique ID of the recurring series when a meeting exception is created.
     */
    RecurrenceId(0x24),

    /**
     * The number of minutes before a calendar item occurs that a reminder is displayed.
     */
    Reminder(0x25),

    /**
     * Indicates whether a response is required from the attendee for this meeting.
     */
    ResponseRequested(0x26),

    /**
     * Defines the recurring aspects of a meeting.
     */
    Recurrences(0x27),

    /**
     * Defines the recurring aspects of a meeting.
     */
    Recurrence(0x28),

    /**
     * The type of recurrence.
     */
    Recurrence_Type(0x29),

    /**
     * The end date for a calendar recurrence instance.
     */
    Recurrence_Until(0x2A),

    /**
     * The number of occurrences for a calendar recurrence instance.
     */
    Recurrence_Occurrences(0x2B),

    /**
     * How often a recurrence instance repeats.
     */
    Recurrence_Interval(0x2C),

    /**
     * A calendar recurrence instance's DAY/WEEK/MONTH mask.
     */
    Recurrence_DayOfWeek(0x2D),

    /**
     * The day of the month for the calendar recurrence instance.
     */
    Recurrence_DayOfMonth(0x2E),

    /**
     * The week of the month for the calendar recurrence instance.
     */
    Recurrence_WeekOfMonth(0x2F),

    /**
     * The month of the year for the calendar recurrence instance.
     */
    Recurrence_MonthOfYear(0x30),

    /**
     * Start time of the meeting being proposed in the meeting object.
     */
    StartTime(0x31),

    /**
     * The sensitivity of the email message (normal, personal, private, and confidential).
     */
    Sensitivity(0x32),

    /**
     * Selected time zone for the email message.
     */
    TimeZone(0x33),

    /**
     * The identifying ID of the meeting.
     */
    GlobalObjId(0x34),

    /**
     * The original subject from the original email message.
     */
    ThreadTopic(0x35),

    /**
     * The raw MIME message for this email.
     */
    MIMEData(0x36),

    /**
     * Indicates whether the mime data has been truncated.
     */
    MIMETruncated(0x37),

    /**
     * The size of the mime data before truncation.
     */
    MIMESize(0x38),

    /**
     * The code page to use to interpret all strings marked as internet character string type.
     */
    InternetCPID(0x39),

    /**
     * Indicates the flag color (or lack of selection).
     */
    Flag(0x3A),

    /**
     * The type of flag (or lack of flag) found on the message.
     */
    FlagStatus(0x3B),

    /**
     * The content type of the object (e.g. email, contact, calendar, note, or task).
     */
    ContentClass(0x3C),

    /**
     * The type of the flag.
     */
    FlagType(0x3D),

    /**
     * The complete time of the task.
     */
    CompleteTime(0x3E),

    /**
     * Indicates if the organizer allows an attendee to propose a new date/time for the meeting.
     */
    DisallowNewTimeProposal(0x3F);

    /**
     * Code page number written after a WBXML SWITCH_PAGE (0x00) token, so the byte pair 0x00 0x02
     * switches a stream to Email. It is a compile-time constant, so getNameSpaceIndex returns it
     * even while the constants above are still being constructed.
     */
    public static final int NAMESPACE_IDX = 0x2;
    public static final String NAMESPACE_NAME = "Email";
    /**
     * Tag token on this page. Values start at 0x05 because 0x00 to 0x04 are WBXML global tokens,
     * and they stay at or below 0x3F because bit 0x40 flags content and 0x80 flags attributes.
     * DisallowNewTimeProposal already uses 0x3F, so there is no higher tag token left on this
     * page.
     */
    private final int idx;

    EmailCodePageField(final int theIndex) {
        idx = theIndex;
        // Each constant registers itself during the enum's class initialization, on its first use.
        // idx is set first, so the registered constant already reports its token.
        ActiveSyncCodePageLookup.add(this);
    }

    @Override
    public int getToken() {
        // Returns the explicit token, not ordinal(), so reordering constants leaves wire values
        // unchanged. Body stays 0x0C, and with content it is sent as 0x0C | 0x40 = 0x4C.
        return idx;
    }

    @Override
    public String getFieldName() {
        // The constant name is the element name, underscores included, so renaming a constant
        // changes what is written. Subject is 0x14 here but 0x05 in Notes and 0x20 in Tasks, so a
        // name identifies a field only together with its namespace.
        return name();
    }

    @Override
    public String getNameSpace() {
        return NAMESPACE_NAME;
    }

    @Override
    public int getNameSpaceIndex() {
        return NAMESPACE_IDX;
    }
}
