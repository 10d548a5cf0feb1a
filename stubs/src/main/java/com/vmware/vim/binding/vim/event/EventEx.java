/*
 * Stand-in for the binding data type vim.event.EventEx.
 */
package com.vmware.vim.binding.vim.event;

import com.vmware.vim.binding.vmodl.DataObject;
import com.vmware.vim.binding.vmodl.KeyAnyValue;
import com.vmware.vim.binding.vmodl.TypeName;

import java.util.Calendar;

/**
 * Unlike the real EventEx, which extends Event, this stub extends DataObject directly.
 */
public interface EventEx extends DataObject {

   String getUserName();

   void setUserName(String userName);

   Calendar getCreatedTime();

   void setCreatedTime(Calendar createdTime);

   String getEventTypeId();

   void setEventTypeId(String eventTypeId);

   String getSeverity();

   void setSeverity(String severity);

   String getObjectId();

   void setObjectId(String objectId);

   String getObjectName();

   void setObjectName(String objectName);

   TypeName getObjectType();

   void setObjectType(TypeName objectType);

   KeyAnyValue[] getArguments();

   void setArguments(KeyAnyValue[] arguments);
}
