/*
 * Keeps the links between server objects and storage profiles in a query-service store, one
 * document per profile listing the object references bound to it, and answers lookups in both
 * directions with XQuery-style queries. Single associate and dissociate calls, bulk changes and
 * VM-deletion cleanup all pass through batchInvokeChangeAssociations. For each batch, it locks the
 * affected profiles, reads current associations, works out per-profile keep, add and remove lists,
 * rewrites every changed profile document, then updates compliance. Compliance clearing for
 * removed links runs at once; added links get a delayed background rollup task. The compliance
 * service and task executor are set through setters after construction and are needed by any batch
 * that adds or removes a link.
 */
package com.vmware.pbm.profile.impl;

import com.vmware.pbm.compliance.ComplianceService;
import com.vmware.pbm.profile.AssociationService;
import com.vmware.pbm.qs.PBMQsProvider;
import com.vmware.pbm.qs.QsUtils;
import com.vmware.pbm.qs.notify.PbmObjectChangeNotifier;
import com.vmware.pbm.qs.notify.VcObjectChangeListener;
import com.vmware.pbm.util.PBMUtils;
import com.vmware.pbm.util.PbmTaskExecutor;
import com.vmware.pbm.util.ProfileLock;
import com.vmware.pbm.util.Properties;
import com.vmware.pbm.util.VmVdiskPair;
import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.pbm.profile.AssociateOp;
import com.vmware.vim.binding.pbm.profile.ChangeAssociationOp;
import com.vmware.vim.binding.pbm.profile.DissociateOp;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.pbm.profile.QueryProfileResult;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vim.storage.common.util.BatchArray;

import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.Callable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implementation for profile changes
 */
public class AssociationServiceImpl implements AssociationService,
                                               VcObjectChangeListener {

   /**
    * PBM logger
    */
   private static Log _log = LogFactory.getLog(AssociationServiceImpl.class);

   /**
    * Element name that wraps the serialized object references inside each profile document; the
    * queries read them back through the associations/ServerObjectRef path.
    */
   private static final String ASSOCIATION_SERVICE_CONTENT_NODE_NAME = "associations";

   /**
    * Used as the root element name in every query and as the prefix of query service ids: with a
    * null suffix it names the provider, and with a profile unique id it names that profile's
    * document.
    */
   private static final String ASSOCIATION_SERVICE_NAME = "AssociationService";

   //query service provider for association service
   private final PBMQsProvider _qsProvider;

   /**
    * Injected after construction; used after each batch write and by the background rollup task.
    */
   private ComplianceService _complianceService;

   /**
    * Runs one UpdateRollupOnAssociateTask for each entity that was associated.
    */
   private PbmTaskExecutor _taskExecutor;


   /**
    * Obtained for the same class as _log, so both loggers write to one category; most debug output
    * goes through this one.
    */
   private static Log _logger = LogFactory.getLog(AssociationServiceImpl.class);

   private static final int DEFAULT_UPDATE_ROLLUP_ON_ASSOCIATE_SLEEP_MS = 5000;
   /**
    * Delay each rollup task sleeps before updating compliance, read once at class load and
    * defaulting to 5000 ms; a non-numeric property value makes Integer.parseInt throw during class
    * initialization.
    */
   private static final int UPDATE_ROLLUP_ON_ASSOCIATE_SLEEP_MS = Integer.parseInt(Properties
         .getInstance().getProperty("pbm.updateRollupOnAssociateInterval",
               DEFAULT_UPDATE_ROLLUP_ON_ASSOCIATE_SLEEP_MS + ""));

   private static final int DEFAULT_CHANGE_ASSOCIATIONS_BATCH_SIZE = 5000;

   /**
    * Largest number of ops handed to one changeAssociationsInt call through changeAssociations;
    * queryCurrentAssociations only logs an error, without stopping, when a batch is larger.
    */
   private static final int CHANGE_ASSOCIATIONS_BATCH_SIZE = Integer.parseInt(Properties
         .getInstance().getProperty("pbm.changeAssociationsBatchSize",
               DEFAULT_CHANGE_ASSOCIATIONS_BATCH_SIZE + ""));

   private static final int DEFAULT_DISSOCIATE_BATCH_SIZE = 50;

   /**
    * Smaller batch size used only by dissociateEntitiesFromProfiles, the VM-deletion cleanup path.
    */
   private static final int DISSOCIATE_BATCH_SIZE = Integer.parseInt(Properties
         .getInstance().getProperty("pbm.dissociateBatchSize",
               DEFAULT_DISSOCIATE_BATCH_SIZE + ""));

   /**
    * Constructor for AssociationService
    * @param objectChangeNotifier
    */
   public AssociationServiceImpl(PbmObjectChangeNotifier objectChangeNotifier) {
      // The provider id has a null profile part; getQsProviderId builds the same value later for
      // query options.
      String uid = QsUtils.buildQueryServiceId(ASSOCIATION_SERVICE_NAME, null);
      Map<String, PBMQsProvider> providerMap =
            PBMQsProvider.retrieveProviderInfo(uid);
      // Reuses a provider already registered under this id and creates one only when the lookup
      // finds nothing.
      if (providerMap == null || providerMap.size() == 0) {
         _qsProvider = new PBMQsProvider(uid, true);
      }
      else {
         _qsProvider = providerMap.get(uid);
      }
      // Subscribes to object-change events so VM deletions reach onVmDelete.
      objectChangeNotifier.addListener(this);
   }

   /**
    * Set compliance Service
    * @param complianceService
    */
   public void setComplianceService(ComplianceService complianceService) {
      this._complianceService = complianceService;
   }

   /**
    * Set Pbm Task Executor
    * @param pbmTaskExecutor
    */
   public void setPbmTaskExecutor(PbmTaskExecutor pbmTaskExecutor) {
      this._taskExecutor = pbmTaskExecutor;
   }

   /**
    * Associate entity and profileId
    * @param entity
    * @param profile
    */
   @Override
   public void associate(ServerObjectRef entity, ProfileId profile) throws Exception {
      // Goes through the same locked batch path as bulk changes, so an entity already bound to
      // another profile is moved, not double-linked.
      ChangeAssociationOp op = new AssociateOp(entity, profile);
      changeAssociations(new ChangeAssociationOp[]{op});
   }

   /**
    * Runs in two steps: it marks compliance unknown synchronously, then queues a task that
    * recomputes rollup compliance after a delay. It is called once per associated entity, after
    * the profile locks are released.
    */
   private void updateComplianceOnAssociate(ServerObjectRef entity, ProfileId profile) {
      if (_logger.isDebugEnabled()) {
          _logger.debug(String.format("[updateComplianceOnAssociate] Marking compliance status as unknown for entity if needed for " +
                  "entity %s with profile %s", entity, profile));
      }
      _complianceService.markUnknownComplianceIfNeeded(entity, profile);
      if (_logger.isDebugEnabled()) {
          _logger.debug(String.format("[updateComplianceOnAssociate] Creating task for updating RollupComplianceResult for " +
                   "entity %s with profile %s.", entity, profile));
      }
      Callable<Void> task = new UpdateRollupOnAssociateTask(entity, profile);
      _taskExecutor.submitTask(task);
   }

   /**
    * Escapes a value for use inside a double-quoted query string literal.
    */
   private static String escapeQueryLiteral(String value) {
      if (value == null) {
         return null;
      }
      // The ampersand is replaced first, so the ampersands added for quotes are not escaped a
      // second time. For example, a"b becomes a&quot;b.
      return value.replace("&", "&amp;").replace("\"", "&quot;");
   }


   /**
    * Query profile associated with Entity
    * @param entity
    */
   @Override
   public ProfileId[] queryAssociatedProfile(ServerObjectRef entity) throws Exception {
      // The finally block logs elapsed time whether the query succeeds or throws.
      long starttime = System.currentTimeMillis();
      if (_logger.isDebugEnabled()) {
         _logger.debug("QueryAssociatedProfile for entity " + entity.getKey());
      }
      try {
         // Matches every profile document whose association list holds an object with both this
         // key and this type; server uuid is not compared, and each matching document yields its
         // ProfileId.
         String query = String.format("let $targetSet :=  /AssociationService" +
                                      "[associations/ServerObjectRef/key=\"%s\" " +
                                         "and associations/ServerObjectRef/objectType=\"%s\"]" +
                                      "  let $items := for $target in $targetSet\n" +
                                      "    return <item>{$target/ProfileId}</item>",
                                      escapeQueryLiteral(entity.getKey()),
                                      escapeQueryLiteral(entity.getObjectType()));
         Map<String, Object> queryOptions = QsUtils.buildQueryOptions("PBM",
                                                                      getQsProviderId());
         // The query only binds $items; QsUtils supplies the namespace declarations before it and
         // the closing return clause after it.
         InputStream is = _qsProvider.executeNakedQueryWithOptions(QsUtils.namespaceDecls
                                                                      + "\n" + query
                                                                      + "\n" + QsUtils.finalReturn,
                                                                   queryOptions);
         ArrayList<ProfileId> profs = QsUtils.getPropertiesFromStream(
                  is, QsUtils.getVmodlField(new ProfileId()));
         // Both an absent and an empty result give null, not an empty array, so callers must
         // null-check.
         if ((profs != null) && (profs.size() > 0)) {
            return profs.toArray(new ProfileId[0]);
         } else {
            return null;
         }
      } finally {
         long elapsedtime = System.currentTimeMillis() - starttime;
         if (_logger.isDebugEnabled()) {
            _logger.debug("QueryAssociatedProfile for entity " + entity.getKey() +
                          " took " + elapsedtime + " ms");
         }
      }
   }

   @Override
   public List<ServerObjectRef> getAllAssociatedEntities() {
      // Declares its own namespace and returns items directly, so it skips namespaceDecls and
      // finalReturn; an object stored under two profile documents appears twice in the list.
      String query = "declare default element namespace \"urn:pbm\";\n" +
                     "for $entities in /AssociationService/associations/ServerObjectRef\n" +
                     "return <item>{$entities}</item>";

      Map<String, Object> options = QsUtils.buildQueryOptions("PBM",
                                                              getQsProviderId());

      InputStream is = _qsProvider.executeNakedQueryWithOptions(query, options);
      List<ServerObjectRef> entities = QsUtils.getPropertiesFromStream(is,
                             QsUtils.getVmodlField(new ServerObjectRef()));

      return entities;
   }

   /**
    * Query associated profiles for a list of entities.
    */
   @Override
   public QueryProfileResult[] queryAssociatedProfiles(ServerObjectRef[] entities) throws Exception
    {
      long starttime = System.currentTimeMillis();
      if (_logger.isDebugEnabled()) {
         _logger.debug("QueryAssociatedProfiles");
      }
      try {
         try {
            // A null or empty array fails with InvalidArgument, which is logged and rethrown
            // unchanged.
            PBMUtils.checkNullOrEmptyArgument(entities, "entity");
         } catch (InvalidArgument e) {
            _log.error("[queryAssociatedRequirementProfile] invalid entity :", e);
            throw e;
         }

         StringBuilder buf = new StringBuilder();
         // Builds one OR-joined filter. For example, entities (vm-1, virtualMachine) and (vm-2,
         // virtualMachine) give two parenthesised key-and-type clauses joined by " or ".
         for (int i = 0; i < entities.length; i ++) {
            if (i > 0) {
               buf.append(" or ");
            }
            if (_logger.isDebugEnabled()) {
               _logger.debug("objet key=" + entities[i].getKey() +
                             " object type=" + entities[i].getObjectType());
            }
            buf.append("($object/key=\"").append(escapeQueryLiteral(entities[i].getKey())).append("\"")
               .append(" and $object/objectType=\"").append(escapeQueryLiteral(entities[i].getObjectType())).append("\")");
         }
         // Selects the matching stored references, then pairs each one with every profile document
         // holding the same key and type, emitting "profileUniqueId key objectType serverUuid" as
         // one space-separated string.
         String query = String.format(
            "let $objectSet :=  for $object in /AssociationService/associations/ServerObjectRef " +
            "where %s return $object\n" +
            "let $items :=\n" +
            "  for $object in $objectSet\n" +
            "    for $association in /AssociationService\n" +
            "    let $result := fn:concat($association/ProfileId/uniqueId, ' ', $object/key, ' '," +
            "        $object/objectType, ' ', $object/serverUuid)\n" +
            "    where $association/associations/ServerObjectRef/key=$object/key and \n" +
            "          $association/associations/ServerObjectRef/objectType=$object/objectType\n" +
            "    return <item>{$result}</item>",
                           buf.toString());
         Map<String, Object> queryOptions = QsUtils.buildQueryOptions("PBM",
                                                                      getQsProviderId());
         InputStream is = _qsProvider.executeNakedQueryWithOptions(QsUtils.namespaceDecls
                                                                      + "\n" + query
                                                                      + "\n" + QsUtils.finalReturn,
                                                                   queryOptions);
         ArrayList<String> results = QsUtils.getStringFromStream(is);
         if ((results != null) && (results.size() > 0)) {
            ArrayList<QueryProfileResult> queryResults = new ArrayList<QueryProfileResult>();
            for (String result : results) {
               // Parsing splits on spaces, so none of the four values may contain a space. For
               // example, "p1 vm-1 virtualMachine u1" gives profile p1, key vm-1, type
               // virtualMachine and server u1. A string with fewer than three tokens makes
               // nextToken throw NoSuchElementException.
               StringTokenizer st = new StringTokenizer(result, " ");
               ProfileId profileId = new ProfileId();
               profileId.setUniqueId(st.nextToken());
               ServerObjectRef object = new ServerObjectRef();
               object.setKey(st.nextToken());
               object.setObjectType(st.nextToken());
               // A stored reference without a server uuid yields only three tokens, and the
               // current server guid is filled in.
               if (st.hasMoreTokens()) {
                   object.setServerUuid(st.nextToken());
               } else {
                   object.setServerUuid(PBMUtils.getVcServerGuid());
               }
               QueryProfileResult queryResult = new QueryProfileResult();
               queryResult.setObject(object);
               // Each result holds exactly one ProfileId, so an object bound to two profiles comes
               // back as two results.
               queryResult.setProfileId(new ProfileId[] {profileId});
               queryResults.add(queryResult);
            }
            return (QueryProfileResult[])queryResults.toArray(new QueryProfileResult[0]);
         } else {
            return null;
         }
      } finally {
         long elapsedtime = System.currentTimeMillis() - starttime;
         if (_logger.isDebugEnabled()) {
            _logger.debug("QueryAssociatedProfiles for took " + elapsedtime + " ms");
         }
      }
   }

   /**
    * Lists the Query Service Providers used by this service.
    *
    * @return QS Provider IDs
    */
   @Override
   public String[] queryAtomFeedQsProviderIds() {
      return new String[] { getQsProviderId() };
   }

   /**
    * Dissociate profile from entity
    * @param entity
    * @param profile
    */
   @Override
   public void dissociate(ServerObjectRef entity, ProfileId profile)
         throws Exception {
      // Like associate, a one-element batch; processChangeOps removes the entity from whatever
      // profile it is currently on.
      ChangeAssociationOp op = new DissociateOp(entity, profile);
      changeAssociations(new ChangeAssociationOp[]{op});
   }

   /**
    * Runs one query per profile id. Profiles with no stored objects are left out, so map lookups
    * for them return null; a null set returns null.
    */
   private Map<String, List<ServerObjectRef>> queryAssociatedEntities(Set<String> profileIds)
   throws Exception {
      if (profileIds == null) return null;

      Map<String, List<ServerObjectRef>> result = new HashMap<String, List<ServerObjectRef>>();
      for (String profileId : profileIds) {
         ServerObjectRef[] objects = queryAssociatedEntity(new ProfileId(profileId), null);
         if (objects != null && objects.length > 0) {
            result.put(profileId, Arrays.asList(objects));
         }
      }
      return result;
   }


   /**
    * Compares key and object type only; server uuid is ignored.
    */
   private boolean findInList(ServerObjectRef object,
                              List<ServerObjectRef> list) {
      for (ServerObjectRef obj : list) {
         if (object.getKey().equals(obj.getKey())
               && object.getObjectType().equals(obj.getObjectType())) return true;
      }
      return false;
   }

   /**
    * Creates the list on first use of a key; duplicates are kept, not merged.
    */
   private static void addToMap(Map<String, List<ServerObjectRef>> map,
                                String key, ServerObjectRef obj) {
      List<ServerObjectRef> objectList = map.get(key);
      if (objectList == null) {
         objectList = new ArrayList<ServerObjectRef>();
         map.put(key, objectList);
      }
      objectList.add(obj);
   }

   @Override
   public void changeAssociations(ChangeAssociationOp[] ops) throws Exception {
      // Each batch locks, writes and updates compliance on its own, so if a later batch throws,
      // the earlier batches stay written.
      batchInvokeChangeAssociations(ops, CHANGE_ASSOCIATIONS_BATCH_SIZE);
   }

   private void batchInvokeChangeAssociations(ChangeAssociationOp[] ops, int batchSize) throws Exception {
      // Passes each batch from BatchArray to changeAssociationsInt in order; the first exception
      // ends the loop and propagates.
      BatchArray<ChangeAssociationOp> batchArray = new BatchArray<ChangeAssociationOp>(ops, batchSize);
      while(batchArray.hasNextBatch()) {
         ChangeAssociationOp[] batch = (ChangeAssociationOp[]) batchArray.getNextBatch();
         if (_log.isDebugEnabled()) {
            _log.debug("Invoking changeAssociations for batch size: " +
                       batch.length);
            if (_log.isTraceEnabled()) {
               // Trace output lists only the entities of the batch, not the target profiles.
               _log.trace("Invoking changeAssociations for batch: " + Arrays.toString(getEntities(batch)));
            }
         }
         changeAssociationsInt(batch);
         if (_log.isDebugEnabled()) {
            _log.debug("Invoked changeAssociations for batch size: " +
                       batch.length);
         }
      }
   }

   /**
    * Processes one batch. It validates the ops, locks every profile the batch reads or rewrites,
    * computes the changes, writes the changed profile documents, releases the locks, then clears
    * compliance for dissociated entities and updates it for associated ones. Public, so it can
    * also be called directly with an unbatched array.
    */
   public void changeAssociationsInt(ChangeAssociationOp[] ops) throws Exception {

      if (_log.isDebugEnabled()) {
         _logger.debug("ChangeAssocation with " + ops.length + "  operations");
      }
      long starttime = System.currentTimeMillis();
      try {
         try {
            PBMUtils.checkNullOrEmptyArgument(ops, "ops");
         } catch (InvalidArgument e) {
            _log.error(
                  "[changeAssociations] invalid operation :", e);
            throw e;
         }

         // Filled only for entities that move from one profile to a different one;
         // writeModifiedAssociations uses it to drop them from their old profile's document.
         Map<String, /* ServerObject key */ String /* ProfileId of the new association */> newProfileAssociationMap =
               new HashMap<String, String> ();

         /* Mutiple entities can be associated with the same profile */
         Map<String, /* Profile Id */ List<ServerObjectRef> /* New associations */> associationMap =
               new HashMap<String, List<ServerObjectRef>>();

         /* Multiple entities can be dissociated from the same profile */
         Map<String, /* Profile Id */ List<ServerObjectRef> /* New dissociations */> dissociationMap =
               new HashMap<String, List<ServerObjectRef>>();

         // Only the target profiles of associate ops are known before the store is read; the set
         // is empty for a batch made only of dissociations.
         Set<String> profilesToAssociate = new HashSet<String>();
         for (ChangeAssociationOp op: ops) {
            if (op instanceof AssociateOp) {
               AssociateOp associateOp = (AssociateOp) op;
               String profileId = associateOp.getProfile().getUniqueId();
               profilesToAssociate.add(profileId);
            }
         }

         Set<String> profilesToChange = new HashSet<String>();
         // Set to false only when the first pass turns out to need exactly the profiles it already
         // locked.
         boolean acquireAdditionalLocks = true;
         try {

            // Lock the profiles being associated, then query the current associations to
            // enumerate profilesToChange. If this set differs from profilesToAssociate,
            // the locks are released and the full set is locked; otherwise the held
            // locks are reused.

            ProfileLock.lock(profilesToAssociate);
            // First pass, run while holding only the locks on the target profiles.
            processChangeOps(ops, newProfileAssociationMap, associationMap, dissociationMap, profilesToChange);

            // Example: associating vm-1, currently on p1, with p2 gives {p2} locked but {p1, p2}
            // needed, so more locks are taken. Associating an unlinked object with p2 needs only
            // {p2}, and the held locks are used for the write.
            if (profilesToChange.equals(profilesToAssociate)) {
               acquireAdditionalLocks = false;
            }
         } catch (Exception e) {
            _logger.error("Exception caught while processing change ops: " + e);
            // Releases the first locks before rethrowing, so a failed first pass leaves no profile
            // locked.
            ProfileLock.unlock(profilesToAssociate);
            throw e;
         }

         // Releasing before locking the larger set means no thread holds one lock set while
         // waiting on another; the associations read above may change in that gap, so the ops are
         // processed again under the new locks, widening the set until it covers every profile.
         if (acquireAdditionalLocks) {
            // Released before the wider set is locked, so this thread never holds one lock set
            // while waiting on another.
            ProfileLock.unlock(profilesToAssociate);
         }

         try {
             // Each pass locks the current set and rebuilds all three maps from an empty state, so
             // entries from an earlier pass do not survive. It stops once every needed profile is
             // already locked; otherwise it unlocks, adds the newly found profiles and tries
             // again. The set only grows between passes.
             while (acquireAdditionalLocks) {
                 ProfileLock.lock(profilesToChange);
                 Set<String> neededProfiles = new HashSet<String>();
                 newProfileAssociationMap.clear();
                 associationMap.clear();
                 dissociationMap.clear();
                 processChangeOps(ops, newProfileAssociationMap, associationMap, dissociationMap, neededProfiles);
                 if (profilesToChange.containsAll(neededProfiles)) {
                     break;
                 }
                 ProfileLock.unlock(profilesToChange);
                 profilesToChange.addAll(neededProfiles);
             }
             // Runs with profilesToChange locked, both when the loop was skipped (the set then
             // equals the first locked set) and after the break.
             writeModifiedAssociations(newProfileAssociationMap, associationMap, dissociationMap,
                     profilesToChange);
         } finally {
            // Releases the set held at this point. The compliance calls that follow run only after
            // this, so they never hold profile locks, and dissociations are cleared before
            // associations are updated.
            ProfileLock.unlock(profilesToChange);
         }

         // Clear compliance status
         clearComplianceStatus(dissociationMap);
         // Finally update the compliance status
         updateComplianceStatus(associationMap);
      } catch (Exception e) {
         // Any failure from validation, locking, querying, writing or compliance calls is logged
         // and rethrown unchanged.
         _logger.error("Exception caught " + e);
         throw e;
      } finally {
         long elapsedTime = System.currentTimeMillis() - starttime;
         if (_log.isDebugEnabled()) {
            _logger.debug("ChangeAssocation took " + elapsedTime);
         }
      }
   }

   /**
    * Fills the three maps and adds to profileSet every profile the batch touches: the target of
    * each associate op and the current profile of each entity that is moved or dissociated.
    * Current links come from one query for all entities of the batch.
    */
   private void processChangeOps(ChangeAssociationOp[] ops,
                                 Map<String, String> newProfileAssociationMap,
                                 Map<String, List<ServerObjectRef>> associationMap,
                                 Map<String, List<ServerObjectRef>> dissociationMap,
                                 Set<String> profileSet) throws Exception {
      // Writes the current server guid into op entities that lack one, changing the caller's
      // objects, so the references later serialized into profile documents carry a server uuid.
      setServerGuid(ops);
      Map<String, String> currentProfileAssociations = new HashMap<String, String>(
            ops.length);
      queryCurrentAssociations(ops, currentProfileAssociations);
      for (ChangeAssociationOp op : ops) {
         ServerObjectRef entity = op.getEntity();
         if (op instanceof AssociateOp) {
            AssociateOp associateOp = (AssociateOp) op;
            String profileId = associateOp.getProfile().getUniqueId();
            // Added even when the entity is already on this profile; writeModifiedAssociations
            // then skips it because its key is already kept.
            addToMap(associationMap, profileId, entity);
            profileSet.add(profileId);
            String curProfileId = currentProfileAssociations
                  .get(entity.key);
            // Example: vm-1 on p1, associated with p2, gives associationMap {p2: [vm-1]},
            // dissociationMap {p1: [vm-1]}, newProfileAssociationMap {vm-1: p2} and profileSet
            // {p1, p2}.
            if (curProfileId != null && !curProfileId.equals(profileId)) {
               profileSet.add(curProfileId);
               addToMap(dissociationMap, curProfileId, entity);
               newProfileAssociationMap.put(entity.getKey(), profileId);
               if (_log.isDebugEnabled()) {
                  _log.debug("Associating object " + entity.getKey()
                        + " with profile " + profileId);
               }
            }
         } else if (op instanceof DissociateOp) {
            // The profile named in the DissociateOp is not read; the entity is removed from
            // whichever profile it is currently stored under.
            String curProfileId = currentProfileAssociations
                  .get(entity.key);

            if (curProfileId != null) {
               addToMap(dissociationMap, curProfileId, entity);
               profileSet.add(curProfileId);
               if (_log.isDebugEnabled()) {
                  _log.debug("Dissociating object " + entity.getKey()
                        + " with profile " + curProfileId);
               }
            } else if (_log.isDebugEnabled()) {
               _log.debug("Object " + entity.getKey()
                     + " has no associated profiles");
            }
         } else {
            // Op types other than associate and dissociate are logged and skipped without failing
            // the batch.
            _log.error("Invalid ChangeAssociationOp : " + op);
         }
      }
   }

   /**
    * Fills a map from entity key to current profile id. Lookups use the key alone, so two entities
    * with the same key but different types share one entry.
    */
   private void queryCurrentAssociations(ChangeAssociationOp[] ops,
         Map<String, String> currentProfileAssociations) throws Exception {
      if (ops.length > CHANGE_ASSOCIATIONS_BATCH_SIZE) {
         _logger.error(
                  "Too many objects for queryCurrentAssociations: " +
                  ops.length + "Limit to : " + CHANGE_ASSOCIATIONS_BATCH_SIZE + ". " +
                  "Continuing anyway!");
      }
      QueryProfileResult[] curProfiles = queryAssociatedProfiles(getEntities(ops));
      // With no current links the map stays empty, and every associate in the batch is treated as
      // a new link.
      if (curProfiles == null) return;

      for (QueryProfileResult r : curProfiles) {
         if (r.profileId.length > 1) {
            _logger
                  .error(new StringBuilder().append("Object '").append(r.object.key).append(
                           "' has more than one profile associated with it,")
                        .append(" picking the first profile: '")
                        .append(r.profileId[0].uniqueId).append("'")
                        .toString());
         }
         if (r.profileId.length > 0) {
            // When an object is stored under several profiles it yields several results; later
            // ones overwrite earlier ones for the same key, so the last returned profile wins.
            currentProfileAssociations.put(r.object.key, r.profileId[0].uniqueId);
         }
      }
   }

   private void setServerGuid(ChangeAssociationOp[] ops) {
      String vcGuid = PBMUtils.getVcServerGuid();
      for (ChangeAssociationOp op: ops) {
         ServerObjectRef entity = op.getEntity();
         if (entity != null && entity.getServerUuid() == null) {
            entity.setServerUuid(vcGuid);
         }
      }
   }

   /**
    * Rebuilds the full object list of each locked profile. It keeps current objects that are
    * neither removed nor moving elsewhere, then appends added objects whose key is not already
    * kept. Only profiles whose list actually differs are written. Current contents come from one
    * query per profile.
    */
   private void writeModifiedAssociations(Map<String, String> newProfileAssociationMap,
                                          Map<String, List<ServerObjectRef>> associationMap,
                                          Map<String, List<ServerObjectRef>> dissociationMap,
                                          Set<String> profileSet)
   throws Exception, URISyntaxException {
      Map<String, List<ServerObjectRef>> curAssociationMap = queryAssociatedEntities(profileSet);
      for (String profileId : profileSet) {
         boolean changed = false;
         StringBuilder buf = new StringBuilder();
         List<ServerObjectRef> objectToBeAdded = associationMap
               .get(profileId);
         List<ServerObjectRef> objectToBeRemoved = dissociationMap
               .get(profileId);

         HashSet<String> existingEntities = new HashSet<String>();
         List<ServerObjectRef> currentObjects = curAssociationMap
               .get(profileId);
         if (currentObjects != null) {
            if (_logger.isDebugEnabled()) {
               _logger.debug("No of objects currently associated with " +
                             "profile: " + profileId + " is: " +
                             currentObjects.size());
            }
            for (ServerObjectRef obj : currentObjects) {
               // A current object counts as a change unless the keep rule below retains it.
               boolean objChanged = true;
               if ((objectToBeRemoved == null)
                     || !findInList(obj, objectToBeRemoved)) {
                  String newProfileId = newProfileAssociationMap
                        .get(obj.getKey());
                  // Keep rule: not in this profile's removal list and either not moving or moving
                  // to this same profile. Example: p1 holds vm-1 and vm-2 with dissociationMap
                  // {p1: [vm-1]}; only vm-2 is serialized, changed becomes true, and p1 is
                  // rewritten holding vm-2.
                  if ((newProfileId == null)
                        || ((newProfileId != null) && (newProfileId
                              .equals(profileId)))) {
                     // Keep the entity
                     if (_logger.isTraceEnabled()) {
                        _logger.trace("Keeping entity " + obj.getKey()
                              + " on profile " + profileId);
                     }
                     existingEntities.add(obj.getKey());
                     buf.append(QsUtils.serializeObject(obj));
                     objChanged = false;
                  }
               }
               changed = changed || objChanged;
            }
         }

         if (objectToBeAdded != null && objectToBeAdded.size() > 0) {
            for (ServerObjectRef obj : objectToBeAdded) {
               // Duplicates are detected by key only. If every added entity is already kept and
               // nothing was dropped, changed stays false and no write happens.
               if (existingEntities.contains(obj.getKey())) {
                  // Entity is already in the list
                  continue;
               }
               if (_logger.isTraceEnabled()) {
                  _logger.trace("Adding entity " + obj.getKey()
                        + " on profile " + profileId);
               }
               buf.append(QsUtils.serializeObject(obj));
               existingEntities.add(obj.getKey());
               changed = true;
            }
         }

         if (changed) {
            if (_logger.isDebugEnabled()) {
               _logger.debug("No of objects to be associated with " +
                             "profile: " + profileId + " is: " +
                             existingEntities.size());
            }
            // The buffer is empty when every object was dropped, which deletes the profile's
            // document.
            writeAssociations(profileId, buf);
         }
      }
   }

   /**
    * Each profile has one document whose id comes from its unique id. An empty buffer deletes the
    * document, so a profile with no objects has none. Otherwise the content is the serialized
    * ProfileId followed by an associations element, the layout the queries read back.
    */
   private void writeAssociations(String profileId, StringBuilder buf)
   throws Exception, URISyntaxException {
      ProfileId profile = new ProfileId(profileId);
      if (buf.length() == 0) {
         _qsProvider.deleteContent(new URI(getProfileIdParsed(profile)));
      } else {
         String serializedContentXML =
                     new StringBuilder().append("<")
                        .append(ASSOCIATION_SERVICE_CONTENT_NODE_NAME)
                        .append(">").append(buf.toString())
                        .append("</")
                        .append(ASSOCIATION_SERVICE_CONTENT_NODE_NAME)
                        .append(">").toString();
         _qsProvider.addContent(
               getProfileIdParsed(profile), ASSOCIATION_SERVICE_NAME,
               QsUtils.serializeObject(profile) + serializedContentXML);
      }
   }

   /**
    * Calls updateComplianceOnAssociate once per entity in every profile's list, so each entity
    * also gets its own background task.
    */
   private void
   updateComplianceStatus(Map<String, List<ServerObjectRef>> associationMap) {
      for (Map.Entry<String, List<ServerObjectRef>> entry : associationMap
            .entrySet()) {
         ProfileId profileId = new ProfileId(entry.getKey());
         List<ServerObjectRef> entities = entry.getValue();
         for (ServerObjectRef entity : entities) {
            if (_log.isDebugEnabled()) {
               _logger.debug("Updating compliance on profile " +
                          profileId.getUniqueId() + " for " + entity);
            }
            updateComplianceOnAssociate(entity, profileId);
         }
      }
   }

   /**
    * Makes one clearComplianceStatus call per profile, passing that profile's whole entity list.
    */
   private void clearComplianceStatus(Map<String, List<ServerObjectRef>> dissociationMap) {
      for (Map.Entry<String, List<ServerObjectRef>> entry : dissociationMap
             .entrySet()) {
         ProfileId profileId = new ProfileId(entry.getKey());
         List<ServerObjectRef> entities = entry.getValue();

         if (_log.isDebugEnabled()) {
            _logger.debug("Updating dissociate rollup compliance on profile "
                  + profileId.getUniqueId() + " for " + entities);
         }
         _complianceService.clearComplianceStatus(entities, profileId);
      }
   }


   /**
    * Reads the objects of a single profile document, optionally filtered by type; a null type
    * returns all of them. Returns null when the document is absent or empty.
    */
   @Override
   public ServerObjectRef[] queryAssociatedEntity(ProfileId profile,
         String entityType) throws Exception {
      // The same id writeAssociations uses, so the @qs:id match selects exactly this profile's
      // document.
      String profileIdsParsed = getProfileIdParsed(profile);
      String typeCondition = "";
      if (entityType != null) {
         typeCondition = "[objectType=\"" + escapeQueryLiteral(entityType) + "\"]";
      }
      String query = String.format("let $targetSet :=  " +
                                   "/AssociationService" +
                                   "[@qs:id=\"%s\"]" +
                                   "/associations/ServerObjectRef%s " +
                                   " let $items := for $target in $targetSet\n" +
                                   "    return <item>{$target}</item>",
                                       escapeQueryLiteral(profileIdsParsed),
                                       typeCondition);
      Map<String, Object> queryOptions = QsUtils.buildQueryOptions("PBM",
                                                                   getQsProviderId());
      InputStream is = _qsProvider.executeNakedQueryWithOptions(QsUtils.namespaceDecls
                                                                   + "\n" + query
                                                                   + "\n" + QsUtils.finalReturn,
                                                                queryOptions);
      ArrayList<ServerObjectRef> profs = QsUtils.getPropertiesFromStream(
               is, QsUtils.getVmodlField(new ServerObjectRef()));
      if ((profs != null) && (profs.size() > 0)) {
         return profs.toArray(new ServerObjectRef[0]);
      } else {
         return null;
      }
   }

   private String getProfileIdParsed(ProfileId id) {
      return QsUtils.buildQueryServiceId(ASSOCIATION_SERVICE_NAME,
                                                      id.getUniqueId());
   }

   private String getQsProviderId() {
      return QsUtils.buildQueryServiceId(ASSOCIATION_SERVICE_NAME,
                                                      null);
   }

   /**
    * Not static, so it can reach the enclosing instance's _complianceService.
    */
   class UpdateRollupOnAssociateTask implements Callable<Void> {
      private final ServerObjectRef entity;
      private final ProfileId profile;
      UpdateRollupOnAssociateTask(ServerObjectRef entity, ProfileId profile){
         this.entity = entity;
         this.profile = profile;
      }

      @Override
      public Void call() {
          long startTime = System.currentTimeMillis();
          try {
            _log.info("Sleeping for " + UPDATE_ROLLUP_ON_ASSOCIATE_SLEEP_MS + "ms before " +
                  "running updateRollupOnAssociate Task for entity " + entity + " and profile " + profile);
            // An interrupt during the sleep lands in the catch block, so the rollup update is
            // skipped for that entity and only an error is logged.
            Thread.sleep(UPDATE_ROLLUP_ON_ASSOCIATE_SLEEP_MS);
            _log.info("Running updateRollupOnAssociate Task for entity " + entity + " and profile " + profile);
            _complianceService.updateRollupOnAssociate(entity, profile);
            _log.info("Completed updateRollupOnAssociate Task for entity " + entity + " and profile " + profile);
         } catch (Exception e) {
            _log.error("Error occurred while updating rollup compliance on associate for entity " + entity +
                  " and profile " + profile, e);
         }

          long elapsedTime = System.currentTimeMillis() - startTime;
          if (_log.isDebugEnabled()) {
          _log.debug("UpdateRollupOnAssociateTask for entity: " + entity.getKey()
                  + " took " + elapsedTime + "ms");
          }
         // Always returns null; failures are only logged, so the executor never receives an
         // exception from this task.
         return null;
      }
   }

   /**
    * Returns every stored key, across all profiles, that starts with the VM key plus a colon. For
    * VM key vm-1 the prefix "vm-1:" matches a key such as vm-1:2000 but not vm-10:2000. Returns an
    * empty list rather than null.
    */
   private List<String> queryAssociatedVDisks(ServerObjectRef vmServerObjectRef) throws Exception {

      String query = String.format("let $targetSet :=  /AssociationService\n" +
              "let $items := for $target in $targetSet/associations/ServerObjectRef/key[fn:starts-with(text(),\"%s\")]\n" +
              "   return if(exists(data($target))) then" +
              "    <item>{data($target)}</item>" +
              "   else ()",
      escapeQueryLiteral(vmServerObjectRef.getKey()+ ":"));
      Map<String, Object> queryOptions = QsUtils.buildQueryOptions("PBM",
            getQsProviderId());
      InputStream is = _qsProvider.executeNakedQueryWithOptions(
              QsUtils.namespaceDecls + "\n" + query + "\n" + QsUtils.finalReturn,
              queryOptions);
      ArrayList<String> vDisks = QsUtils.getStringFromStream(is);
      if (vDisks == null) {
         vDisks = new ArrayList<String>();
      }

      return vDisks;
   }

   /**
    * Adds the entity under each profile it is currently stored with; an entity with no profile
    * adds nothing.
    */
   private void populateProfileEntitiesMap(ServerObjectRef entity,
                                           Map<String, Set<ServerObjectRef>> profileEntitiesMap) throws Exception {

      ProfileId[] profiles = queryAssociatedProfile(entity);
      if (profiles != null) {
         //Create profileId,Entity (vm or vdisk) List
         for (ProfileId profile : profiles) {
            Set<ServerObjectRef> entities = profileEntitiesMap.get(profile.getUniqueId());
            if (entities == null) {
               entities = new HashSet<ServerObjectRef>();
               profileEntitiesMap.put(profile.getUniqueId(), entities);
            }

            entities.add(entity);
         }
      }
   }

   /**
    * Keeps the op order, so entities[i] belongs to batch[i].
    */
   private ServerObjectRef[] getEntities(ChangeAssociationOp[] batch) {
      ServerObjectRef[] entities = new ServerObjectRef[batch.length];
      for(int i=0; i < batch.length; i++) {
         entities[i] = batch[i].getEntity();
      }
      return entities;
   }

   /**
    * Builds one DissociateOp per profile and entity pair and runs them in small batches. Errors
    * are logged and not rethrown. Because processChangeOps ignores the op's profile, an entity
    * listed under two profiles yields two ops for the same entity.
    */
   public void dissociateEntitiesFromProfiles(Map<String, Set<ServerObjectRef>> profileEntitiesMap)
   {
      try {
         List<ChangeAssociationOp> dissociateAssociationOps = new ArrayList<ChangeAssociationOp>();
         for (Map.Entry<String, Set<ServerObjectRef>> entry : profileEntitiesMap
               .entrySet()) {
            for (ServerObjectRef entity : entry.getValue()) {

               /* Dissociate the Entity (vm or Vdisk) from the profiles */
               ChangeAssociationOp op = new DissociateOp(entity, new ProfileId(entry.getKey()));
               dissociateAssociationOps.add(op);
            }
         }

         if (dissociateAssociationOps.size() > 0) {
            ChangeAssociationOp[] ops = new ChangeAssociationOp[dissociateAssociationOps.size()];
            ops = dissociateAssociationOps.toArray(ops);
            batchInvokeChangeAssociations(ops, DISSOCIATE_BATCH_SIZE);
         }
      } catch (Exception ex) {
         _logger.error("[dissociateEntitiesFromProfiles] dissociate entity" +
               " - profile error.", ex );
      }
   }

   @Override
   public void onVmDelete(List<ManagedObjectReference> vmList) {
      try {
         Map<String, Set<ServerObjectRef>> profileEntitiesMap = new HashMap<String, Set<ServerObjectRef>>();
         for (ManagedObjectReference vmManagedObjectRef : vmList) {
            ServerObjectRef vmServerObjectRef = PBMUtils.getServerObjectRef(vmManagedObjectRef);
            List<String> associatedVDisks = queryAssociatedVDisks(vmServerObjectRef);
            if(associatedVDisks != null){
               for (String vDiskKey : associatedVDisks) {
                  try {
                     VmVdiskPair pair = PBMUtils.parseVirtualDiskKey(vDiskKey);
                     // The prefix match can return keys whose parsed VM id differs from this VM;
                     // those keys are logged and skipped.
                     if(pair.getVmId().equals(vmManagedObjectRef.getValue())){
                        String sDiskKey = pair.getvDiskKey();
                        ServerObjectRef vDiskServerObjectRef = PBMUtils.getServerObjectRef(vmManagedObjectRef, sDiskKey);
                        populateProfileEntitiesMap(vDiskServerObjectRef, profileEntitiesMap);
                     } else {
                        _logger.error("error parsing vDiskKey " + vDiskKey +
                              ": " + pair.getVmId() +
                              " do not match VM value " + vmManagedObjectRef.getValue());
                     }
                  } catch (InvalidArgument ex) {
                     // A disk key that fails to parse is logged and skipped, and the remaining
                     // keys are still processed.
                     _logger.error("error parsing vDiskKey " + vDiskKey, ex);
                  }
               }
            }
            // Populate profileEntitiesMap with the VM Object Reference
            populateProfileEntitiesMap(vmServerObjectRef, profileEntitiesMap);
         }
         dissociateEntitiesFromProfiles(profileEntitiesMap);
      } catch (Exception ex) {
         _logger.error("dissociate entity - profile error.", ex);
      }
   }
}
