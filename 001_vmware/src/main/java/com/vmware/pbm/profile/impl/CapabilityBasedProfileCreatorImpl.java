/*
 * Implements the capability-based profile provider: it registers itself with the profile provider
 * registry at construction, then creates, updates, deletes and looks up requirement profiles held
 * by the persistence manager, and seeds fixed-id system profiles and sample policy components on
 * request. The create, persist and update paths hold NameReservation on the profile name across
 * the duplicate-name check and the store write. Update also holds ProfileLock on the profile id,
 * taken after the name lock. Changing a profile's constraints raises its generation id, and after
 * the locks are released the compliance service is asked to mark results out of date.
 * Future-taking interface methods report results or faults through the supplied Future, while the
 * internal helpers throw.
 */
package com.vmware.pbm.profile.impl;

import com.vmware.pbm.compliance.ComplianceService;
import com.vmware.pbm.constants.DefaultProfileEnums;
import com.vmware.pbm.constants.SamplePolicyComponentEnums;
import com.vmware.pbm.constants.SamplePolicyEnums;
import com.vmware.pbm.persist.model.PolicyComponentsCreationData;
import com.vmware.pbm.persistence.PersistenceManager;
import com.vmware.pbm.profile.CapabilityBasedProfileCreatorService;
import com.vmware.pbm.profile.DefaultProfileSpecProvider;
import com.vmware.pbm.profile.ProfileProviderRegistryService;
import com.vmware.pbm.qs.QsUtils;
import com.vmware.pbm.util.PBMUtils;
import com.vmware.pbm.util.ProfileLock;
import com.vmware.pbm.util.Properties;
import com.vmware.spbm.domain.policy.Profile;
import com.vmware.spbm.domain.policy.dozer.DozerBeanMapperSingleton;
import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.pbm.capability.provider.LineOfServiceInfo;
import com.vmware.vim.binding.pbm.fault.DuplicateName;
import com.vmware.vim.binding.pbm.fault.PBMFault;
import com.vmware.vim.binding.pbm.fault.ProfileStorageFault;
import com.vmware.vim.binding.pbm.placement.PlacementHub;
import com.vmware.vim.binding.pbm.placement.PlacementHubInfo;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfile;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfileCreateSpec;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfileUpdateSpec;
import com.vmware.vim.binding.pbm.profile.CapabilityConstraints;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.pbm.profile.ProfileOperationOutcome;
import com.vmware.vim.binding.pbm.profile.ProfileType;
import com.vmware.vim.binding.pbm.profile.ResourceType;
import com.vmware.vim.binding.pbm.profile.ResourceTypeEnum;
import com.vmware.vim.binding.pbm.profile.SubProfileCapabilityConstraints;
import com.vmware.vim.binding.pbm.profile.provider.DatastoreSpaceStatistics;
import com.vmware.vim.binding.pbm.profile.provider.ProfileProvider;
import com.vmware.vim.binding.pbm.profile.provider.ProfileProviderInfo;
import com.vmware.vim.binding.vim.vm.replication.ReplicationSpec;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vim.storage.common.kv.VersionedObject;
import com.vmware.vim.storage.common.util.Features;
import com.vmware.vim.storage.common.util.SharedLock;
import com.vmware.vim.vmomi.client.common.impl.ClientFutureImpl;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dozer.Mapper;

/**
 * Creates access points to capability based profiles and allows creating, updating, deleting and
 * retrieving content of capability based profiles.
 */
public class CapabilityBasedProfileCreatorImpl implements
      CapabilityBasedProfileCreatorService {
	private static Log _log = LogFactory.getLog(CapabilityBasedProfileCreatorImpl.class);
	/**
	 * Sole profile type advertised at registration; the constructor wraps it in a one-element
	 * ProfileType array.
	 */
	private static final String  CAPABILITY_BASED_PROFILE_TYPE = "CapabilityBased";
	/**
	 * Name that createVsanDefaultProfile compares against the stored default profile's name; only
	 * an exact, case-sensitive match triggers the rename.
	 */
	private static final String  OLD_VSAN_DEFAULT_PROFILE_NAME = "Virtual SAN Default Storage Policy";

   /**
    * Serves both as the provider's unique id and as the third ProfileProviderInfo argument when
    * the constructor registers this creator.
    */
   public static final String CAPABILITY_PROFILE_CREATOR_UID = "com.vmware.pbm.PBMCapabilityBasedProfileCreator";
   /**
    * Root node name passed to QsUtils.buildQueryServiceId by getProfileProviderUid.
    */
   private static final String CAPABILITY_PROFILE_CREATOR_ROOT_NODE_NAME = "PBMCapabilityBasedProfileCreator";

   /**
    * Classpath resource read by getVsanDefaultCapabilityConstraints through this class's class
    * loader, so it must be packaged where that loader can find it.
    */
   private static final String VSAN_DEFAULT_PROFILE_FILE = "vSanDefaultProfile.xml";

   /**
    * Recorded as creator and last updater on every profile this class builds or updates, in place
    * of any userId argument.
    */
   public static final String  CURRENT_USER = "Temporary user handle";
   /**
    * Inclusive upper bound on name length for both create and update validation: an 80-character
    * name passes, an 81-character name raises InvalidArgument("name").
    */
   private static final int MAX_PROFILE_NAME_LENGTH = 80;

	/**
	 * Returned by _getRef and embedded in the registration info; the constructor calls initMoref
	 * before building ProfileProviderInfo, so the reference is already set at registration.
	 */
	private ManagedObjectReference _moRef = null;

	/**
	 * Registry this instance registers itself with during construction.
	 */
	private ProfileProviderRegistryService _profProviderReg;
	/**
	 * Told after constraint changes which profiles need their stored compliance results marked out
	 * of date.
	 */
	private ComplianceService _complianceService;
   /**
    * Backing store for every profile read, insert, update and delete, and for the sample-component
    * creation marker.
    */
   private PersistenceManager _persistenceManager;

   // A simple reservation / locking mechanism for exclusive operations by name.
   private static class NameReservation {

      /**
       * The lock key is the name's hashCode, so equal names always contend for the same lock, and
       * distinct names with equal hash codes contend as well.
       */
      private static final int NUM_SHARDS = 16;
      private static final SharedLock _lock = new SharedLock(
            NUM_SHARDS);

      /**
       * Each lock must be paired with an unlock of the same name in a finally block, as every
       * caller here does. A null name throws NullPointerException from hashCode before any lock is
       * taken.
       */
      public static void lock(String name) {
         _lock.lock(name.hashCode());
      }

      public static void unlock(String name) {
         _lock.unlock(name.hashCode());
      }
   }

   /**
    * Stores the collaborators, builds the managed object reference and registers this instance as
    * provider for the CapabilityBased profile type, with the server URL read from the
    * pbm.ServerUrl property. Any exception from these steps propagates and aborts construction.
    */
   public CapabilityBasedProfileCreatorImpl(
         ProfileProviderRegistryService profProviderReg,
         ComplianceService complianceService,
         PersistenceManager persistenceManager)
         throws Exception
   {
		_profProviderReg = profProviderReg;
		_complianceService = complianceService;
      _persistenceManager = persistenceManager;

		initMoref();

		// Register the profile creator object

		ProfileProviderInfo providerInfo = new ProfileProviderInfo(
			CAPABILITY_PROFILE_CREATOR_UID,
			Properties.getInstance().getProperty("pbm.ServerUrl"),
			CAPABILITY_PROFILE_CREATOR_UID,
			new ProfileType[] {new ProfileType(CAPABILITY_BASED_PROFILE_TYPE)},
			_moRef);
		// The registry call takes a future for its result; the constructor returns without reading
		// it.
		Future<Void> future = (Future<Void>)new ClientFutureImpl();
		_profProviderReg.registerProfileProvider(providerInfo, future);

	}

	/**
	 * Builds the reference from the WSDL name of ProfileProvider in the VMODL type map, a fixed
	 * value string and this server's GUID, replacing any earlier reference.
	 */
	public void initMoref() {
		_moRef = new ManagedObjectReference();
		_moRef.setType(VmodlTypeMap.Factory.getTypeMap().getVmodlType(ProfileProvider.class).getWsdlName());
		_moRef.setValue("CapabilityBasedProfileCreator");
		_moRef.setServerGuid(PBMUtils.getServerGuid());
	}

	@Override
	public ManagedObjectReference _getRef() {
		return _moRef;
	}

   /**
    * Stores a domain Profile as a CapabilityBasedProfile, either inserting it or replacing the
    * stored value of the profile with the same id. The name reservation spans the duplicate-name
    * check and the write, so concurrent callers using the same name are serialized across both
    * steps.
    */
   @Override
   public void persist(Profile profile, boolean isUpdate)
         throws      DuplicateName,
                     ProfileStorageFault
   {
      final String name = profile.getName();
      NameReservation.lock(name);
      try {
         String uniqueId = profile.getProfileId();
         // On update the name may already belong to this same profile id; only another id holding
         // it raises DuplicateName.
         if (isUpdate) {
            checkDuplicateProfileNameForUpdate(name, uniqueId);
         } else {
            checkDuplicateProfileName(name);
         }

         // The Dozer mapper converts the domain model into the binding type that the persistence
         // manager stores.
         Mapper mapper = DozerBeanMapperSingleton.getInstance();
         CapabilityBasedProfile vmodlProfile = mapper.map(profile, CapabilityBasedProfile.class);

         try {
            if (isUpdate) {
               // The update path reloads the stored VersionedObject and swaps in the new value, so
               // the write goes through the stored wrapper rather than a fresh object.
               VersionedObject<CapabilityBasedProfile>[] profiles =
                     fetchContent(new ProfileId[]{new ProfileId(uniqueId)});
               // This InvalidArgument is thrown inside the try, so the catch below turns it into a
               // ProfileStorageFault for the caller.
               if (profiles == null || profiles.length == 0) {
                  _log.error("No profile found for profile : " + uniqueId);
                  InvalidArgument fault = new InvalidArgument("profileId");
                  fault.setMessage("No profile found for profile id : " + uniqueId);
                  throw fault;
               }
               profiles[0].setValue(vmodlProfile);
               _persistenceManager.update(profiles[0]);
            } else {
               _persistenceManager.insert(vmodlProfile);
            }
         } catch (Exception e) {
            // Any failure in this block, including a missing profile, surfaces as
            // ProfileStorageFault with a message naming the profile; the original exception is
            // only logged.
            String errorMessage = String.format("Failed to persist profile %s in persistence store.",
                  profile.getName());
            _log.error(errorMessage, e);
            ProfileStorageFault fault = new ProfileStorageFault();
            fault.setMessage(errorMessage);
            throw fault;
         }
      } finally {
         NameReservation.unlock(name);
      }
   }

   /**
    * Builds and validates an in-memory profile with the given id, category and line of service,
    * and returns it without persisting it; the sample-component code collects these and
    * batch-inserts them. Validation includes the duplicate-name check against the store, so a name
    * that is already stored raises DuplicateName.
    */
   private CapabilityBasedProfile createPolicy(CapabilityBasedProfileCreateSpec createSpec,
                                               String userId,
                                               ProfileId profileId,
                                               String lineOfService,
                                               String profileCategory)
         throws      InvalidArgument,
                     DuplicateName
   {
      final String name = createSpec.getName();

      // Checked before locking because NameReservation hashes the name and would fail on null.
      if (name == null) {
         throw new InvalidArgument("name");
      }
      NameReservation.lock(name);
      try {
         validateCreateSpec(createSpec);

         // One timestamp serves as both creation and last-update time, so a new profile shows
         // equal values.
         Calendar creationTime = Calendar.getInstance();

         // Generation id starts at 0 and the system profile type is null for these profiles.
         CapabilityBasedProfile profile = new CapabilityBasedProfile(profileId,
               name,
               createSpec.getDescription(),
               creationTime,
               CURRENT_USER,
               creationTime,
               CURRENT_USER,
               profileCategory,
               createSpec.getResourceType(),
               createSpec.getConstraints(),
               0L,
               false,
               null,
               lineOfService);

         return profile;

      } finally {
         NameReservation.unlock(name);
      }
   }

   /**
    * Public entry point: the null id makes the private overload generate a random UUID, and no
    * system profile type is set.
    */
   @Override
	public ProfileId create(CapabilityBasedProfileCreateSpec createSpec, String userId)
         throws      InvalidArgument,
                     DuplicateName,
                     ProfileStorageFault
   {
      return create(createSpec, userId, null, null);
	}

   /**
    * Used when seeding system profiles with a fixed id and a system profile type name; the creator
    * is recorded as CURRENT_USER.
    */
   protected ProfileId create(CapabilityBasedProfileCreateSpec createSpec,
                              ProfileId profileId,
                              String systemProfileType)
         throws      InvalidArgument,
                     DuplicateName,
                     ProfileStorageFault
   {
      return create(createSpec, CURRENT_USER, profileId, systemProfileType);
   }

   /**
    * Validates the spec, assigns an id, builds a REQUIREMENT-category profile with generation 0
    * and inserts it, all while the name is reserved, then returns the id actually stored.
    */
   private ProfileId create(CapabilityBasedProfileCreateSpec createSpec,
                            String userId,
                            ProfileId profileId,
                            String systemProfileType)
         throws      InvalidArgument,
                     DuplicateName,
                     ProfileStorageFault
   {
      final String name = createSpec.getName();

      if (name == null) {
         throw new InvalidArgument("name");
      }
      // The name stays reserved through validation and insert, and the finally block releases it
      // even when either step throws.
      NameReservation.lock(name);
      try {
         validateCreateSpec(createSpec);

         // A UUID is drawn on every call but used only when the caller gave no id; a supplied id,
         // such as a fixed system-profile id, is kept.
         String uid = UUID.randomUUID().toString();
         if (profileId == null) {
            profileId = new ProfileId(uid);
         }

         Calendar creationTime = Calendar.getInstance();

         CapabilityBasedProfile profile =
               new CapabilityBasedProfile(profileId,
                                          name,
                                          createSpec.getDescription(),
                                          creationTime,
                                          CURRENT_USER,
                                          creationTime,
                                          CURRENT_USER,
                                          CapabilityBasedProfile.ProfileCategoryEnum.REQUIREMENT.toString(),
                                          createSpec.getResourceType(),
                                          createSpec.getConstraints(),
                                          0L,
                                          false,
                                          systemProfileType,
                                          null);

         try {
            _persistenceManager.insert(profile);
            return profileId;
         } catch (Exception e) {
            // Store failures become ProfileStorageFault whose message embeds the profile's string
            // form.
            String errMsg = String.format("Failed to insert profile %s in persistence store.", profile);
            _log.error(errMsg, e);
            ProfileStorageFault fault = new ProfileStorageFault();
            fault.setMessage(errMsg);
            throw fault;
         }
      } finally {
         NameReservation.unlock(name);
      }
   }

   /**
    * For each parent id, under that id's ProfileLock, raises the generation id and stamps the
    * update time and user, then asks the compliance service to refresh results for all given ids.
    * A missing parent is logged and skipped without being reported. A store failure is recorded
    * and the loop goes on, so one failing profile does not block the others.
    */
   @Override
   public void updateParentStoragePolicies(ProfileId[] parentIds) throws InvalidArgument, ProfileStorageFault
   {
      StringBuilder errorBuf = new StringBuilder();
      errorBuf.append("Update the following profiles failed. Name: ");
      boolean fail = false;

      for (ProfileId parentId : parentIds) {

         // Keyed by unique id and released in finally even when the fetch or update throws.
         ProfileLock.lock(parentId.uniqueId);
         try {
            VersionedObject<CapabilityBasedProfile>[] profiles =
                            fetchContent(new ProfileId[]{parentId});

            if (profiles == null || profiles.length == 0) {
               _log.error("No profile found for parent profile id : "+
                          parentId);
               continue;
            }

            CapabilityBasedProfile parentProfile = profiles[0].getValue();

            // A null generation starts at 0; otherwise it increments, so 5 becomes 6.
            Long newGenId = (parentProfile.getGenerationId() != null) ?
                  parentProfile.getGenerationId() + 1 : 0L;

            parentProfile.setGenerationId(newGenId);
            parentProfile.setLastUpdatedTime(Calendar.getInstance());
            parentProfile.setLastUpdatedBy(CURRENT_USER);

            try {
               _persistenceManager.update(profiles[0]);
            } catch(Exception e) {
               fail = true;
               errorBuf.append(parentProfile.getName());
               errorBuf.append(", ");
            }
         } finally {
            ProfileLock.unlock(parentId.uniqueId);
         }

      }

      // Runs for the whole input array, even when some updates failed or some ids were missing,
      // and before the aggregated fault is thrown.
      _complianceService.updateOutOfDateComplianceResults(parentIds);

      // Example: if the profiles named A and B fail to update, the message reads "Update the
      // following profiles failed. Name: A, B, " with a trailing separator.
      if (fail) {
         ProfileStorageFault fault = new ProfileStorageFault();
         fault.setMessage(errorBuf.toString());
         throw fault;
      }
   }

	/**
	 * Applies the non-null fields of the update spec to an existing profile. The locks are
	 * released in reverse order of acquisition, and compliance is refreshed only after both are
	 * released.
	 */
	@Override
	public void update(ProfileId profileId, CapabilityBasedProfileUpdateSpec updateSpec, String userId)
	throws DuplicateName,
		InvalidArgument,
		ProfileStorageFault {
		// Lock the new name, if one is given.
		final String newName = updateSpec.getName();
		if (newName != null) {
			NameReservation.lock(newName);
		}

		try {
			if (newName != null) {
				// Early check before the profile lock, so a clashing name fails without touching
				// the profile; keeping the profile's own current name is allowed.
				checkDuplicateProfileNameForUpdate(newName, profileId.uniqueId);
			}

			validateUpdateSpec(updateSpec);

			// Lock the profile to be updated
			ProfileLock.lock(profileId.uniqueId);
			try {
            VersionedObject<CapabilityBasedProfile>[] profiles = fetchContent(new ProfileId[]{profileId});
            // An unknown id raises InvalidArgument; both locks are still released by the finally
            // blocks.
            if (profiles == null || profiles.length == 0) {
               _log.error("No profile found for profile id : " + profileId);
               InvalidArgument fault = new InvalidArgument("profileId");
               fault.setMessage("No profile found for profile id : " + profileId);
               throw fault;
            }
            CapabilityBasedProfile profile = profiles[0].getValue();

				if (updateSpec.getName() != null) {
					profile.setName(updateSpec.getName());
					checkDuplicateProfileNameForUpdate(updateSpec.getName(), profileId.getUniqueId());
				}

				if (updateSpec.getDescription() != null) {
					profile.setDescription(updateSpec.getDescription());
				}
				// Only a constraint change bumps the generation id and later triggers the
				// compliance refresh; name and description edits leave the generation unchanged.
				// Example: generation 3 with new constraints becomes 4, and null becomes 0.
				if (updateSpec.getConstraints() != null) {
					Long newGenId = (profile.getGenerationId() != null) ?
						profile.getGenerationId() + 1 : 0L;
					profile.setConstraints(updateSpec.getConstraints());
					profile.setGenerationId(newGenId);
				}

				// The update time and user are stamped on every update, even when the spec changes
				// no field.
				profile.setLastUpdatedTime(Calendar.getInstance());
				profile.setLastUpdatedBy(CURRENT_USER);

            try {
               _persistenceManager.update(profiles[0]);
            } catch (Exception e) {
               String errMsg = String.format("Failed to update the profile %s in persistence store.",
                       profiles[0]);
               _log.error(errMsg, e);
               ProfileStorageFault fault = new ProfileStorageFault();
               fault.setMessage(errMsg);
               throw fault;
            }

			} finally {
				ProfileLock.unlock(profileId.uniqueId);
			}

		} finally {
			if (newName != null) {
				NameReservation.unlock(newName);
			}
		}

		// Reached only when the write succeeded, because a store failure above throws first, and
		// only after all locks are released.
		if (updateSpec.getConstraints() != null) {
			_complianceService.updateOutOfDateComplianceResults(profileId);
		}
	}

	/**
	 * Deletes each id on its own; failures are appended to errors as ProfileOperationOutcome
	 * entries and the loop continues. An id with no stored profile only logs a warning and adds no
	 * outcome, so deleting an absent id counts as success.
	 */
	@Override
	public void delete(ProfileId[] profileIds, List<ProfileOperationOutcome> errors) {
      for (ProfileId profileId : profileIds) {
         try {
            if (_log.isDebugEnabled()) {
               _log.debug("Deleting " + profileId.getUniqueId());
            }

            VersionedObject<CapabilityBasedProfile> cbpObject = _persistenceManager.getCapabilityBasedProfile(profileId);
            if (cbpObject != null) {
               _persistenceManager.delete(cbpObject);
            } else {
               _log.warn("Profile: " + profileId.getUniqueId() + " doesn't exist.");
            }
         } catch (Exception e) {
            ProfileStorageFault fault = new ProfileStorageFault();
            fault.setMessage("Failed to delete profile: " + profileId +
                  ": " + e.getMessage());
            errors.add(new ProfileOperationOutcome(profileId, fault));
         }
      }
	}

	/**
	 * Sets the profiles on the future only when every requested id was found, judged by comparing
	 * counts; otherwise it fails the future with InvalidArgument listing the ids not found.
	 */
	@Override
	public void fetchContent(ProfileId[] profileIds,
			Future<com.vmware.vim.binding.pbm.profile.Profile[]> f) {

      final VersionedObject<CapabilityBasedProfile>[] cbpObjects = fetchContent(profileIds);

		// Count equality is the success test. Example: for ids [a, b, c] with b absent, two
		// objects come back, so the else branch reports "Invalid profileIds: b, ". Repeating a
		// found id, as in [a, a], also yields two objects and succeeds.
		if (cbpObjects != null && cbpObjects.length == profileIds.length) {
         // Unwraps each VersionedObject to its profile value, keeping the order of the request.
         CapabilityBasedProfile[] profiles = new CapabilityBasedProfile[cbpObjects.length];
         for (int i = 0; i < cbpObjects.length; i++) {
            profiles[i] = cbpObjects[i] .getValue();
         }
			f.set(profiles);
		} else {
			// Didn't find one or more profile
			StringBuilder buf = new StringBuilder();
			buf.append("Invalid profileIds: ");
			for (ProfileId pid : profileIds) {
            String id = pid.getUniqueId();
            boolean found = false;
				// Linear search of the found objects by unique id for each requested id.
				if (cbpObjects != null) {
					for (VersionedObject<CapabilityBasedProfile> cbpObject : cbpObjects) {
                  if (cbpObject.getValue().getProfileId().getUniqueId().equals(id)) {
                     found = true;
                     break;
                  }
					}
				}

				if (!found) {
					buf.append(pid.getUniqueId());
					buf.append(", ");
				}
		   }
			f.setException(new InvalidArgument(buf.toString()));
		}
	}

   /**
    * Completes the future via set() with no string; rendering content for a hub or replication
    * spec is not offered here.
    */
   @Override
   public void fetchContentAsString(ProfileId profileId, PlacementHub hub, ReplicationSpec spec, Future<String> future) {
      // Not needed. Feature not supported
      future.set();
   }

   @Override
   public void fetchContentAsStringBySpec(CapabilityBasedProfileCreateSpec profileSpec, PlacementHub hub, Future<String> future) {
      // Not needed. Feature not supported
      future.set();
   }

   /**
    * Looks up each id in order and keeps only those found, so the result can be shorter than the
    * input and holds no null entries; callers use its length to detect missing ids.
    */
   @SuppressWarnings("unchecked")
   private VersionedObject<CapabilityBasedProfile>[] fetchContent(ProfileId[] profileIds) {
      List<VersionedObject<CapabilityBasedProfile>> profiles = new ArrayList<VersionedObject<CapabilityBasedProfile>>();
      for (int i = 0; i < profileIds.length; i++) {
         VersionedObject<CapabilityBasedProfile> cbpObject =
               _persistenceManager.getCapabilityBasedProfile(profileIds[i]);
         if (cbpObject != null) {
            profiles.add(cbpObject);
         }
      }
      // Converting to an array of the raw VersionedObject type is why the method suppresses
      // unchecked warnings.
      return profiles.toArray(new VersionedObject[0]);
   }

   /**
    * Checks, in order, that the resource type equals STORAGE, the name is present, the name is no
    * longer than MAX_PROFILE_NAME_LENGTH and the name is not already stored; the first failing
    * check throws.
    */
   private void validateCreateSpec(CapabilityBasedProfileCreateSpec createSpec) throws DuplicateName {
      if (!createSpec.getResourceType().getResourceType().equals(ResourceTypeEnum.STORAGE.toString())) {
         _log.error("Invalid resource type: "+createSpec.getResourceType().getResourceType());
         throw new com.vmware.vim.binding.vmodl.fault.InvalidArgument("resourceType");
      }
      if (createSpec.getName() == null) {
         _log.error("Missing profile name: " + createSpec.getName());
         throw new InvalidArgument("name");
      }
      if (createSpec.getName().length() > MAX_PROFILE_NAME_LENGTH) {
         _log.error("Profile 'name' too long: " + createSpec.getName());
         throw new InvalidArgument("name");
      }
      // Any stored profile with this name fails the check, whatever its id; updates use
      // checkDuplicateProfileNameForUpdate instead.
      checkDuplicateProfileName(createSpec.getName());
   }

   /**
    * Only the name length is checked; a null name means no rename and passes.
    */
   private void validateUpdateSpec(CapabilityBasedProfileUpdateSpec updateSpec) throws InvalidArgument {
      if (updateSpec.getName() != null && updateSpec.getName().length() > MAX_PROFILE_NAME_LENGTH) {
         _log.error("Profile 'name' too long: " + updateSpec.getName());
         throw new InvalidArgument("name");
      }
   }

   private void checkDuplicateProfileName(String name) throws DuplicateName {
      VersionedObject<CapabilityBasedProfile> cbpObject = _persistenceManager.getProfileByProfileName(name);
      if (cbpObject != null) {
         throw new DuplicateName(name);
      }
   }

   /**
    * Allows the name when it is free or already held by profileId, so re-saving a profile under
    * its own name succeeds; a stored entry with a null value is treated as free.
    */
   private void checkDuplicateProfileNameForUpdate(String name, String profileId) throws DuplicateName {
      VersionedObject<CapabilityBasedProfile> cbpObject = _persistenceManager.getProfileByProfileName(name);
      if (cbpObject != null && cbpObject.getValue() != null) {
         String id = cbpObject.getValue().getProfileId().getUniqueId();
         if (!id.equals(profileId)) {
            DuplicateName fault = new DuplicateName(name);
            fault.setMessage("There is an existing profile with the same name :" + name);
            throw fault;
         }
      }
   }

   /**
    * Create state-less sample policy components:
    * 1> SIOC Low Priority Component
    * 2> SIOC Normal Priority Component
    * 3> SIOC High Priority Component
    * 4> VMCrypt Policy Component
    * @throws PBMFault
    * @throws FileNotFoundException
    */
   private void createSampleStoragePolicyComponents() throws FileNotFoundException, PBMFault, ProfileStorageFault {
      // A persisted marker records that the sample components were stored once; when it is present
      // and true, nothing is built, even if a component was deleted afterwards.
      PolicyComponentsCreationData policyComponentsCreationData = getPolicyComponentsCreationData();
      if (policyComponentsCreationData != null && policyComponentsCreationData.isPolicyComponentsCreated()) {
         _log.debug("Sample policy components were already created once.Hence, don't create them once again.");
      } else {
         // The marker is created already set to true and is stored only together with the profiles
         // in the batch insert below.
         boolean isPolicyComponentsCreated = true;
         policyComponentsCreationData = new PolicyComponentsCreationData(isPolicyComponentsCreated);
         List<CapabilityBasedProfile> profiles = new ArrayList<CapabilityBasedProfile>();
         // Each helper returns null when a profile with its fixed id already exists, so only
         // missing components are added; the SIOCv2 and VMcrypt feature flags decide which groups
         // are considered at all.
         if (Features.isEnabled("SIOCv2")) {
            CapabilityBasedProfile profile = createSampleStoragePolicyComponent(SamplePolicyComponentEnums.SIOCLPC, LineOfServiceInfo.LineOfServiceEnum.DATASTORE_IO_CONTROL);
            if (profile != null) {
               profiles.add(profile);
            }
            profile = createSampleStoragePolicyComponent(SamplePolicyComponentEnums.SIOCMPC, LineOfServiceInfo.LineOfServiceEnum.DATASTORE_IO_CONTROL);
            if (profile != null) {
               profiles.add(profile);
            }
            profile = createSampleStoragePolicyComponent(SamplePolicyComponentEnums.SIOCHPC, LineOfServiceInfo.LineOfServiceEnum.DATASTORE_IO_CONTROL);
            if (profile != null) {
               profiles.add(profile);
            }
         }
         if (Features.isEnabled("VMcrypt")) {
            // The encryption sample policy is built only when its component was built in this
            // call, and it receives that component's unique id.
            CapabilityBasedProfile profile = createSampleStoragePolicyComponent(SamplePolicyComponentEnums.VMCRYPTPC, LineOfServiceInfo.LineOfServiceEnum.ENCRYPTION);
            if (profile != null) {
               profiles.add(profile);
               profile = createSampleStoragePolicy(SamplePolicyEnums.VMCRYPT, profile.getProfileId().getUniqueId());
               if (profile != null) {
                  profiles.add(profile);
               }
            }
         }

         // With an empty list the marker is not written, so the next call repeats all checks.
         // Profiles and marker go into one batch, and any failure there becomes
         // ProfileStorageFault.
         if (profiles != null && profiles.size() > 0) {
            try {
               _persistenceManager.batchInsert(profiles, policyComponentsCreationData);
            } catch (Exception e) {
               String errMsg = String.format("Failed to batch insert policy component profiles and policy component creation state in persistence store.");
               _log.error(errMsg, e);
               ProfileStorageFault fault = new ProfileStorageFault();
               fault.setMessage(errMsg);
               throw fault;
            }
         }
      }

   }

   /**
    * Returns null when no marker is stored, which the caller handles like a marker saying nothing
    * was created.
    */
   private PolicyComponentsCreationData getPolicyComponentsCreationData() {
      VersionedObject<PolicyComponentsCreationData> policyComponentsCreationData =
            _persistenceManager.getPolicyComponentsCreationData();

      if (policyComponentsCreationData != null) {
         return policyComponentsCreationData.getValue();
      }
      return null;
   }

   /**
    * Checks to see if the sample storage policy exists.
    * Builds a new sample policy if one does not exist.
    * @throws PBMFault
    * @return The newly built sample policy, or null if it
    * already exists.
    */
   private CapabilityBasedProfile createSampleStoragePolicy(SamplePolicyEnums profileSpecProvider,
                                            String policyComponentId)
         throws PBMFault
   {
      // Existence is checked by the enum's fixed profile id, not by name; a profile with the same
      // name under another id would make createPolicy raise DuplicateName.
      final String message = String.format(" %s with id:%s",
            profileSpecProvider.getProfileName(),
            profileSpecProvider.getProfileId().getUniqueId());

      boolean wasPolicyAbsentInStore = false;

      VersionedObject<CapabilityBasedProfile> existingPolicyComponent = _persistenceManager
            .getCapabilityBasedProfile(profileSpecProvider.getProfileId());
      wasPolicyAbsentInStore = (null == existingPolicyComponent);

      if (_log.isDebugEnabled()) {
         _log.debug(String.format("Creating/Ensuring %s ", message));
      }
      // The new policy has REQUIREMENT category and no line of service, and is returned unsaved
      // for the caller to batch-insert.
      if(wasPolicyAbsentInStore) {
         return createPolicy(profileSpecProvider.getCreateSpec(policyComponentId),
               CURRENT_USER, profileSpecProvider.getProfileId(),
               null, CapabilityBasedProfile.ProfileCategoryEnum.REQUIREMENT.name());
      }
      if (_log.isDebugEnabled()) {
         _log.debug(String.format("%s %s", message,
                     wasPolicyAbsentInStore ? "created" : "already exists"));
      }
      return null;
   }

   /**
    * Same pattern as createSampleStoragePolicy, but builds a DATA_SERVICE_POLICY profile tagged
    * with the given line of service; returns the unsaved profile, or null when its id already
    * exists.
    */
   private CapabilityBasedProfile createSampleStoragePolicyComponent(DefaultProfileSpecProvider profileSpecProvider, LineOfServiceInfo.LineOfServiceEnum lineOfService)
         throws FileNotFoundException, PBMFault
   {
      final String message = String.format(" %s with id:%s",
            profileSpecProvider.profileName(),
            profileSpecProvider.profileId().getUniqueId());

      boolean wasPolicyAbsentInStore = false;

      VersionedObject<CapabilityBasedProfile> existingPolicyComponent = _persistenceManager
            .getCapabilityBasedProfile(profileSpecProvider.profileId());
      wasPolicyAbsentInStore = (null == existingPolicyComponent);

      if (_log.isDebugEnabled()) {
         _log.debug(String.format("Creating/Ensuring %s ", message));
      }
      if(wasPolicyAbsentInStore) {
         return createPolicy(profileSpecProvider.newCapabilityBasedProfileCreateSpec(),
               CURRENT_USER, profileSpecProvider.profileId(),
               lineOfService.toString(), CapabilityBasedProfile.ProfileCategoryEnum.DATA_SERVICE_POLICY.name());
      }
      if (_log.isDebugEnabled()) {
         _log.debug(String.format("%s %s", message,
                     wasPolicyAbsentInStore ? "created" : "already exists"));
      }
      return null;
   }

   /**
    * Checks to see if the default profile exists.
    * Creates a new default profile if one does not exist.
    * @throws PBMFault
    * @return If the default profile was newly created or already
    * existing. Returns true if the profile is created.
    */
   protected boolean createDefaultProfile(DefaultProfileSpecProvider profileSpecProvider)
         throws FileNotFoundException, PBMFault
   {
      final String message = String.format(" %s with id:%s",
            profileSpecProvider.profileName(),
            profileSpecProvider.profileId().getUniqueId());

      boolean wasProfileAbsentInStore = false;

      // Existence is decided by the provider's fixed profile id; when absent, create persists the
      // profile right away with the provider's system profile type name, unlike the sample helpers
      // that only build.
      VersionedObject<CapabilityBasedProfile> existingProfile = _persistenceManager
            .getCapabilityBasedProfile(profileSpecProvider.profileId());
      wasProfileAbsentInStore = (null == existingProfile);

      if (_log.isDebugEnabled()) {
         _log.debug(String.format("Creating/Ensuring %s ", message));
      }
      if(wasProfileAbsentInStore) {
         create(profileSpecProvider.newCapabilityBasedProfileCreateSpec(),
               profileSpecProvider.profileId(),
               profileSpecProvider.systemCreatedProfileTypeName());
      }
      if (_log.isDebugEnabled()) {
         _log.debug(String.format("%s %s", message,
                     wasProfileAbsentInStore ? "created" : "already exists"));
      }
      // True means the profile was inserted in this call, because create throws on any failure.
      return wasProfileAbsentInStore;
   }

   private void createVvolDefaultProfile()
         throws      InvalidArgument,
                     DuplicateName,
                     ProfileStorageFault {
      // A fixed id lets later calls find this profile and skip creation instead of adding a copy.
      ProfileId vvolDefaultProfileId = new ProfileId("f4e5bade-15a2-4805-bf8e-52318c4ce443");
      if (_log.isDebugEnabled()) {
         _log.debug("Creating VVOL default profile with id:"+
               vvolDefaultProfileId.getUniqueId());
      }
      VersionedObject<CapabilityBasedProfile> cbpObject = _persistenceManager.getCapabilityBasedProfile(vvolDefaultProfileId);
      if (cbpObject == null) {
         // Empty CapabilityConstraints, so the profile states no requirements.
         CapabilityBasedProfileCreateSpec createSpec = new CapabilityBasedProfileCreateSpec(
               "VVol No Requirements Policy",
               "Allow the datastore to determine the best placement strategy for storage objects",
               null, new ResourceType(ResourceTypeEnum.STORAGE.toString()),
               new CapabilityConstraints());
         create(createSpec, CURRENT_USER, vvolDefaultProfileId,
               CapabilityBasedProfile.SystemCreatedProfileType.VVolDefaultProfile.toString());
         if (_log.isDebugEnabled()) {
            _log.debug("Created VVOL default profile successfully with id:" +
                  vvolDefaultProfileId.getUniqueId());
         }
      } else {
         if (_log.isDebugEnabled()) {
            _log.debug("VVOL default profile with id: " +
                        vvolDefaultProfileId.getUniqueId() +
                        " already exists.");
         }
      }
   }

   /**
    * Ensure vSAN default profile exists in the profile store.
    * If this profile is already present in the profile store then return
    * silently without re-creating it.
    * @throws PBMFault
    * @throws FileNotFoundException
    */
   private void createVsanDefaultProfile()
         throws FileNotFoundException, PBMFault {

      // Same id as resetVsanDefaultProfile uses; the two must stay equal for the reset to find
      // this profile.
      ProfileId vsanDefaultProfileId = new ProfileId("aa6d5a82-1c88-45da-85d3-3d74b91a5bad");
      if (_log.isDebugEnabled()) {
         _log.debug("Creating VSAN default profile with id:" +
               vsanDefaultProfileId.getUniqueId());
      }
      VersionedObject<CapabilityBasedProfile> vsanDefaultProfile =
            _persistenceManager.getCapabilityBasedProfile(vsanDefaultProfileId);
      // When absent, constraints come from the bundled XML resource and the profile is inserted
      // with the VsanDefaultProfile system type.
      if (vsanDefaultProfile == null) {
         // create profile using the default constraints
         CapabilityConstraints vsanConstraints = getVsanDefaultCapabilityConstraints();

         CapabilityBasedProfileCreateSpec createSpec = new CapabilityBasedProfileCreateSpec(
               "vSAN Default Storage Policy",
               "Storage policy used as default for vSAN datastores",
               null, new ResourceType(ResourceTypeEnum.STORAGE.toString()),
               vsanConstraints);
         create(createSpec, CURRENT_USER, vsanDefaultProfileId,
               CapabilityBasedProfile.SystemCreatedProfileType.VsanDefaultProfile.toString());
         if (_log.isDebugEnabled()) {
            _log.debug("Created VSAN default profile successfully with id:" +
               vsanDefaultProfileId.getUniqueId());
         }
      } else {
         if (_log.isDebugEnabled()) {
            _log.debug("VSAN default profile with id:" +
               vsanDefaultProfileId.getUniqueId() +
               " already exists.");
         }
         // check if previous name of the default profile exists in the store.
         // this will allow upgrading name of the profile.
         // old vSAN default profile name was "Virtual SAN Default Storage Policy".
         // the following will rename that profile to the new name.
         if (vsanDefaultProfile.getValue().getName().equals(OLD_VSAN_DEFAULT_PROFILE_NAME)) {
            // update with the new default policy with the new name
            CapabilityBasedProfileUpdateSpec updateSpec = new CapabilityBasedProfileUpdateSpec(
                  "vSAN Default Storage Policy",
                  "Storage policy used as default for vSAN datastores",
                  null);
            // Constraints are null in this spec, so the rename neither bumps the generation id nor
            // refreshes compliance.
            update(vsanDefaultProfileId, updateSpec, CURRENT_USER);
            _log.debug("Updated existing profile name " +
                        OLD_VSAN_DEFAULT_PROFILE_NAME +
                        " to " +
                        "vSAN Default Storage Policy");
         }
      }
   }

   private CapabilityConstraints getVsanDefaultCapabilityConstraints()
         throws FileNotFoundException, PBMFault {
      // The stream goes straight to QsUtils, which parses it into a CapabilityConstraints object
      // using the field descriptor from SubProfileCapabilityConstraints.
      InputStream is = getClass().getClassLoader().getResourceAsStream(VSAN_DEFAULT_PROFILE_FILE);
      CapabilityConstraints vsanConstraints = (CapabilityConstraints) QsUtils
            .getVmodlObjectFromStream(is,
                  QsUtils.getVmodlField(new SubProfileCapabilityConstraints()));
      // A null parse result becomes a PBMFault rather than a profile with no constraints.
      if (vsanConstraints == null) {
         PBMFault fault = new PBMFault();
         fault.setMessage("Virtual SAN default profile constraints not found");
         throw fault;
      }
      return vsanConstraints;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void resetVsanDefaultProfile() throws PBMFault {
      // Restores the stored default profile's constraints from the bundled resource through
      // update, which bumps its generation id and marks its compliance results out of date; name
      // and description stay unchanged because they are null in the spec. Any failure, including
      // an unknown id, is wrapped in a PBMFault with the original as its cause.
      try {
         CapabilityConstraints vsanConstraints = getVsanDefaultCapabilityConstraints();

         CapabilityBasedProfileUpdateSpec updateSpec = new CapabilityBasedProfileUpdateSpec(null, null, vsanConstraints);
         ProfileId vsanDefaultProfileId = new ProfileId("aa6d5a82-1c88-45da-85d3-3d74b91a5bad");
         update(vsanDefaultProfileId, updateSpec, CURRENT_USER);
      } catch (Exception e) {
         PBMFault fault = new PBMFault();
         fault.setMessage("Exception occurred while resetting Virtual SAN default profile.");
         fault.setFaultCause(e);
         throw fault;
      }
   }

	/**
	 * Null, REQUIREMENT and DATA_SERVICE_POLICY categories are answered from the store; RESOURCE
	 * always completes with null; any other value fails the future with InvalidArgument.
	 */
	@Override
	public void fetchProfile(ResourceType resourceType,
			String profileCategory,
			Future<ProfileId[]> f) {
		if (profileCategory != null) {
			if (profileCategory.equals(CapabilityBasedProfile.ProfileCategoryEnum.REQUIREMENT.toString()) ||
	         profileCategory.equals(CapabilityBasedProfile.ProfileCategoryEnum.DATA_SERVICE_POLICY.toString())) {
		         fetchByResourceType(resourceType, profileCategory, f);
			} else if (profileCategory.equals(CapabilityBasedProfile.ProfileCategoryEnum.RESOURCE.toString())) {
				f.set(null);
			} else {
				f.setException(new InvalidArgument("profileCategory"));
			}
		} else {
			// A null category is passed through to the store query unchanged.
			fetchByResourceType(resourceType, profileCategory, f);
		}
	}

	/**
	 * Always completes with null, whatever the entity and volume types.
	 */
	@Override
	public void fetchDefaultProfile(ServerObjectRef entity,
			String[] vvolType, Future<ProfileId[]> pf) {
		pf.set(null);
	}

	/**
	 * Logs an error and completes with null, whatever the arguments.
	 */
	@Override
	public void querySpaceStatsForStorageContainer(ServerObjectRef entity,
			ProfileId[] capabilityProfileId,
			Future<DatastoreSpaceStatistics[]> result) {
		_log.error("querySpaceStatsForStorageContainer is not implemented here.");
		result.set(null);
	}

	/**
	 * Returns a single id, the same one getProfileProviderUid builds.
	 */
	@Override
	public void queryAtomFeedQsProviderIds(Future<String[]> future) {
		future.set(new String[] { getProfileProviderUid() });
	}

	/**
	 * Collects the profile id of every stored profile matching the resource type and category;
	 * when nothing matches, the future completes with null rather than an empty array.
	 */
	private void fetchByResourceType(ResourceType resourceType,
			String profileCategory,
			Future<ProfileId[]> f) {
		List<ProfileId> profileIds = new ArrayList<ProfileId>();
      List<VersionedObject<CapabilityBasedProfile>> cbpObjects = null;
      cbpObjects = _persistenceManager.getProfileByResourceTypeProfileCategory(
            resourceType, profileCategory);

		for (VersionedObject<CapabilityBasedProfile> cbpObject : cbpObjects) {
			profileIds.add(cbpObject.getValue().getProfileId());
		}

		if (profileIds != null && profileIds.size() > 0) {
			f.set(profileIds.toArray(new ProfileId[0]));
		} else {
			f.set(null);
		}
	}

	/**
	 * Static, so the query service id is available without an instance; it is built from the root
	 * node name with a null second argument.
	 */
	public static String getProfileProviderUid() {
		return QsUtils.buildQueryServiceId(CAPABILITY_PROFILE_CREATOR_ROOT_NODE_NAME, null);
	}

   /**
    * {@inheritDoc}
    */
   @Override
   public void createSystemProfiles() {
      // Runs in order: the default from createVsanDefaultProfile, then the one from
      // createVvolDefaultProfile, then the PMem default when that feature flag is on. One try
      // covers all three, so a failure in an earlier step skips the later ones, and the Throwable
      // is logged and swallowed without reaching the caller.
      try {
         createVsanDefaultProfile();
         createVvolDefaultProfile();
         if (Features.isEnabled("PMem")) {
            createDefaultProfile(DefaultProfileEnums.PMEM);
         }
      } catch (Throwable t) {
         _log.warn("Fault occurred while creating system profiles :" + t);
         _log.warn("Ignoring the exception now but the default profile functionality may not work.");
      }
   }

   /**
    * Create and persist sample storage policy components - like SIOC component profiles.
    */
   @Override
   public void createSamplePolicyComponents() {
      // Any Throwable, including a storage fault from the batch insert, is logged and swallowed,
      // so callers cannot tell whether the components were created.
      try {
         createSampleStoragePolicyComponents();
      } catch (Throwable t) {
         _log.warn("Fault occurred while creating system defined storage policy components :" + t);
         _log.warn("Ignoring the exception now but the system defined storage policy components functionality may not work.");
      }
   }

   /**
    * Accepts any profile and hubs: the future completes with no value and no checks are made.
    */
   @Override
   public void validateDefaultPolicyForHubs(
         CapabilityBasedProfile profile,
         PlacementHub[] hubs,
         Future<Void> f){
      f.set();
   }

   /**
    * Always reports that no default profile applies by completing with an empty array.
    */
   @Override
   public void searchApplicableDefaultProfile(
         com.vmware.vim.binding.pbm.profile.Profile[] profiles,
         PlacementHubInfo[] arg0,
         Future<com.vmware.vim.binding.pbm.profile.Profile[]> f) {
      f.set(new com.vmware.vim.binding.pbm.profile.Profile[0]);
   }

   /**
    * Completes via set() with no profile, whatever id and hub are given.
    */
   @Override
   public void fetchContentForHub(
         ProfileId profileId,
         PlacementHub hub,
         Future<com.vmware.vim.binding.pbm.profile.Profile> future) {
      // This method is not supported
      future.set();
   }
}
