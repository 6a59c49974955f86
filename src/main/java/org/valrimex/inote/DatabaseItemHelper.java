/*
 * Plain holder of one integer column position per item field, roughly one for each column named in
 * DBItem; nothing here assigns them, so each starts at 0.
 */
package org.valrimex.inote;

class DatabaseItemHelper 
{  
    int idColumn;
    int deletedColumn;
    int titleColumn;
    int descColumn;
    int previewColumn;
    int tagsColumn;
    int calendarColumn;
    int etagColumn;
    int uidColumn;
    int isHtmlColumn;
    int isTaskColumn;
    int timestampColumn; 
    int createdColumn;
    int taskStartColumn;
    int taskDueColumn;
    int taskTZColumn;
    int taskReminderColumn;
    /**
     * Pairs with the task_sreminder column, TASK_SNOOZED_REMINDER in DBItem.
     */
    int taskSReminderColumn;
    int taskImportanceColumn;
    int taskSensitivityColumn;
    int taskCompletedColumn;
    int taskRecurrenceColumn;
    int flaggedColumn;
    int extrasColumn;
    int syncErrorsColumn;
    int syncIdColumn;
    int attendeesColumn;
    int sortColumn;
}
