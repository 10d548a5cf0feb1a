/*
 * Builds the domain Profile from either a stored capability-based profile or a profile create
 * spec, choosing the path from the runtime type of the source. Both paths map each binding
 * sub-profile through the shared mapper into the domain list. The stored-profile path copies
 * identity, audit fields, generation id and line of service, and fills in missing timestamps. The
 * create-spec path creates a fresh identity instead: a random UUID, the current time, the same
 * user as creator and updater, and generation 0.
 */
package com.vmware.spbm.domain.policy.dozer;

import com.vmware.spbm.domain.policy.Profile;
import com.vmware.spbm.domain.policy.SubProfile;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfile;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfileCreateSpec;
import com.vmware.vim.binding.pbm.profile.SubProfileCapabilityConstraints;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

import org.apache.commons.lang.ArrayUtils;
import org.dozer.MappingException;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Mapping between {@link com.vmware.spbm.domain.policy.Profile} and
 * {@link com.vmware.vim.binding.pbm.profile.CapabilityBasedProfile} &
 * {@link com.vmware.vim.binding.pbm.profile.CapabilityBasedProfileCreateSpec}.
 *
 */
public class ProfileFactory extends PbmBeanFactory {

   /**
    * The constraints are cast to SubProfileCapabilityConstraints, so a profile carrying another
    * constraint type throws ClassCastException here.
    */
   private Profile convertFromCapabilityBasedProfile(final CapabilityBasedProfile profile) {
      final List<SubProfile> subProfiles =
               new ArrayList<>();
      final SubProfileCapabilityConstraints subProfileCapabilityConstraints =
               (SubProfileCapabilityConstraints) profile.getConstraints();
      // A null or empty sub-profile array leaves the domain profile with an empty sub-profile
      // list.
      if (!ArrayUtils.isEmpty(subProfileCapabilityConstraints.getSubProfiles())) {
         for (final SubProfileCapabilityConstraints.SubProfile subProfile : subProfileCapabilityConstraints.getSubProfiles()) {
            subProfiles.add(mapper.map(subProfile, SubProfile.class));
         }
      }
      // A missing profile id object yields a null id rather than a NullPointerException.
      final String profileId =
               (profile.getProfileId() != null) ? profile.getProfileId().getUniqueId() : null;
      final String name = profile.getName();
      Calendar creationTime = profile.getCreationTime();
      // The replacement comes from Calendar.getInstance, which is the current time in the JVM
      // default zone and locale.
      if (creationTime == null) {
         /*
          * fail safe check for null creationTime we should not have null creationtime however
          * if it occurs we should not throw exception
          */
         creationTime = Calendar.getInstance();
      }
      Calendar lastUpdateTime = profile.getLastUpdatedTime();
      // The fallback runs after creationTime has been filled in, so lastUpdateTime is never null
      // by this point. When the update time is missing, it equals the creation time.
      if (lastUpdateTime == null) {
         // fail safe check for null lastUpdateTime
         lastUpdateTime = creationTime;
      }
      // Both DateTimes take the creation calendar's zone, and the last-update calendar's own zone
      // is dropped. Instants are kept. For example, a creation time in UTC and an update in UTC+5
      // both come out expressed in UTC.
      final TimeZone timeZone = creationTime.getTimeZone();
      final DateTime creationTimeDomain =
               new DateTime(creationTime.getTimeInMillis(), DateTimeZone.forTimeZone(timeZone));
      final DateTime lastUpdateTimeDomain =
               new DateTime(lastUpdateTime.getTimeInMillis(), DateTimeZone.forTimeZone(timeZone));
      final String createdBy = profile.getCreatedBy();
      final String profileCategory = profile.getProfileCategory();
      // A missing resource type object yields a null resource type string.
      final String resourceType =
               (profile.getResourceType() != null) ? profile.getResourceType().getResourceType() : null;
      final String lastUpdatedBy = profile.getLastUpdatedBy();
      final String description = profile.getDescription();
      // Copy the generation id
      final Long generationId = profile.getGenerationId();
      final String systemCreatedProfileType = profile.getSystemCreatedProfileType();

      // Only this path carries the line of service and the system-created profile type into the
      // domain object.
      return new Profile.Builder(profileId, name, creationTimeDomain, createdBy, lastUpdateTimeDomain,
               lastUpdatedBy, subProfiles, profileCategory, resourceType, profile.getLineOfService())
                        .description(description).generationId(generationId)
                        .systemCreatedProfileType(systemCreatedProfileType).build();
   }

   /**
    * Uses the same constraint cast and sub-profile mapping as the stored-profile path.
    */
   private Profile convertFromCapabilityBasedProfileCreateSpec(final CapabilityBasedProfileCreateSpec createSpec) {
      final List<SubProfile> subProfiles =
               new ArrayList<>();
      final SubProfileCapabilityConstraints subProfileCapabilityConstraints =
               (SubProfileCapabilityConstraints) createSpec.getConstraints();
      if (!ArrayUtils.isEmpty(subProfileCapabilityConstraints.getSubProfiles())) {
         for (final SubProfileCapabilityConstraints.SubProfile subProfile : subProfileCapabilityConstraints.getSubProfiles()) {
            subProfiles.add(mapper.map(subProfile, SubProfile.class));
         }
      }
      // The id is random, so mapping the same create spec twice produces two profiles with
      // different ids.
      final String profileId = UUID.randomUUID().toString();
      final String name = createSpec.getName();
      // The current instant in the JVM default zone.
      final DateTime creationTime = new DateTime();
      // New profile is created. profile creation time is set as last updated time. Last updated by
      // will be the creator.
      final String createdBy = "Temporary user handle";

      // A missing category defaults to the string form of Profile.ProfileCategory.REQUIREMENT.
      final String profileCategory =
               (createSpec.getCategory() == null) ? Profile.ProfileCategory.REQUIREMENT.toString()
                        : createSpec.getCategory();
      final String resourceType = createSpec.getResourceType().getResourceType();
      final String lastUpdatedBy = createdBy;
      // Joda DateTime is immutable, so one instance serves as both the creation time and the
      // last-updated time.
      final DateTime lastUpdatedTime = creationTime;
      final String description = createSpec.getDescription();
      // A new profile starts at generation id 0
      final Long generationId = 0L;
      // The line of service is passed as null, and no system-created profile type is set on this
      // path.
      return new Profile.Builder(profileId, name, creationTime, createdBy, lastUpdatedTime,
               lastUpdatedBy, subProfiles, profileCategory, resourceType, null).description(
                        description).generationId(generationId).build();
   }

   /*
    * (non-Javadoc)
    *
    * @see org.dozer.BeanFactory#createBean(java.lang.Object, java.lang.Class, java.lang.String)
    */
   @Override
   public Object createBean(final Object source, final Class<?> sourceClass, final String targetBeanId) {
      if (source == null) {
         return null;
      }
      // instanceof is used, so subclasses of either binding type also match. Any other type raises
      // a MappingException that names its class.
      if (source instanceof CapabilityBasedProfile) {
         return convertFromCapabilityBasedProfile((CapabilityBasedProfile) source);
      } else if (source instanceof CapabilityBasedProfileCreateSpec) {
         return convertFromCapabilityBasedProfileCreateSpec((CapabilityBasedProfileCreateSpec) source);
      } else {
         throw new MappingException("Unknown source object type: " + source.getClass() +
                  " while converting to pbm Profile domain object");
      }
   }
}
