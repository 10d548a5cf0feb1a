/*
 * Reads property values from a Scanner, prompting on standard output. getPropertyValue takes two
 * integer codes: the first picks a shape (range, set or single value) and the second picks the
 * element type. The shape constant then calls the element-type constant once or more, and each
 * call pulls tokens from the reader. The reader is held in a static field that the constructor
 * assigns, so every instance and both enums read from the scanner passed most recently. main is a
 * console demo that runs several code pairs.
 */
package com.vmware.sps.pbm.impl;

import com.vmware.vim.binding.pbm.capability.types.DiscreteSet;
import com.vmware.vim.binding.pbm.capability.types.Range;
import com.vmware.vim.binding.pbm.capability.types.TimeSpan;

import java.util.HashSet;
import java.util.Scanner;
import java.util.Set;
import java.util.regex.Pattern;

public class PropertyValueFactory {
   /**
    * Static, so enum constants can reach it without an instance, and each constructor call
    * replaces it for all existing instances too.
    */
   private static Scanner _reader;

   private static enum GenericDatatype {
      RANGE {
         // Reads the minimum and then the maximum, each through the element type, with no check
         // that minimum is below maximum; for TIMESPAN each bound consumes two tokens.
         Object generatePropertyValue(Datatype datatype) {
            System.out.println("Please input RANGE value with format: \"minimum-value maximum-value\"");
            Object objectMin = datatype.generatePropertyValue();
            Object objectMax = datatype.generatePropertyValue();
            return new Range(objectMin, objectMax);
         }
      },
      SET {
         Object generatePropertyValue(Datatype datatype) {
            System.out.println("Please input SET value with format: \"value1 value2 value3 ... -END-\", -END- shows the end of input");
            System.out.println("An example for long type: 12 343 423 -END-");
            Set setValues = new HashSet();
            // hasNext(Pattern) blocks for input and only looks ahead, so the terminator is
            // detected here but not consumed; the check runs once per value, and typing -END-
            // first gives an empty DiscreteSet.
            while (!_reader.hasNext(Pattern.compile("-END-|-end-"))) {
               setValues.add(datatype.generatePropertyValue());
            }
            // Consumes the terminator so a later read does not see it; duplicate values have
            // already collapsed in the HashSet.
            _reader.next();
            return new DiscreteSet(setValues.toArray(new Object[setValues.size()]));
         }
      },
      PRIMITIVETYPE {
         Object generatePropertyValue(Datatype datatype) {
            System.out.println("Please input datatype value: ");
            return datatype.generatePropertyValue();
         }
      };
      /**
       * Code 1 gives RANGE and 2 gives SET; every other int, including 0 and negatives, gives a
       * single value.
       */
      static GenericDatatype getGenericDatatype(int datatype) {
         switch (datatype) {
         case 1:
            return RANGE;
         case 2:
            return SET;
         default:
            return PRIMITIVETYPE;
         }
      }
      abstract Object generatePropertyValue(Datatype datatype);
   }

   private static enum Datatype {
      LONG {
         Object generatePropertyValue() {
            return _reader.nextLong();
         }
      },
      STRING {
         Object generatePropertyValue() {
            return _reader.next();
         }
      },
      BOOLEAN {
         Object generatePropertyValue() {
            return _reader.nextBoolean();
         }
      },
      DOUBLE {
         Object generatePropertyValue() {
            return _reader.nextDouble();
         }
      },
      DATETIME {
         Object generatePropertyValue() {
            return _reader.next();
         }
      },
      TIMESPAN {
         Object generatePropertyValue() {
            // Reads an integer token and then the next token, in that order, so one TimeSpan takes
            // two tokens of input.
            return new TimeSpan(_reader.nextInt(), _reader.next());
         }
      };

      /**
       * Unknown codes fall back to STRING; for example 7 or 0 reads a raw token. DATETIME also
       * returns the raw token without parsing it.
       */
      static Datatype getDatatype(int datatype) {
         switch (datatype) {
         case 1:
            return LONG;
         case 2:
            return STRING;
         case 3:
            return BOOLEAN;
         case 4:
            return DOUBLE;
         case 5:
            return DATETIME;
         case 6:
            return TIMESPAN;
         default:
            return STRING;
         }
      }
      abstract Object generatePropertyValue();
   }

   public PropertyValueFactory(Scanner reader) {
      this._reader = reader;
   }

   /**
    * For example (1, 4) yields a Range of two doubles, and (3, 4) yields one double because 3
    * falls to the default shape.
    */
   public Object getPropertyValue(int genericDatatype, int datatype) {
      GenericDatatype genericType = GenericDatatype.getGenericDatatype(genericDatatype);
      Datatype type = Datatype.getDatatype(datatype);
      return genericType.generatePropertyValue(type);
   }

   public static void main(String args[]) {
      Scanner reader = new Scanner(System.in);
      PropertyValueFactory valueFactory = new PropertyValueFactory(reader);
      Object result;

      System.out.println("construct one Range object with double type...");
      result = valueFactory.getPropertyValue(1, 4);
      System.out.println("the result is " + result);

      System.out.println("construct one Range object with string type...");
      result = valueFactory.getPropertyValue(1, 2);
      System.out.println("the result is " + result);

      System.out.println("construct one Range object with tiemspan type...");
      result = valueFactory.getPropertyValue(1, 6);
      System.out.println("the result is " + result);

      System.out.println("construct one Set object with Boolean type...");
      result = valueFactory.getPropertyValue(2, 3);
      System.out.println("the result is: " + result);

      System.out.println("construct one Set object with Timespan type...");
      result = valueFactory.getPropertyValue(2, 6);
      System.out.println("the result is: " + result);

      System.out.println("construct one object with Primitive type...");
      result = valueFactory.getPropertyValue(3, 4);
      System.out.println("the result is: " + result);

   }
}
