/*
 * Pairs a day-of-week number with a days string, starting at 0 and empty.
 */
package org.valrimex.inote;

class DayOfWeekClass
{
  int dayOfWeek = 0;
  String days = "";
}
