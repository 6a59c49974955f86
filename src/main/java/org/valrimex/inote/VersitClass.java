/*
 * Converts items to and from iCalendar text with ical4j. setObject writes one component into a new
 * calendar: a VTODO carrying dates, alarm, completion, priority and class when the item has a task
 * part, otherwise an X-VNOTE with only title, text and tags. getObject reads such text back,
 * trying VTODO first and then X-VNOTE or VEVENT. Both directions follow the same conventions, so a
 * round trip keeps the data: HTML text travels in X-ALT-DESC beside a plain DESCRIPTION, tags
 * travel as one CATEGORIES list, and date-only start and due values are shifted by the local zone
 * offset on write and shifted back on read. Errors in either conversion are logged, not thrown.
 */
package org.valrimex.inote;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;

import net.fortuna.ical4j.data.CalendarBuilder;
import net.fortuna.ical4j.data.CalendarOutputter;
import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.Component;
import net.fortuna.ical4j.model.ComponentList;
import net.fortuna.ical4j.model.DateTime;
import net.fortuna.ical4j.model.Parameter;
import net.fortuna.ical4j.model.ParameterList;
import net.fortuna.ical4j.model.Property;
import net.fortuna.ical4j.model.TextList;
import net.fortuna.ical4j.model.component.VAlarm;
import net.fortuna.ical4j.model.component.VToDo;
import net.fortuna.ical4j.model.component.XComponent;
import net.fortuna.ical4j.model.parameter.FmtType;
import net.fortuna.ical4j.model.property.Action;
import net.fortuna.ical4j.model.property.Categories;
import net.fortuna.ical4j.model.property.Clazz;
import net.fortuna.ical4j.model.property.Completed;
import net.fortuna.ical4j.model.property.Description;
import net.fortuna.ical4j.model.property.DtStart;
import net.fortuna.ical4j.model.property.Due;
import net.fortuna.ical4j.model.property.Priority;
import net.fortuna.ical4j.model.property.ProdId;
import net.fortuna.ical4j.model.property.Summary;
import net.fortuna.ical4j.model.property.Trigger;
import net.fortuna.ical4j.model.property.Uid;
import net.fortuna.ical4j.model.property.Version;
import net.fortuna.ical4j.model.property.XProperty;
import net.fortuna.ical4j.util.CompatibilityHints;

import org.valrimex.library.HtmlTools;
import org.valrimex.library.LogClass;

public class VersitClass {
    /**
     * Name of the custom component used for notes; setObject writes it and getObject looks for it
     * before falling back to VEVENT.
     */
    public static final String VNOTE = "X-VNOTE";

    /**
     * Adds each entry of the property's comma-separated text list to object.tags, after any tags
     * already there; duplicates are kept, and a null property adds nothing.
     */
    public static void getCategories(ItemObject object, Property prop) {
        if (prop!=null) {
            TextList sl = new TextList(prop.getValue());
            for(Iterator<String> it=sl.iterator();it.hasNext();) {
                object.tags.add(it.next());
            }
        }
    }

    /**
     * Inverse of setObject's shift: a date-only value is midnight UTC and becomes local midnight of
     * the same day. A date with a time is an instant and stays as it is.
     */
    private static Date localDate(net.fortuna.ical4j.model.Date date) {
        long t=date.getTime();
        // With the device zone at UTC+2, setObject turns local midnight (22:00 UTC the day before)
        // into 00:00 UTC of the local day; subtracting the offset here gives 22:00 UTC again,
        // which is local midnight.
        return new Date(date instanceof DateTime ? t : t-TimeZone.getDefault().getOffset(t));
    }

    /**
     * Parses the whole string as one iCalendar object and returns a new item, or null when the
     * text has no VTODO, X-VNOTE or VEVENT component. Parse errors are logged; if one happens
     * after the item was created, the partly filled item is returned.
     */
    public static ItemObject getObject(Context context, String data) {
        // These hints are global ical4j settings, so once set they stay on for every later parse
        // and output in the process; they let the builder accept loosely formatted input.
        CompatibilityHints.setHintEnabled(CompatibilityHints.KEY_RELAXED_PARSING, true);
        CompatibilityHints.setHintEnabled(CompatibilityHints.KEY_RELAXED_VALIDATION, true);
        CompatibilityHints.setHintEnabled(CompatibilityHints.KEY_RELAXED_UNFOLDING, true);
        CompatibilityHints.setHintEnabled(CompatibilityHints.KEY_OUTLOOK_COMPATIBILITY, true);
        CompatibilityHints.setHintEnabled(CompatibilityHints.KEY_NOTES_COMPATIBILITY, true);
        ItemObject object=null;
        try {
            // getBytes uses the platform default charset, the same one os.toString() uses in
            // setObject.
            InputStream is=new ByteArrayInputStream(data.getBytes());
            CalendarBuilder builder=new CalendarBuilder();
            Calendar calendar=builder.build(is);
            // Only the first VTODO is read, and a task takes precedence over any note or event in
            // the same calendar.
            VToDo todo=(VToDo)calendar.getComponent("VTODO");
            if (todo!=null) {
                object=ItemObject.getInstance();
                // Only this branch attaches a task part, which is what makes setObject write the
                // item back as a VTODO rather than a note.
                object.task=new TaskProperties();

                Property prop=todo.getProperty("SUMMARY");
                if (prop!=null) {
                    object.title=prop.getValue();
                }
                prop=todo.getProperty("DESCRIPTION");
                if (prop!=null) {
                    object.description=prop.getValue();
                }

                // Read after DESCRIPTION so that an HTML alternative replaces the plain text
                // setObject derived from it; an X-ALT-DESC with any other FMTTYPE is ignored.
                prop=todo.getProperty("X-ALT-DESC");
                if (prop!=null) {
                    Parameter fmt=prop.getParameter("FMTTYPE");
                    if (fmt!=null && "text/html".equals(fmt.getValue())) {
                        object.description=prop.getValue();
                        object.is_html=true;
                    }
                }

                prop=todo.getProperty("CATEGORIES");
                if (prop!=null) {
                    getCategories(object, prop);
                }

                prop=todo.getProperty("UID");
                if (prop!=null) {
                    object.uid=prop.getValue();
                }

                // Start and due go through localDate to undo setObject's offset shift; COMPLETED
                // below is an instant and is taken as it is.
                DtStart dtstart=todo.getStartDate();
                if (dtstart!=null) {
                    object.task.start=localDate(dtstart.getDate());
                }
                Due due=todo.getDue();
                if (due!=null) {
                    object.task.due=localDate(due.getDate());
                }

                // Only the first alarm's trigger becomes the reminder; any further alarms are
                // dropped.
                ComponentList alarms=todo.getAlarms();
                if (alarms!=null && alarms.size()>0) {
                    VAlarm alarm=(VAlarm)alarms.get(0);
                    Trigger trigger=alarm.getTrigger();
                    if (trigger!=null) {
                        object.task.setReminder(trigger.getDate());
                    }
                }
                Completed completed=todo.getDateCompleted();
                if (completed!=null) {
                    object.task.completed=true;
                    object.task.date_completed=completed.getDate();
                }
                // Uses the same scale setObject writes: LOW 0, MEDIUM 1, HIGH 2. Any other
                // priority value, or none, leaves importance at its default.
                Priority priority=todo.getPriority();
                if (Priority.MEDIUM.equals(priority)) {
                    object.task.importance=TaskProperties.IMPORTANCE_NORMAL;
                } else
                if (Priority.LOW.equals(priority)) {
                    object.task.importance=TaskProperties.IMPORTANCE_LOW;
                } else
                if (Priority.HIGH.equals(priority)) {
                    object.task.importance=TaskProperties.IMPORTANCE_HIGH;
                }

                // PRIVATE always reads back as 2, even though setObject writes PRIVATE for both 1
                // and 2. Other classes, or none, leave sensitivity unchanged.
                Clazz classification=todo.getClassification();
                if (Clazz.PUBLIC.equals(classification)) {
                    object.task.sensitivity=TaskProperties.SENSITIVITY_NORMAL;
                } else
                if (Clazz.PRIVATE.equals(classification)) {
                    object.task.sensitivity=TaskProperties.SENSITIVITY_PRIVATE;
                } else
                if (Clazz.CONFIDENTIAL.equals(classification)) {
                    object.task.sensitivity=TaskProperties.SENSITIVITY_CONFIDENTIAL;
                }
            } else {
                // Notes and events get no task part; X-VNOTE is preferred when both exist, and
                // only text fields, UID and tags are read.
                Component comp=calendar.getComponent(VNOTE);
                if (comp==null) {
                    comp=calendar.getComponent("VEVENT");
                }
                if (comp!=null) {
                    object=ItemObject.getInstance();

                    Property prop=comp.getProperty("SUMMARY");
                    if (prop!=null) {
                        object.title=prop.getValue();
                    }
                    prop=comp.getProperty("DESCRIPTION");
                    if (prop!=null) {
                        object.description=prop.getValue();
                    }
                    prop=comp.getProperty("UID");
                    if (prop!=null) {
                        object.uid=prop.getValue();
                    }

                    prop=comp.getProperty("X-ALT-DESC");
                    if (prop!=null) {
                        Parameter fmt=prop.getParameter("FMTTYPE");
                        if (fmt!=null && "text/html".equals(fmt.getValue())) {
                            object.description=prop.getValue();
                            object.is_html=true;
                        }
                    }

                    prop=comp.getProperty("CATEGORIES");
                    if (prop!=null) {
                        getCategories(object, prop);
                    }
                }
            }
        } catch(Exception e) {
            LogClass.d(VersitClass.class, null, e);
        }
        return object;
    }

    /**
     * Collects every tag, in list order, into one CATEGORIES property; setObject calls it only
     * when there is at least one tag.
     */
    public static Property setCategories(ItemObject object) {
        TextList tl=new TextList();
        for(int i=0;i<object.tags.size();i++) {
            tl.add(object.tags.get(i));
        }
        return new Categories(tl);
    }

    /**
     * Builds the iCalendar text for one item and returns it, or null when the item is null or any
     * step throws (the exception is logged). The component type follows object.task: a non-null
     * task part gives a VTODO, otherwise an X-VNOTE.
     */
    public static String setObject(Context context, ItemObject object) {
        if (object==null) return null;
        try {
            Calendar calendar=new Calendar();

            // PRODID and VERSION are the two properties every iCalendar object needs; PRODID here
            // carries the app name and version.
            calendar.getProperties().add(new ProdId("-//ExampleVendor//"+Tools.getAppNameVersion(context, " ")+"//EN"));
            calendar.getProperties().add(Version.VERSION_2_0);

            String uuid = object.getUid();

            if (object.task!=null) {
                VToDo vtd=new VToDo();
                vtd.getProperties().add(new Uid(uuid));

                vtd.getProperties().add(new Summary(object.title));
                // HTML items are written twice: DESCRIPTION gets the text produced by
                // HtmlTools.fromHtmlToString, and X-ALT-DESC with FMTTYPE text/html keeps the
                // original HTML, which getObject prefers on the way back.
                if (object.is_html) {
                    vtd.getProperties().add(new Description(HtmlTools.fromHtmlToString(object.description)));
                    XProperty alt_description=new XProperty("X-ALT-DESC");
                    alt_description.setValue(object.description);
                    ParameterList plist=alt_description.getParameters();
                    FmtType fmt=new FmtType("text/html");
                    plist.add(fmt);
                    vtd.getProperties().add(alt_description);
                } else {
                    vtd.getProperties().add(new Description(object.description));
                }

                if (object.tags.size()>0) {
                    vtd.getProperties().add(setCategories(object));
                }
                if (object.task.start!=null) {
                    // Adds the zone offset before building the date-only value so that it names
                    // the local calendar day rather than the UTC one; localDate does the reverse
                    // step and shows a worked example.
                    net.fortuna.ical4j.model.Date date=new net.fortuna.ical4j.model.Date(object.task.start.getTime()+TimeZone.getDefault().getOffset(object.task.start.getTime()));
                    vtd.getProperties().add(new DtStart(date));
                }
                if (object.task.due!=null) {
                    net.fortuna.ical4j.model.Date date=new net.fortuna.ical4j.model.Date(object.task.due.getTime()+TimeZone.getDefault().getOffset(object.task.due.getTime()));
                    vtd.getProperties().add(new Due(date));
                }
                // The reminder is written as an absolute DATE-TIME trigger with an AUDIO action,
                // the form getObject reads back through trigger.getDate().
                if (object.task.getReminder()!=null) {
                    VAlarm alarm=new VAlarm();
                    alarm.getProperties().add(Action.AUDIO);
                    DateTime dt=new DateTime(object.task.getReminder());
                    alarm.getProperties().add(new Trigger(dt));
                    vtd.getAlarms().add(alarm);
                }
                // date_completed is written as an instant; on reading, the mere presence of
                // COMPLETED sets completed to true.
                if (object.task.completed) {
                    vtd.getProperties().add(new Completed(new DateTime(object.task.date_completed)));
                }

                Priority priority=null;
                switch(object.task.importance) {
                    case TaskProperties.IMPORTANCE_LOW:
                        priority=Priority.LOW;
                        break;
                    case TaskProperties.IMPORTANCE_NORMAL:
                        priority=Priority.MEDIUM;
                        break;
                    case TaskProperties.IMPORTANCE_HIGH:
                        priority=Priority.HIGH;
                        break;
                }
                vtd.getProperties().add(priority);

                Clazz classification=null;
                switch(object.task.sensitivity) {
                    case TaskProperties.SENSITIVITY_NORMAL:
                        classification=Clazz.PUBLIC;
                        break;
                    case TaskProperties.SENSITIVITY_PERSONAL:
                        classification=Clazz.PRIVATE;
                        break;
                    case TaskProperties.SENSITIVITY_PRIVATE:
                        classification=Clazz.PRIVATE;
                        break;
                    case TaskProperties.SENSITIVITY_CONFIDENTIAL:
                        classification=Clazz.CONFIDENTIAL;
                        break;
                }
                vtd.getProperties().add(classification);

                calendar.getComponents().add(vtd);
            } else {
                // Notes use the custom X-VNOTE component with only UID, title, text and tags,
                // matching the fields getObject's note branch reads back.
                XComponent vnote=new XComponent(VNOTE);
                vnote.getProperties().add(new Uid(uuid));

                vnote.getProperties().add(new Summary(object.title));
                if (object.is_html) {
                    vnote.getProperties().add(new Description(HtmlTools.fromHtmlToString(object.description)));
                    XProperty alt_description=new XProperty("X-ALT-DESC");
                    alt_description.setValue(object.description);
                    ParameterList plist=alt_description.getParameters();
                    FmtType fmt=new FmtType("text/html");
                    plist.add(fmt);
                    vnote.getProperties().add(alt_description);
                } else {
                    vnote.getProperties().add(new Description(object.description));
                }
                if (object.tags.size()>0) {
                    vnote.getProperties().add(setCategories(object));
                }
                calendar.getComponents().add(vnote);
            }

            CalendarOutputter outputter=new CalendarOutputter();
            ByteArrayOutputStream os=new ByteArrayOutputStream();
            // The bytes are decoded with the platform default charset, matching data.getBytes() in
            // getObject.
            outputter.output(calendar, os);
            return os.toString();
        } catch(Exception e) {
            LogClass.d(VersitClass.class, null, e);
        }
        return null;
    }
}
