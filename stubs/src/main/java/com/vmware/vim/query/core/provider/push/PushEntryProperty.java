/*
 * Stand-in for the query service's pushed entry property: a property of a document that an EDIT
 * entry says has changed, with the time of the change. The in-process query service takes
 * the whole document of each entry, so it does not look at these and they are not kept.
 */
package com.vmware.vim.query.core.provider.push;

import java.util.Calendar;

import javax.xml.namespace.QName;

public final class PushEntryProperty {

   public PushEntryProperty(QName name, Calendar time) {
   }
}
