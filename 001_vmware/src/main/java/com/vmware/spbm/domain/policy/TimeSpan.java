package com.vmware.spbm.domain.policy;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An immutable duration made of a whole count and a unit, ordered by its length in seconds, so 1
 * WEEKS equals 7 DAYS in ordering but not in equals.
 */
public class TimeSpan implements Comparable<TimeSpan> {

   /**
    * TimeUnit represents duration units. A duration unit can be seconds, minutes, hours, days, weeks,
    * months or years.
    */
   public static enum TimeUnit {
      SECONDS(1L),
      MINUTES(60L),
      /**
       * Each unit is built from the one before it, so the constants must stay in this order; HOURS
       * is 3600 and DAYS is 86400 seconds.
       */
      HOURS(MINUTES.getTimeInSeconds() * 60L),
      DAYS(HOURS.getTimeInSeconds() * 24L),
      WEEKS(DAYS.getTimeInSeconds() * 7L),
      // A month is counted as 30 days
      MONTHS(DAYS.getTimeInSeconds() * 30L),
      // A year is counted as 12 months
      YEARS(MONTHS.getTimeInSeconds() * 12L);

      private final long timeInSeconds;

      TimeUnit(final long timeInSeconds) {
         this.timeInSeconds = timeInSeconds;
      }

      public long getTimeInSeconds() {
         return timeInSeconds;
      }
   }

   /*
    * Note: All fields in the class should be final, in order to support the
    * concept of immutable object and support thread-safe read-only operations
    * without any locks.
    */
   private static final Logger log = LoggerFactory.getLogger(TimeSpan.class);

   /**
    * Builder for TimeSpan
    */
   public static class Builder {

      /** Mandatory parameter of Builder for TimeSpan */
      private final int value;

      /** Mandatory parameter of Builder for TimeSpan */
      private final TimeUnit unit;

      /**
       * Constructor for {@code TimeSpan.Builder}.
       *
       * @param timeSpan timeSpan to use
       */
      public Builder(final TimeSpan timeSpan) {
         // Copies go through the TimeUnit constructor, which skips the negative value check, so a
         // copy is accepted as it stands.
         this(timeSpan.value, timeSpan.unit);
      }

      /**
       * Constructor for {@code TimeSpan.Builder}.
       *
       * @param value
       *           TimeSpan value
       * @param unit
       *           TimeSpan unit
       */
      public Builder(final int value, final String unit) {
         // Only this String constructor rejects a negative value; the TimeUnit constructor below
         // accepts any int and a null unit.
         if (value < 0) {
            final String errorMessage = "Negative value in TimeSpan: " + value;
            log.error(errorMessage);
            throw new IllegalArgumentException(errorMessage);
         }
         this.value = value;
         try {
            // valueOf matches the constant name exactly, so "days" or "Days" is rejected; a null
            // unit throws NullPointerException, which is not caught here.
            this.unit = TimeUnit.valueOf(unit);
         } catch (IllegalArgumentException ex) {
            final String errorMessage = "Unknown unit in TimeSpan: " + unit;
            log.error(errorMessage);
            throw new IllegalArgumentException(errorMessage);
         }
      }

      /**
       * Constructor for {@code TimeSpan.Builder}.
       *
       * @param value
       *           TimeSpan value
       * @param unit
       *           TimeSpan unit
       */
      public Builder(final int value, final TimeUnit unit) {
         // No checks happen here; a negative value or null unit reaches the built TimeSpan.
         this.value = value;
         this.unit = unit;
      }

      /**
       * Build the TimeSpan given all the parameters added in builder
       *
       * @return TimeSpan
       */
      public TimeSpan build() {
         return new TimeSpan(this);
      }
   }

   private final int value;

   private final TimeUnit unit;

   private final int hashCode;

   /**
    * Constructor for TimeSpan
    *
    * @param builder
    *           builder holding the value and unit
    */
   private TimeSpan(final Builder builder) {
      this.value = builder.value;
      this.unit = builder.unit;
      // The hash is computed once, which is sound only because value and unit are final.
      this.hashCode = populateHashCode();
   }

   /**
    * Method for TimeSpan Copy
    *
    * @param timeSpan
    *           timeSpan to be copied
    * @return a new {@code TimeSpan} object with same properties as {@code timeSpan}
    */
   public static TimeSpan newInstance(TimeSpan timeSpan) {
      return new Builder(timeSpan).build();
   }

   /**
    * @return the value
    */
   public int getValue() {
      return value;
   }

   /**
    * @return the unit
    */
   public String getUnit() {
      return unit.toString();
   }

   /*
    * (non-Javadoc)
    *
    * @see java.lang.Object#equals(java.lang.Object)
    */
   @Override
   public boolean equals(final Object obj) {
      if (this == obj) {
         return true;
      }
      if (obj == null) {
         return false;
      }
      if (getClass() != obj.getClass()) {
         return false;
      }
      final TimeSpan other = (TimeSpan) obj;
      // Equality compares unit and count, not seconds, so it disagrees with compareTo for 60
      // SECONDS and 1 MINUTES.
      return Objects.equals(unit, other.unit) && Objects.equals(value, other.value);
   }

   private final int populateHashCode() {
      return Objects.hash(unit, value);
   }

   /*
    * (non-Javadoc)
    *
    * @see java.lang.Object#hashCode()
    */
   @Override
   public int hashCode() {
      return hashCode;
   }

   /*
    * (non-Javadoc)
    *
    * @see java.lang.Object#toString()
    */
   @Override
   public String toString() {
      return "TimeSpan [value=" + value + ", unit=" + unit + "]";
   }

   /**
    * Method to give the actual time span in seconds
    *
    * @return time span in seconds
    */
   public long getTimeSpanInSeconds() {
      // The product is long, so YEARS (31104000 seconds) times Integer.MAX_VALUE still fits
      // without overflow.
      return unit.getTimeInSeconds() * value;
   }

   @Override
   public int compareTo(TimeSpan o) {
      // The difference is mapped to -1, 0 or 1 rather than cast to int, which would lose the sign
      // for large gaps.
      long diff = getTimeSpanInSeconds() - o.getTimeSpanInSeconds();
      return diff > 0 ? 1 : diff < 0 ? -1 : 0;
   }
}
