/*
 * Rewrites an item's fields from its title according to a text rule syntax, loaded from the
 * voice_robot_syntax string resource on first use. The syntax is parsed into the shared static
 * patterns list and cached in spattern, so it is parsed again only when different text is set.
 * process tests the title against each pattern's condition in order and applies only the first
 * rule whose condition matches the whole title. Each action fills one field (subject, due,
 * reminder or priority) from the condition's capture groups and writes it straight into the item.
 */
package org.valrimex.inote;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.valrimex.library.LogClass;

public class VoiceRobotClass {
    /**
     * Shared parse result; parse_pattern clears and refills it, so it always reflects the last
     * syntax parsed.
     */
    public static ArrayList<VoicePattern> patterns=new ArrayList<VoicePattern>();
    /**
     * Syntax text the patterns were built from; null until set_pattern runs, which is how process
     * knows to load the resource.
     */
    public static String spattern=null;

    /**
     * Blocks are separated by a blank line; a block's first line is the condition regex and each
     * later line is field=alt,alt,... where an alternative is group or group=regex:value. For
     * example due=$2=tomorrow:1 gives field due with one alternative whose group is $2, regex
     * tomorrow and value 1. No alternative can contain a comma, and its group, regex and value
     * cannot contain = or :, since those split the line; a line without = gives an action with no
     * alternatives, which never sets anything.
     */
    public static void parse_pattern(String str) {
        if (str.equals(spattern)) return;
        patterns.clear();
        String[] block=str.trim().split("\n\n");
        for(int i=0;i<block.length;i++) {
            VoicePattern pattern=new VoicePattern();
            patterns.add(pattern);
            String[] rule=block[i].trim().split("\n");
            pattern.condition=Pattern.compile(rule[0], Pattern.CASE_INSENSITIVE);
            for(int r=1;r<rule.length;r++) {
                VoiceAction action=new VoiceAction();
                pattern.actions.add(action);
                String[] step=rule[r].trim().split("=", 2);
                action.field=step[0];
                if (step.length>1) {
                    String[] group=step[1].trim().split(",");
                    for(int k=0;k<group.length;k++) {
                        VoiceSubAction subaction=new VoiceSubAction();
                        action.subactions.add(subaction);
                        String[] act=group[k].trim().split("=");
                        subaction.group=act[0];
                        if (act.length>1) {
                            String[] subact=act[1].split(":");
                            subaction.regex=Pattern.compile(subact[0], Pattern.CASE_INSENSITIVE);
                            subaction.value=subact[1];
                        }
                    }
                }
            }
        }
    }

    /**
     * Parses first and records the text afterwards, so parse_pattern's early return compares
     * against the previously parsed syntax.
     */
    public static void set_pattern(String str) {
        parse_pattern(str);
        spattern=str;
    }

    /**
     * Expands a template such as $1 against the condition's groups by replacing the matched title:
     * with condition (.*) tomorrow and title buy milk tomorrow, $1 gives buy milk. A result of
     * exactly null stands for no value.
     */
    public static String matcherReplace(Matcher match, String str) {
        String res=match.replaceAll(str);
        if ("null".equals(res)) res=null;
        return res;
    }

    /**
     * Does nothing when the title is null. Due, reminder and priority actions write into
     * object.task, so rules using them need an item with a task part. Any exception is logged and
     * ends processing, keeping the changes already made.
     */
    public static void process(Context context, ItemObject object) {
        if (object.title != null) {
            try {
                if (spattern == null) {
                    String str = context.getResources().getString(R.string.voice_robot_syntax);
                    set_pattern(str);
                }
                // Patterns are tried in syntax order and the first full match wins; the return
                // below skips all later patterns.
                for (int i = 0; i < patterns.size(); i++) {
                    VoicePattern pattern = patterns.get(i);
                    Matcher match = pattern.condition.matcher(object.title);
                    if (match.matches()) {
                        match.find();
                        for (int r = 0; r < pattern.actions.size(); r++) {
                            VoiceAction action = pattern.actions.get(r);
                            String value = null;
                            // Alternatives are tried in order; the first whose regex matches the
                            // expanded group supplies its own expanded value and ends the search.
                            for (int k = 0; k < action.subactions.size(); k++) {
                                VoiceSubAction subaction = action.subactions.get(k);
                                String groupvalue = matcherReplace(match, subaction.group);
                                // without a condition the group value is taken and later sub-actions may still override it
                                if (subaction.regex == null || groupvalue == null) {
                                    value = groupvalue;
                                    continue;
                                }
                                Matcher submatch = subaction.regex.matcher(groupvalue);
                                if (submatch.matches()) {
                                    value = matcherReplace(match, subaction.value);
                                    break;
                                }
                            }
                            // A null or empty value leaves the field as it is; that happens when a
                            // template expands to null or to nothing, or when every alternative
                            // has a regex and none matched.
                            if (value != null && value.length() > 0) {
                                if (action.field.equals("subject")) {
                                    object.title = value;
                                } else if (action.field.equals("due")) {
                                    // Due dates start from today's midnight; a number is taken as
                                    // days ahead (value 3 gives midnight three days from now),
                                    // otherwise the word is mapped to an offset in the catch
                                    // below.
                                    Calendar calendar = Calendar.getInstance();
                                    calendar.set(Calendar.HOUR_OF_DAY, 0);
                                    calendar.set(Calendar.MINUTE, 0);
                                    calendar.set(Calendar.SECOND, 0);
                                    calendar.set(Calendar.MILLISECOND, 0);
                                    try {
                                        calendar.add(Calendar.DAY_OF_MONTH, Integer.valueOf(value));
                                    } catch (Exception e0) {
                                        // Words other than tomorrow and the weekday names leave n
                                        // at 0, giving today; for a weekday the offset comes from
                                        // TaskProperties.getNextDueDay for that day.
                                        int n = 0;
                                        if (value.equals("tomorrow")) n = 1;
                                        if (value.equals("monday")) n = TaskProperties.getNextDueDay(calendar.getTime(), -1, Recurrence.DOW_MON, 7);
                                        if (value.equals("tuesday")) n = TaskProperties.getNextDueDay(calendar.getTime(), -1, Recurrence.DOW_TUE, 7);
                                        if (value.equals("wednesday")) n = TaskProperties.getNextDueDay(calendar.getTime(), -1, Recurrence.DOW_WED, 7);
                                        if (value.equals("thursday")) n = TaskProperties.getNextDueDay(calendar.getTime(), -1, Recurrence.DOW_THU, 7);
                                        if (value.equals("friday")) n = TaskProperties.getNextDueDay(calendar.getTime(), -1, Recurrence.DOW_FRI, 7);
                                        if (value.equals("saturday")) n = TaskProperties.getNextDueDay(calendar.getTime(), -1, Recurrence.DOW_SAT, 7);
                                        if (value.equals("sunday")) n = TaskProperties.getNextDueDay(calendar.getTime(), -1, Recurrence.DOW_SUN, 7);

                                        calendar.add(Calendar.DAY_OF_MONTH, n);
                                    }
                                    object.task.setDateShift(context, calendar.getTime(), TaskProperties.DATE_SHIFT_DUE, false);
                                } else if (action.field.equals("reminder")) {
                                    // Separators become spaces and the text is lowercased before
                                    // the formats are tried, most specific first: 7.30 p.m.
                                    // becomes 7 30 p m, passes the am/pm test, and the
                                    // replacements below turn it into 7 30 pm, which hh mm a reads
                                    // as 19:30 when the locale's markers are AM and PM.
                                    String timestr=value.replace(".", " ").replace(",", " ").replace(":", " ").toLowerCase();
                                    Date date=null;
                                    if (timestr.matches("(?i).*(a.?m|p.?m).*")) {
                                        timestr=timestr.replace("a ", "a").replace("p ", "p").replace(" pm", "pm").replace("am", " am").replace("pm", " pm");
                                        try {
                                            SimpleDateFormat sdf=new SimpleDateFormat("hh mm a");
                                            date=sdf.parse(timestr);
                                        } catch(Exception e0) {
                                        }
                                        try {
                                            if (date==null) {
                                                SimpleDateFormat sdf = new SimpleDateFormat("hh a");
                                                date = sdf.parse(timestr);
                                            }
                                        } catch(Exception e0) {
                                        }
                                    }
                                    // Without am/pm, or when those formats fail, hh mm and then hh
                                    // are tried: 9 fails hh mm, having no minutes, and hh reads it
                                    // as 09:00.
                                    try {
                                        if (date==null) {
                                            SimpleDateFormat sdf = new SimpleDateFormat("hh mm");
                                            date = sdf.parse(timestr);
                                        }
                                    } catch(Exception e0) {
                                    }
                                    try {
                                        if (date==null) {
                                            SimpleDateFormat sdf=new SimpleDateFormat("hh");
                                            date=sdf.parse(timestr);
                                        }
                                    } catch(Exception e0) {
                                    }
                                    // If no format parsed the text, the reminder is left as it is.
                                    if (date!=null) {
                                        Calendar time=Calendar.getInstance();
                                        time.setTime(date);
                                        // Only hour and minute are taken from the spoken time. The
                                        // day comes from the due date when one is set, else it is
                                        // today (the parsed time alone is on 1 January 1970).
                                        Calendar calendar=Calendar.getInstance();
                                        // Because the day is read from due here, a due action
                                        // placed earlier in the same rule decides the reminder's
                                        // day.
                                        if (object.task.due!=null) {
                                            calendar.setTime(object.task.due);
                                        } else {
                                            Tools.clearTime(calendar);
                                        }
                                        calendar.set(Calendar.HOUR_OF_DAY, time.get(Calendar.HOUR_OF_DAY));
                                        calendar.set(Calendar.MINUTE, time.get(Calendar.MINUTE));
                                        object.task.setReminder(calendar.getTime());
                                    }
                                } else if (action.field.equals("priority")) {
                                    // The value is stored as it is, so rule values must be the
                                    // TaskProperties importance numbers; text that is not a number
                                    // throws and ends processing.
                                    object.task.importance=Integer.valueOf(value);
                                }
                            }
                        }
                        return;
                    }
                }
            } catch(Exception e) {
                LogClass.d(VoiceRobotClass.class,null,e);
            }
        }
    }

}
