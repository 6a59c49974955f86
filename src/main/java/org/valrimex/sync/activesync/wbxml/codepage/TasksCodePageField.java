package org.valrimex.sync.activesync.wbxml.codepage;

import org.valrimex.sync.wbxml.CodePageField;

/**
 * <code>org.valrimex.sync.activesync.wbxml.codepage.TasksCodePageField</code>
 * <p>
 * ActiveSync Tasks Code Page
 *
 */

public enum TasksCodePageField implements CodePageField {
    /**
     * The body of a task.
     */
    Body(0x5),

    /**
     * The total number of characters of text in the message body.
     */
    BodySize(0x6),

    /**
     * Indicates whether the message body text has been truncated.
     * 0 = The body has not been truncated.
     * 1 = The body has been truncated.
     */
    BodyTruncated(0x7),

    /**
     * A collection of categories for the task.
     */
    Categories(0x8),

    /**
     * A category for the task.
     */
    Category(0x9),

    /**
     * indicates that a task has been completed by the user.
     * 0 = Not Completed;
     * 1 = Completed.
     */
    Complete(0xA),

    /**
     * The date that the task was completed by the user.
     */
    DateCompleted(0xB),

    /**
     * Indicates the due date for the task.
     */
    DueDate(0xC),
    /**
     * Indicates the due date for the task in UTC.
     */
    UtcDueDate(0xD),

    /**
     * Indicates the importance of a task. Possible values for this element are: Low (0), Normal (1), or
     * High (2).
     */
    Importance(0xE),

    /**
     * Contains information about a task that is a recurrence.
     */
    Recurrence(0xF),

    /**
     * Indicates the type of a task recurrence.
     */
    RecurrenceType(0x10),

    /**
     * Indicates the date and time for the beginning of the first recurrence of the task.
     */
    RecurrenceStart(0x11),

    /**
     * The end date for a task recurrence.
     */
    RecurrenceUntil(0x12),

    /**
     * The number of occurrences for a task recurrence.
     */
    RecurrenceOccurrences(0x13),

    /**
     * How often a recurrence instance repeats.
     */
    RecurrenceInterval(0x14),

    /**
     * Indicates the day of a month on which a task occurs.
     */
    RecurrenceDayOfMonth(0x15),

    /**
     * A task recurrence's DAY/WEEK/MONTH mask.
     */
    RecurrenceDayOfWeek(0x16),

    /**
     * The week of months for a task recurrence.
     */
    RecurrenceWeekOfMonth(0x17),

    /**
     * The month for a task recurrence.
     */
    RecurrenceMonthOfYear(0x18),

    /**
     * Indicates whether a task recurrence is regenerated.
     */
    RecurrenceRegenerate(0x19),

    /**
     * If a task recurrence is regenerated, this value indicates whether the previous occurrence was marked
     * as dead.
     */
    RecurrenceDeadOccur(0x1A),

    /**
     * Indicates whether the user wants a reminder to be set for the task.
     * <br>
     * 0 = Reminder is not set for the task.
     * 1 = Reminder is set for the task.
     */
    ReminderSet(0x1B),

    /**
     * The time at which the reminder should be given.
     */
    ReminderTime(0x1C),

    /**
     * Indicates the sensitivity of a task.
     * <br>
     * 0 = Normal.
     * 1 = Personal.
     * 2 = Private.
     * 3 = Confidential.
     */
    Sensitivity(0x1D),

    /**
     * Indicates the date on which the user wants to start working on the task.
     */
    StartDate(0x1E),

    /**
     * Indicates the UTC time at which the user wants to start working on the task.
     */
    UtcStartDate(0x1F),

    /**
     * The subject of the task.
     */
    Subject(0x20),

    /**
     * Contains information about a string that is compressed using run-time compression.
     */
    CompressedRTC(0x21),

    /**
     * The ordinal date field represents a day of the month and is paired with a sub-ordinal date field.
     */
    OrdinalDate(0x22),

    /**
     * The sub-ordinal date field paired with the ordinal date field.
     */
    SubOrdinalDate(0x23),

    /**
     * Type of calendar used.
     */
    CalendarType(0x24),

    /**
     * Indicates whether the month is a leap month.
     */
    IsLeapMonth(0x25),

    /**
     * First day of the week in the user's time zone.
     */
    FirstDayOfWeek(0x26);

    /**
     * Tasks is code page 9, sent after SWITCH_PAGE. As a compile-time constant it is already
     * available while the constants below register themselves.
     */
    public static final int NAMESPACE_IDX = 0x9;
    public static final String NAMESPACE_NAME = "Tasks";

    private final int idx;

    TasksCodePageField(final int theIndex) {
        idx = theIndex;
        // Each of the 34 constants, tokens 0x05 to 0x26 without gaps, is passed to add once, when
        // this enum class is initialized on first use.
        ActiveSyncCodePageLookup.add(this);
    }

    @Override
    public int getToken() {
        // Explicit token, independent of ordinal(). Subject stays 0x20 here, unlike 0x14 on the
        // Email page and 0x05 on the Notes page.
        return idx;
    }

    @Override
    public String getFieldName() {
        // Names are written exactly as spelled. This page uses RecurrenceType where Email uses
        // Recurrence_Type, so the two pages differ in field names as well as tokens.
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
