/*
 * Value object pairing a required entity reference with a profile ID and two flags, default policy
 * and auto RG. It has no setters, and it prints all four fields through StringHelper at the
 * requested depth and level.
 */
package com.vmware.pbm.profile.impl;

import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.storage.common.logging.Level;
import com.vmware.vim.storage.common.logging.Loggable;
import com.vmware.vim.storage.common.logging.StringHelper;

import java.io.Serializable;

/**
 * Represents what we persist about profile to entity mapping.
 */
public class EntityAssociationData implements Serializable, Loggable {
   /**
    * Kept fixed so that instances serialized earlier still deserialize while the fields stay
    * compatible.
    */
   private static final long serialVersionUID = 1L;

   private ServerObjectRef _entity;
   private ProfileId _profileId;
   private boolean _defaultPolicy;
   private boolean _isAutoRG;

   /**
    * The auto RG flag defaults to false.
    */
   public EntityAssociationData(ServerObjectRef entity, ProfileId profileId, boolean defaultPolicy) {
      this(entity, profileId, defaultPolicy, false);
   }

   /**
    * @param entity entity to associate the profile with
    * @param profileId profile to be associated with the entity
    */
   public EntityAssociationData(ServerObjectRef entity,
                                ProfileId profileId,
                                boolean defaultPolicy,
                                boolean isAutoRg) {
      // Only the entity is required; a null profile ID is accepted.
      if (entity == null) {
         throw new IllegalArgumentException("entity is null");
      }
      this._entity = entity;
      this._profileId = profileId;
      this._defaultPolicy = defaultPolicy;
      _isAutoRG = isAutoRg;
   }

   public ServerObjectRef getEntity() {
      return _entity;
   }

   public ProfileId getProfileId() {
      return _profileId;
   }

   public boolean isDefaulPolicy() {
      return _defaultPolicy;
   }

   public boolean isAutoRg() {
      return _isAutoRG;
   }

   /**
    * Lists all four fields, so a field added to the class should be added here too.
    */
   @Override
   public String toString(int depth, Level level) {
      StringHelper helper = new StringHelper(this.getClass(), depth, level);

      helper.add("entity", _entity);
      helper.add("profileId", _profileId);
      helper.add("defaultPolicy", _defaultPolicy);
      helper.add("isAutoRG", _isAutoRG);
      return helper.toString();
   }
}
