/*
 * Stand-in for the data class of vim.event.EventEx.
 */
package com.vmware.vim.binding.impl.vim.event;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vim.event.EventEx;
import com.vmware.vim.binding.vmodl.KeyAnyValue;
import com.vmware.vim.binding.vmodl.TypeName;

import java.util.Calendar;

/**
 * userName and createdTime are declared here, while the vSphere EventEx inherits them from Event,
 * which also carries key, chainId and entity references that this stub lacks.
 */
public class EventExImpl extends DataObjectImpl implements EventEx {

   private static final long serialVersionUID = 1L;

   private String userName;
   private Calendar createdTime;
   private String eventTypeId;
   private String severity;
   private String objectId;
   private String objectName;
   private TypeName objectType;
   private KeyAnyValue[] arguments;

   @Override
   public String getUserName() {
      return userName;
   }

   @Override
   public void setUserName(String userName) {
      this.userName = userName;
   }

   @Override
   public Calendar getCreatedTime() {
      return createdTime;
   }

   @Override
   public void setCreatedTime(Calendar createdTime) {
      this.createdTime = createdTime;
   }

   @Override
   public String getEventTypeId() {
      return eventTypeId;
   }

   @Override
   public void setEventTypeId(String eventTypeId) {
      this.eventTypeId = eventTypeId;
   }

   @Override
   public String getSeverity() {
      return severity;
   }

   @Override
   public void setSeverity(String severity) {
      this.severity = severity;
   }

   @Override
   public String getObjectId() {
      return objectId;
   }

   @Override
   public void setObjectId(String objectId) {
      this.objectId = objectId;
   }

   @Override
   public String getObjectName() {
      return objectName;
   }

   @Override
   public void setObjectName(String objectName) {
      this.objectName = objectName;
   }

   @Override
   public TypeName getObjectType() {
      return objectType;
   }

   @Override
   public void setObjectType(TypeName objectType) {
      this.objectType = objectType;
   }

   @Override
   public KeyAnyValue[] getArguments() {
      return arguments;
   }

   @Override
   public void setArguments(KeyAnyValue[] arguments) {
      this.arguments = arguments;
   }
}
