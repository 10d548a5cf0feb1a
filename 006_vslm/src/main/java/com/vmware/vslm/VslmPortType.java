/*
 * Declares the client view of the VSLM SOAP port. For each method the JAX-WS runtime builds the
 * named request wrapper from the parameters, posts it with the method's SOAP action, and returns
 * the response's returnval element, or nothing when the method has no @WebResult. Every method
 * takes _this first, the managed object reference that the operation is addressed to, and every
 * method declares RuntimeFaultFaultMsg; other SOAP faults arrive as the specific *FaultMsg
 * exceptions listed on each method. Calls come in two shapes: direct ones that return their
 * answer, and Task ones whose answer is read later through the reference they return. The wire
 * names come from operationName, localName and className, so those strings, not the Java method
 * names, must match the service.
 */
package com.vmware.vslm;

import com.vmware.vim25.DiskChangeInfo;
import com.vmware.vim25.DiskCryptoSpec;
import com.vmware.vim25.ID;
import com.vmware.vim25.KeyValue;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.VirtualMachineProfileSpec;
import com.vmware.vim25.VslmInfrastructureObjectPolicySpec;

import jakarta.jws.WebMethod;
import jakarta.jws.WebParam;
import jakarta.jws.WebResult;
import jakarta.jws.WebService;
import jakarta.xml.bind.annotation.XmlSeeAlso;
import jakarta.xml.ws.RequestWrapper;
import jakarta.xml.ws.ResponseWrapper;

import java.util.List;

/**
 * The VSLM web-service port that {@link VslmService#getVslmPort()} returns: the operations whose
 * request and response wrappers this part holds. Every element is in urn:vslm, as the
 * {@code @WebFault}s of the *FaultMsg types are; the service itself is named in urn:vslmService.
 */
@WebService(
   name = "VslmPortType", 
   targetNamespace = "urn:vslm")
@XmlSeeAlso( { 
   // This part has no ObjectFactory. The Array* types travel only as the xsi:type of an anyType
   // value, such as the result of vslmQueryTaskResult, so they are named here to be in the
   // JAXB context of this port.
   ArrayOfVslmDatastoreSyncStatus.class, 
   ArrayOfVslmQueryDatastoreInfoResult.class, 
   ArrayOfVslmVsoVStorageObjectAssociations.class, 
   ArrayOfVslmVsoVStorageObjectAssociationsVmDiskAssociation.class, 
   ArrayOfVslmVsoVStorageObjectQuerySpec.class, 
   ArrayOfVslmVsoVStorageObjectResult.class, 
   ArrayOfVslmVsoVStorageObjectSnapshotResult.class
})
public interface VslmPortType
{

   // The service instance's content: the about information and the references of the session
   // manager, the storage object manager and the storage lifecycle manager.
   @WebMethod(operationName = "RetrieveContent", 
      action = "urn:vslm/8.0.1.0")
   @WebResult(name = "returnval", 
      targetNamespace = "urn:vslm")
   @RequestWrapper(localName = "RetrieveContent", 
      targetNamespace = "urn:vslm", 
      className = "com.vmware.vslm.RetrieveContentRequestType")
   @ResponseWrapper(localName = "RetrieveContentResponse", 
      targetNamespace = "urn:vslm", 
      className = "com.vmware.vslm.RetrieveContentResponse")
   public VslmServiceInstanceContent retrieveContent(
      @WebParam(name = "_this", 
         targetNamespace = "urn:vslm")
      ManagedObjectReference _this)
      throws RuntimeFaultFaultMsg
   ;

   // Signs the session in with a delegated token, sent as a string; a refused token comes back
   // as InvalidLoginFaultMsg. The response carries nothing, so the method is void.
   @WebMethod(operationName = "VslmLoginByToken", 
      action = "urn:vslm/8.0.1.0")
   @RequestWrapper(localName = "VslmLoginByToken", 
      targetNamespace = "urn:vslm", 
      className = "com.vmware.vslm.VslmLoginByTokenRequestType")
   @ResponseWrapper(localName = "VslmLoginByTokenResponse", 
      targetNamespace = "urn:vslm", 
      className = "com.vmware.vslm.VslmLoginByTokenResponse")
   public void vslmLoginByToken(
      @WebParam(name = "_this", 
         targetNamespace = "urn:vslm")
      ManagedObjectReference _this, 
      @WebParam(name = "delegatedTokenXml", 
         targetNamespace = "urn:vslm")
      String delegatedTokenXml)
      throws InvalidLoginFaultMsg, RuntimeFaultFaultMsg
   ;

   // Takes only _this and has no @WebResult, so it returns nothing, and a normal return means the
   // response came back without a fault. Unlike vslmLoginByToken it declares no
   // InvalidLoginFaultMsg, only the runtime fault that every method here shares.
   @WebMethod(operationName = "VslmLogout", 
      action = "urn:vslm/8.0.1.0")
   @RequestWrapper(localName = "VslmLogout", 
      targetNamespace = "urn:vslm", 
      className = "com.vmware.vslm.VslmLogoutRequestType")
   @ResponseWrapper(localName = "VslmLogoutResponse", 
      targetNamespace = "urn:vslm", 
      className = "com.vmware.vslm.VslmLogoutResponse")
   public void vslmLogout(
      @WebParam(name = "_this", 
         targetNamespace = "urn:vslm")
      ManagedObjectReference _this)
      throws RuntimeFaultFaultMsg
   ;

   // Addressed to a task that a "_Task" operation below returned.
   @WebMethod(operationName = "VslmQueryInfo", 
      action = "urn:vslm/8.0.1.0")
   @WebResult(name = "returnval", 
      targetNamespace = "urn:vslm")
   @RequestWrapper(localName = "VslmQueryInfo", 
      targetNamespace = "urn:vslm", 
      className = "com.vmware.vslm.VslmQueryInfoRequestType")
   @ResponseWrapper(localName = "VslmQueryInfoResponse", 
      targetNamespace = "urn:vslm", 
      className = "com.vmware.vslm.VslmQueryInfoResponse")
   public VslmTaskInfo vslmQueryInfo(
      @WebParam(name = "_this", 
         targetNamespace = "urn:vslm")
      ManagedObjectReference _this)
      throws RuntimeFaultFaultMsg
   ;

   // The result of a finished task is typed as anyType, so it arrives as whatever class its
   // xsi:type names in the JAXB context of this port (see @XmlSeeAlso above).
   @WebMethod(operationName = "VslmQueryTaskResult", 
      action = "urn:vslm/8.0.1.0")
   @WebResult(name = "returnval", 
      targetNamespace = "urn:vslm")
   @RequestWrapper(localName = "VslmQueryTaskResult", 
      targetNamespace = "urn:vslm", 
      className = "com.vmware.vslm.VslmQueryTaskResultRequestType")
   @ResponseWrapper(localName = "VslmQueryTaskResultResponse", 
      targetNamespace = "urn:vslm", 
      className = "com.vmware.vslm.VslmQueryTaskResultResponse")
   public Object vslmQueryTaskResult(
      @WebParam(name = "_this", 
         targetNamespace = "urn:vslm")
      ManagedObjectReference _this)
      throws RuntimeFaultFaultMsg
   ;

   // Names the datastore by a URL string, and the answer is a list built from the repeated
   // returnval elements, so one URL can yield several VslmQueryDatastoreInfoResult items. Besides
   // the runtime fault it declares InvalidArgumentFaultMsg and NotFoundFaultMsg, the same set as
   // vslmQueryGlobalCatalogSyncStatusForDatastore, which also takes a URL string.
   @WebMethod(operationName = "VslmQueryDatastoreInfo", 
      action = "urn:vslm/8.0.1.0")
   @WebResult(name = "returnval", 
      targetNamespace = "urn:vslm")
   @RequestWrapper(localName = "VslmQueryDatastoreInfo", 
      targetNamespace = "urn:vslm", 
      className = "com.vmware.vslm.VslmQueryDatastoreInfoRequestType")
   @ResponseWrapper(localName = "VslmQueryDatastoreInfoResponse", 
      targetNamespace = "urn:vslm", 
      className = "com.vmware.vslm.VslmQueryDatastoreInfoResponse")
   public List<VslmQueryDatastoreInfoResult> vslmQueryDatastoreInfo(
      @WebParam(name = "_this", 
         targetNamespace = "urn:vslm")
      ManagedObjectReference _this, 
      @WebParam(name = "datastoreUrl", 
         targetNamespace = "urn:vslm")
      String datastoreUrl)
      throws InvalidArgumentFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg
   ;

   // Takes no argument but _this and returns one VslmDatastoreSyncStatus for each returnval
   // element in the response. The per-datastore variant below instead takes a URL and returns a
   // single status, with two extra faults for a bad or unknown URL. This one declares only
   // RuntimeFaultFaultMsg.
   @WebMethod(operationName = "VslmQueryGlobalCatalogSyncStatus", 
      action = "urn:vslm/8.0.1.0")
   @WebResult(name = "returnval", 
      targetNamespace = "urn:vslm")
   @RequestWrapper(localName = "VslmQueryGlobalCatalogSyncStatus", 
      targetNamespace = "urn:vslm", 
      className = "com.vmware.vslm.VslmQueryGlobalCatalogSyncStatusRequestType")
   @ResponseWrapper(localName = "VslmQueryGlobalCatalogSyncStatusResponse", 
      targetNamespace = "urn:vslm", 
      className = "com.vmware.vslm.VslmQueryGlobalCatalogSyncStatusResponse")
   public List<VslmDatastoreSyncStatus> vslmQueryGlobalCatalogSyncStatus(
      @WebParam(name = "_this", 
         targetNamespace = "urn:vslm")
      ManagedObjectReference _this)
      throws RuntimeFaultFaultMsg
   ;

   // The parameter is spelled datastoreURL here and datastoreUrl elsewhere, as the request
   // wrappers spell their elements.
   @WebMethod(operationName = "VslmQueryGlobalCatalogSyncStatusForDatastore", 
      action = "urn:vslm/8.0.1.0")
   @WebResult(name = "returnval", 
      targetNamespace = "urn:vslm")
   @RequestWrapper(localName = "VslmQueryGlobalCatalogSyncStatusForDatastore", 
      targetNamespace = "urn:vslm", 
      className = "com.vmware.vslm.VslmQueryGlobalCatalogSyncStatusForDatastoreRequestType")
   @ResponseWrapper(localName = "VslmQueryGlobalCatalogSyncStatusForDatastoreResponse", 
      targetNamespace = "urn:vslm", 
      className = "com.vmware.vslm.VslmQueryGlobalCatalogSyncStatusForDatastoreResponse")
   public VslmDatastoreSyncStatus vslmQueryGlobalCatalogSyncStatusForDatastore(
      @WebParam(name = "_this", 
         targetNamespace = "urn:vslm")
      ManagedObjectReference _this, 
      @WebParam(name = "datastoreURL", 
         targetNamespace = "urn:vslm")
      String datastoreURL)
      throws InvalidArgumentFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg
   ;

   // Returns nothing, so success is a normal return, and a failed sync surfaces as
   // VslmSyncFaultFaultMsg; no other method here declares that fault. fullSync is a primitive
   // boolean, so the request always carries it and a caller cannot leave it unset. fcdId is an
   // object, so a null ID leaves its element out of the request, the same way the boxed Integers
   // of vslmAttachDiskTask do.
   @WebMethod(operationName = "VslmSyncDatastore", 
      action = "urn:vslm/8.0.1.0")
   @RequestWrapper(localName = "VslmSyncDatastore", 
      targetNamespace = "urn:vslm", 
      className = "com.vmware.vslm.VslmSyncDatastoreRequestType")
   @ResponseWrapper(localName = "VslmSyncDatastoreResponse", 
      targetNamespace = "urn:vslm", 
      className = "com.vmware.vslm.VslmSyncDatastoreResponse")
   public void vslmSyncDatastore(
      @WebParam(name = "_this", 
         targetNamespace = "urn:vslm")
      ManagedObjectReference _this, 
      @WebParam(name = "datastoreUrl", 
         targetNamespace = "urn:vslm")
      String datastoreUrl, 
      @WebParam(name = "fullSync", 
         targetNamespace = "urn:vslm")
      boolean fullSync, 
      @WebParam(name = "fcdId", 
         targetNamespace = "urn:vslm")
      ID fcdId)
      throws InvalidArgumentFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg, VslmSyncFaultFaultMsg
   ;

   // Sends each spec in query as its own repeated query element, so an empty list sends none.
   // maxResult is a primitive int, so it is always present and cannot be left out. The answer is
   // one VslmVsoVStorageObjectQueryResult rather than a list, and it comes back directly, with no
   // task in between. Its only fault besides the runtime one is InvalidArgumentFaultMsg.
   @WebMethod(operationName = "VslmListVStorageObjectForSpec", 
      action = "urn:vslm/8.0.1.0")
   @WebResult(name = "returnval", 
      targetNamespace = "urn:vslm")
   @RequestWrapper(localName = "VslmListVStorageObjectForSpec", 
      targetNamespace = "urn:vslm", 
      className = "com.vmware.vslm.VslmListVStorageObjectForSpecRequestType")
   @ResponseWrapper(localName = "VslmListVStorageObjectForSpecResponse", 
      targetNamespace = "urn:vslm", 
      className = "com.vmware.vslm.VslmListVStorageObjectForSpecResponse")
   public VslmVsoVStorageObjectQueryResult vslmListVStorageObjectForSpec(
      @WebParam(name = "_this", 
         targetNamespace = "urn:vslm")
      ManagedObjectReference _this, 
      @WebParam(name = "query", 
         targetNamespace = "urn:vslm")
      List<VslmVsoVStorageObjectQuerySpec> query, 
      @WebParam(name = "maxResult", 
         targetNamespace = "urn:vslm")
      int maxResult)
      throws InvalidArgumentFaultMsg, RuntimeFaultFaultMsg
   ;

   // Answers directly with a DiskChangeInfo rather than a task reference. The disk is named by id
   // and snapshotId, both ID objects. startOffset is a primitive long, so it is always sent.
   // changeId is a plain String that this interface passes on without reading. It declares six
   // checked faults, more than any other direct operation here, among them FileFaultFaultMsg and
   // InvalidDatastoreFaultMsg.
   @WebMethod(operationName = "VslmQueryChangedDiskAreas", 
      action = "urn:vslm/8.0.1.0")
   @WebResult(name = "returnval", 
      targetNamespace = "urn:vslm")
   @RequestWrapper(localName = "VslmQueryChangedDiskAreas", 
      targetNamespace = "urn:vslm", 
      className = "com.vmware.vslm.VslmQueryChangedDiskAreasRequestType")
   @ResponseWrapper(localName = "VslmQueryChangedDiskAreasResponse", 
      targetNamespace = "urn:vslm", 
      className = "com.vmware.vslm.VslmQueryChangedDiskAreasResponse")
   public DiskChangeInfo vslmQueryChangedDiskAreas(
      @WebParam(name = "_this", 
         targetNamespace = "urn:vslm")
      ManagedObjectReference _this, 
      @WebParam(name = "id", 
         targetNamespace = "urn:vslm")
      ID id, 
      @WebParam(name = "snapshotId", 
         targetNamespace = "urn:vslm")
      ID snapshotId, 
      @WebParam(name = "startOffset", 
         targetNamespace = "urn:vslm")
      long startOffset, 
      @WebParam(name = "changeId", 
         targetNamespace = "urn:vslm")
      String changeId)
      throws FileFaultFaultMsg, InvalidArgumentFaultMsg, InvalidDatastoreFaultMsg, InvalidStateFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg
   ;

   // Sends the flags as plain strings, one controlFlags element per item, for the object named by
   // id, and returns nothing. The interface gives the flags no enum type, so any string the caller
   // builds is sent as is, and an empty list sends no controlFlags element at all.
   @WebMethod(operationName = "VslmSetVStorageObjectControlFlags", 
      action = "urn:vslm/8.0.1.0")
   @RequestWrapper(localName = "VslmSetVStorageObjectControlFlags", 
      targetNamespace = "urn:vslm", 
      className = "com.vmware.vslm.VslmSetVStorageObjectControlFlagsRequestType")
   @ResponseWrapper(localName = "VslmSetVStorageObjectControlFlagsResponse", 
      targetNamespace = "urn:vslm", 
      className = "com.vmware.vslm.VslmSetVStorageObjectControlFlagsResponse")
   public void vslmSetVStorageObjectControlFlags(
      @WebParam(name = "_this", 
         targetNamespace = "urn:vslm")
      ManagedObjectReference _this, 
      @WebParam(name = "id", 
         targetNamespace = "urn:vslm")
      ID id, 
      @WebParam(name = "controlFlags", 
         targetNamespace = "urn:vslm")
      List<String> controlFlags)
      throws InvalidDatastoreFaultMsg, InvalidStateFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg
   ;

   // Operations whose names end in "_Task" return the reference of a task, not their outcome:
   // vslmQueryInfo and vslmQueryTaskResult take it as _this. The wrapper classes drop the "_Task"
   // spelling that the element names keep. controllerKey and unitNumber are boxed, so null
   // leaves them out.
   @WebMethod(operationName = "VslmAttachDisk_Task", 
      action = "urn:vslm/8.0.1.0")
   @WebResult(name = "returnval", 
      targetNamespace = "urn:vslm")
   @RequestWrapper(localName = "VslmAttachDisk_Task", 
      targetNamespace = "urn:vslm", 
      className = "com.vmware.vslm.VslmAttachDiskRequestType")
   @ResponseWrapper(localName = "VslmAttachDisk_TaskResponse", 
      targetNamespace = "urn:vslm", 
      className = "com.vmware.vslm.VslmAttachDiskTaskResponse")
   public ManagedObjectReference vslmAttachDiskTask(
      @WebParam(name = "_this", 
         targetNamespace = "urn:vslm")
      ManagedObjectReference _this, 
      @WebParam(name = "id", 
         targetNamespace = "urn:vslm")
      ID id, 
      @WebParam(name = "vm", 
         targetNamespace = "urn:vslm")
      ManagedObjectReference vm, 
      @WebParam(name = "controllerKey", 
         targetNamespace = "urn:vslm")
      Integer controllerKey, 
      @WebParam(name = "unitNumber", 
         targetNamespace = "urn:vslm")
      Integer unitNumber)
      throws DeviceUnsupportedForVmVersionFaultMsg, FileFaultFaultMsg, InvalidControllerFaultMsg, InvalidDatastoreFaultMsg, InvalidStateFaultMsg, MissingControllerFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg, VmConfigFaultFaultMsg
   ;

   // Names the datastore by a ManagedObjectReference, not by the URL string that the query and
   // sync operations above take, so a URL alone cannot be passed here. It hands back the task
   // reference at once. It is the only Task method that has neither a storage object id nor a spec
   // among its parameters.
   @WebMethod(operationName = "VslmReconcileDatastoreInventory_Task", 
      action = "urn:vslm/8.0.1.0")
   @WebResult(name = "returnval", 
      targetNamespace = "urn:vslm")
   @RequestWrapper(localName = "VslmReconcileDatastoreInventory_Task", 
      targetNamespace = "urn:vslm", 
      className = "com.vmware.vslm.VslmReconcileDatastoreInventoryRequestType")
   @ResponseWrapper(localName = "VslmReconcileDatastoreInventory_TaskResponse", 
      targetNamespace = "urn:vslm", 
      className = "com.vmware.vslm.VslmReconcileDatastoreInventoryTaskResponse")
   public ManagedObjectReference vslmReconcileDatastoreInventoryTask(
      @WebParam(name = "_this", 
         targetNamespace = "urn:vslm")
      ManagedObjectReference _this, 
      @WebParam(name = "datastore", 
         targetNamespace = "urn:vslm")
      ManagedObjectReference datastore)
      throws InvalidArgumentFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg
   ;

   // Takes only a spec and no storage object id, unlike the other update tasks, and the spec's
   // type comes from the vim25 package rather than this one. It declares TaskInProgressFaultMsg,
   // as all four update tasks do, while the attach and reconcile tasks do not.
   @WebMethod(operationName = "VslmUpdateVStorageInfrastructureObjectPolicy_Task", 
      action = "urn:vslm/8.0.1.0")
   @WebResult(name = "returnval", 
      targetNamespace = "urn:vslm")
   @RequestWrapper(localName = "VslmUpdateVStorageInfrastructureObjectPolicy_Task", 
      targetNamespace = "urn:vslm", 
      className = "com.vmware.vslm.VslmUpdateVStorageInfrastructureObjectPolicyRequestType")
   @ResponseWrapper(localName = "VslmUpdateVStorageInfrastructureObjectPolicy_TaskResponse", 
      targetNamespace = "urn:vslm", 
      className = "com.vmware.vslm.VslmUpdateVStorageInfrastructureObjectPolicyTaskResponse")
   public ManagedObjectReference vslmUpdateVStorageInfrastructureObjectPolicyTask(
      @WebParam(name = "_this", 
         targetNamespace = "urn:vslm")
      ManagedObjectReference _this, 
      @WebParam(name = "spec", 
         targetNamespace = "urn:vslm")
      VslmInfrastructureObjectPolicySpec spec)
      throws InvalidArgumentFaultMsg, InvalidStateFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg, TaskInProgressFaultMsg
   ;

   // Carries two separate lists for the object named by id: metadata as KeyValue pairs and
   // deleteKeys as plain key strings. Each item becomes its own element, so an empty list adds
   // nothing to the request. It is the only method here that declares KeyNotFoundFaultMsg.
   @WebMethod(operationName = "VslmUpdateVStorageObjectMetadata_Task", 
      action = "urn:vslm/8.0.1.0")
   @WebResult(name = "returnval", 
      targetNamespace = "urn:vslm")
   @RequestWrapper(localName = "VslmUpdateVStorageObjectMetadata_Task", 
      targetNamespace = "urn:vslm", 
      className = "com.vmware.vslm.VslmUpdateVStorageObjectMetadataRequestType")
   @ResponseWrapper(localName = "VslmUpdateVStorageObjectMetadata_TaskResponse", 
      targetNamespace = "urn:vslm", 
      className = "com.vmware.vslm.VslmUpdateVStorageObjectMetadataTaskResponse")
   public ManagedObjectReference vslmUpdateVStorageObjectMetadataTask(
      @WebParam(name = "_this", 
         targetNamespace = "urn:vslm")
      ManagedObjectReference _this, 
      @WebParam(name = "id", 
         targetNamespace = "urn:vslm")
      ID id, 
      @WebParam(name = "metadata", 
         targetNamespace = "urn:vslm")
      List<KeyValue> metadata, 
      @WebParam(name = "deleteKeys", 
         targetNamespace = "urn:vslm")
      List<String> deleteKeys)
      throws InvalidArgumentFaultMsg, InvalidStateFaultMsg, KeyNotFoundFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg, TaskInProgressFaultMsg
   ;

   // "Vstorage" is spelled with a small s in this operation and the next, as their wrappers are.
   @WebMethod(operationName = "VslmUpdateVstorageObjectCrypto_Task", 
      action = "urn:vslm/8.0.1.0")
   @WebResult(name = "returnval", 
      targetNamespace = "urn:vslm")
   @RequestWrapper(localName = "VslmUpdateVstorageObjectCrypto_Task", 
      targetNamespace = "urn:vslm", 
      className = "com.vmware.vslm.VslmUpdateVstorageObjectCryptoRequestType")
   @ResponseWrapper(localName = "VslmUpdateVstorageObjectCrypto_TaskResponse", 
      targetNamespace = "urn:vslm", 
      className = "com.vmware.vslm.VslmUpdateVstorageObjectCryptoTaskResponse")
   public ManagedObjectReference vslmUpdateVstorageObjectCryptoTask(
      @WebParam(name = "_this", 
         targetNamespace = "urn:vslm")
      ManagedObjectReference _this, 
      @WebParam(name = "id", 
         targetNamespace = "urn:vslm")
      ID id, 
      @WebParam(name = "profile", 
         targetNamespace = "urn:vslm")
      List<VirtualMachineProfileSpec> profile, 
      @WebParam(name = "disksCrypto", 
         targetNamespace = "urn:vslm")
      DiskCryptoSpec disksCrypto)
      throws FileFaultFaultMsg, InvalidArgumentFaultMsg, InvalidDatastoreFaultMsg, InvalidStateFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg, TaskInProgressFaultMsg
   ;

   // Takes the same id and profile list as vslmUpdateVstorageObjectCryptoTask, without the
   // disksCrypto spec, and declares the same seven checked faults. Each profile item is sent as
   // its own profile element, so an empty list sends none.
   @WebMethod(operationName = "VslmUpdateVstorageObjectPolicy_Task", 
      action = "urn:vslm/8.0.1.0")
   @WebResult(name = "returnval", 
      targetNamespace = "urn:vslm")
   @RequestWrapper(localName = "VslmUpdateVstorageObjectPolicy_Task", 
      targetNamespace = "urn:vslm", 
      className = "com.vmware.vslm.VslmUpdateVstorageObjectPolicyRequestType")
   @ResponseWrapper(localName = "VslmUpdateVstorageObjectPolicy_TaskResponse", 
      targetNamespace = "urn:vslm", 
      className = "com.vmware.vslm.VslmUpdateVstorageObjectPolicyTaskResponse")
   public ManagedObjectReference vslmUpdateVstorageObjectPolicyTask(
      @WebParam(name = "_this", 
         targetNamespace = "urn:vslm")
      ManagedObjectReference _this, 
      @WebParam(name = "id", 
         targetNamespace = "urn:vslm")
      ID id, 
      @WebParam(name = "profile", 
         targetNamespace = "urn:vslm")
      List<VirtualMachineProfileSpec> profile)
      throws FileFaultFaultMsg, InvalidArgumentFaultMsg, InvalidDatastoreFaultMsg, InvalidStateFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg, TaskInProgressFaultMsg
   ;

}
