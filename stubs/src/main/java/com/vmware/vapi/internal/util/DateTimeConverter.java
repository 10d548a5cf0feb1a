/*
 * Stand-in for the vAPI runtime's date-time converter: writes a calendar as the vAPI date-time
 * string, an ISO 8601 UTC time with milliseconds, e.g. "2020-01-31T23:59:59.000Z".
 */
package com.vmware.vapi.internal.util;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;

public class DateTimeConverter {

   private static final DateTimeFormatter FORMAT =
         DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

   public String toStringValue(Calendar calendar) {
      return FORMAT.format(Instant.ofEpochMilli(calendar.getTimeInMillis()));
   }
}
