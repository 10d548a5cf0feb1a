/*
 * Builds vCenter EventEx records for storage profile rename, delete, associate and dissociate, and
 * posts one when invoked as a Callable. Each static factory fills a new event with the fixed
 * service user, the current time, info severity, a type id and key/value arguments, then wraps it
 * in a task. call() posts that event through an admin SSO connection. A failure inside the post
 * itself is logged and swallowed, but an exception while obtaining the connection propagates out
 * of call().
 */
package com.vmware.pbm.event;

import com.vmware.vim.binding.impl.vim.event.EventExImpl;
import com.vmware.vim.binding.impl.vmodl.KeyAnyValueImpl;
import com.vmware.vim.binding.impl.vmodl.TypeNameImpl;
import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.vim.event.EventEx;
import com.vmware.vim.binding.vim.fault.InvalidEvent;
import com.vmware.vim.binding.vmodl.KeyAnyValue;
import com.vmware.vim.storage.common.util.VpxdSSOConnection;
import com.vmware.vim.storage.common.util.VpxdSSOConnectionFactory;

import java.util.Calendar;
import java.util.concurrent.Callable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Posts an event to VPXD
 */
public class VpxdEventPosterTask implements Callable<Void> {

   private final Log log = LogFactory.getLog(VpxdEventPosterTask.class);

   /**
    * Set by the private constructor that every factory uses; the same event object is reused by
    * every call().
    */
   private EventEx event = null;

   private static final String INFO_SEVERITY = "info";
   private static final String PBM_USER =
         "VMware vSphere Storage Policy-based Management Service";

   private VpxdEventPosterTask() {
   }

   private VpxdEventPosterTask(EventEx event) {
      super();
      this.event = event;
   }

   /**
    * Produces one entry of an event's arguments array, which carries the profile and entity
    * details as named values.
    */
   private static KeyAnyValue createKeyAnyValue(String key, Object value) {
      KeyAnyValue keyValue = new KeyAnyValueImpl();
      keyValue.setKey(key);
      keyValue.setValue(value);
      return keyValue;
   }

   /**
    * The rename event sets both object id and object name, with the new name also repeated as the
    * NewProfileName argument. The object type is left unset.
    */
   public static VpxdEventPosterTask createUpdateEventTask(ProfileId id, String newProfileName) {
      EventEx event = new EventExImpl();
      event.setUserName(PBM_USER);
      event.setCreatedTime(Calendar.getInstance());
      event.setEventTypeId("com.vmware.pbm.profile.updateName");
      event.setSeverity(INFO_SEVERITY);
      event.setObjectId(id.getUniqueId());
      event.setObjectName(newProfileName);
      event.setArguments(new KeyAnyValue[] { createKeyAnyValue("ProfileId", id.getUniqueId()),
            createKeyAnyValue("NewProfileName", newProfileName) });

      VpxdEventPosterTask task = new VpxdEventPosterTask(event);

      return task;
   }

   /**
    * The delete event has only the ProfileId argument and sets no object name or object type.
    */
   public static VpxdEventPosterTask createDeleteEventTask(ProfileId id) {
      EventEx event = new EventExImpl();
      event.setUserName(PBM_USER);
      event.setCreatedTime(Calendar.getInstance());
      event.setEventTypeId("com.vmware.pbm.profile.delete");
      event.setSeverity(INFO_SEVERITY);
      event.setObjectId(id.getUniqueId());
      event.setArguments(new KeyAnyValue[] { createKeyAnyValue("ProfileId", id.getUniqueId()) });

      VpxdEventPosterTask task = new VpxdEventPosterTask(event);

      return task;
   }

   /**
    * EntityId joins the entity's type, key and server uuid with colons. For example, type
    * "virtualMachine", key "vm-42" and uuid "u1" give "virtualMachine:vm-42:u1". The event's
    * object id holds only the key, and its object type holds the entity type.
    */
   public static VpxdEventPosterTask createAssociateEventTask(ServerObjectRef entity, ProfileId id) {
      EventEx event = new EventExImpl();
      event.setUserName(PBM_USER);
      event.setCreatedTime(Calendar.getInstance());
      event.setSeverity(INFO_SEVERITY);
      event.setArguments(new KeyAnyValue[] {
            createKeyAnyValue("EntityId", entity.getObjectType() + ":" + entity.getKey() + ":"
                  + entity.getServerUuid()),
            createKeyAnyValue("ProfileId", id.getUniqueId()) });
      String eventTypeId;
      eventTypeId = "com.vmware.pbm.profile.associate";
      event.setEventTypeId(eventTypeId);
      event.setObjectId(entity.getKey());
      event.setObjectType(new TypeNameImpl(entity.getObjectType()));

      VpxdEventPosterTask task = new VpxdEventPosterTask(event);

      return task;
   }

   /**
    * Identical to the associate factory except for the dissociate event type id.
    */
   public static VpxdEventPosterTask createDissociateEventTask(ServerObjectRef entity, ProfileId id) {
      EventEx event = new EventExImpl();
      event.setUserName(PBM_USER);
      event.setCreatedTime(Calendar.getInstance());
      event.setSeverity(INFO_SEVERITY);
      event.setArguments(new KeyAnyValue[] {
            createKeyAnyValue("EntityId", entity.getObjectType() + ":" + entity.getKey() + ":"
                  + entity.getServerUuid()),
            createKeyAnyValue("ProfileId", id.getUniqueId()) });
      String eventTypeId;
      eventTypeId = "com.vmware.pbm.profile.dissociate";
      event.setEventTypeId(eventTypeId);
      event.setObjectId(entity.getKey());
      event.setObjectType(new TypeNameImpl(entity.getObjectType()));

      VpxdEventPosterTask task = new VpxdEventPosterTask(event);

      return task;
   }

   /**
    * The connection is fetched before the try block, so a failure there is not caught here. Only
    * exceptions from the post call are logged and turned into a false result.
    */
   private boolean postEvent(EventEx event) throws InvalidEvent {
      VpxdSSOConnection conn = VpxdSSOConnectionFactory.getAdminSSOConnection();
      log.trace("[postEvent] Posting event to VC: " + event);

      try {
         conn.getVpxdEventManager().postEvent(event, null);
      } catch (Exception e) {
         log.error("Could not post event:" + event, e);
         return false;
      }

      return true;
   }

   @Override
   public Void call() throws Exception {
      // The boolean result is discarded, so the caller cannot tell a failed post from a successful
      // one. Calling twice posts the same event again, with its original created time.
      postEvent(event);
      return null;
   }

}
