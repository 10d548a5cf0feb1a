/*
 * Stand-in for the query service's pushed entry property: a property of a document that an EDIT
 * entry says has changed, with the time of the change.
 */
package com.vmware.vim.query.core.provider.push;

import java.util.Calendar;

import javax.xml.namespace.QName;

public final class PushEntryProperty {

   private final QName _name;
   private final Calendar _time;

   public PushEntryProperty(QName name, Calendar time) {
      _name = name;
      _time = time;
   }
}
