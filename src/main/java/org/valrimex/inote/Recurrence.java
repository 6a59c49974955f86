/*
 * Serializable holder for one repeat rule: a TYPE_* kind, an interval, a day-of-week bitmask, day,
 * week and month fields, and an end given by a count or by a date.
 */
package org.valrimex.inote;

import java.io.Serializable;
import java.util.Date;

class Recurrence implements Serializable {
   /**
	 * Generated serialVersionUID value
	 */
	static final long serialVersionUID = -2536723918266228320L;

/**
 * Each day flag is a distinct power of two, so days combine with OR. For example, DOW_MON |
 * DOW_FRI = 2 + 32 = 34 in dayOfWeek.
 */
public static final int DOW_SUN = 1;
   public static final int DOW_MON = 2;
   public static final int DOW_TUE = 4;
   public static final int DOW_WED = 8;
   public static final int DOW_THU = 16;
   public static final int DOW_FRI = 32;
   public static final int DOW_SAT = 64;

   public static final int TYPE_DAILY = 0;
   public static final int TYPE_WEEKLY = 1;
   public static final int TYPE_MONTHLY = 2;
   public static final int TYPE_MONTHLY_NTH = 3;
   public static final int TYPE_YEARLY = 5;
   public static final int TYPE_YEARLY_NTH = 6;

   int type = TYPE_DAILY;       // one of the TYPE_* values
   boolean regenerate;
   int interval;
   int dayOfWeek;               // bitmask of DOW_* values
   int dayOfMonth;
   int weekOfMonth;
   int monthOfYear;
   int occurrences;
   boolean deadOccur;
   Date start;
   Date until;

   /**
    * Clears the schedule fields but leaves type and deadOccur unchanged, so the rule keeps its
    * kind after a reset.
    */
   public void reset() {
      start = null;
      until = null;
      occurrences = 0;
      interval = 0;
      dayOfWeek = 0;
   dayOfMonth = 0;
      weekOfMonth = 0;
      monthOfYear = 0;
      regenerate = false;
   }
}
