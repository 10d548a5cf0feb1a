/*
 * Declares the client-side SOAP contract for the "urn:sms" service as a JAX-WS service endpoint
 * interface, with one abstract method per remote operation and no behaviour of its own. A JAX-WS
 * runtime builds a proxy from it. Each call wraps the arguments in the named request bean and
 * marshals that bean with JAXB, together with the shared types listed by ObjectFactory. The proxy
 * then posts the message and unmarshals the "returnval" element of the response bean as the return
 * value. A SOAP fault that matches a declared fault is rethrown as the matching checked *FaultMsg
 * exception. Many operations return a ManagedObjectReference whose type matches the _this
 * parameter that querySmsTaskInfo and querySmsTaskResult accept, so those results can be passed
 * straight to them.
 */
package com.vmware.vim.sms;

import com.vmware.vim25.FaultDomainId;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.ReplicationGroupId;

import jakarta.jws.WebMethod;
import jakarta.jws.WebParam;
import jakarta.jws.WebResult;
import jakarta.jws.WebService;
import jakarta.xml.bind.annotation.XmlSeeAlso;
import jakarta.xml.ws.RequestWrapper;
import jakarta.xml.ws.ResponseWrapper;

import java.util.List;

@WebService(
   name = "SmsPortType", 
   targetNamespace = "urn:sms")
@XmlSeeAlso( { 
   // @XmlSeeAlso pulls ObjectFactory, and through it every type that ObjectFactory references,
   // into the JAXB context built for this interface. Without it, a subtype that appears in a
   // message only by xsi:type could not be bound, for example a subtype reached through
   // querySmsTaskResult's Object result.
   ObjectFactory.class 
})
public interface SmsPortType
{
   // Each operation in this interface uses the same SOAP action string and names its return
   // element "returnval". This one sends nothing but _this and returns the single reference found
   // in QueryStorageManagerResponse. ManagedObjectReference and
   // com.vmware.vim25.ManagedObjectReference name one class, because of the import at the top.
   // Only RuntimeFaultFaultMsg is declared, so any other fault the peer sends reaches the caller
   // as an unchecked jakarta.xml.ws.soap.SOAPFaultException, not as a checked exception.
   @WebMethod(operationName = "QueryStorageManager", 
      action = "urn:sms/8.0.1.0")
   @WebResult(name = "returnval", 
      targetNamespace = "urn:sms")
   @RequestWrapper(localName = "QueryStorageManager", 
      targetNamespace = "urn:sms", 
      className = "com.vmware.vim.sms.QueryStorageManagerRequestType")
   @ResponseWrapper(localName = "QueryStorageManagerResponse", 
      targetNamespace = "urn:sms", 
      className = "com.vmware.vim.sms.QueryStorageManagerResponse")
   public ManagedObjectReference queryStorageManager(
      @WebParam(name = "_this", 
         targetNamespace = "urn:sms")
      com.vmware.vim25.ManagedObjectReference _this)
      throws RuntimeFaultFaultMsg
   ;

   // Same shape as queryStorageManager. The only argument is _this, a single reference comes back
   // from returnval, and RuntimeFaultFaultMsg is the one declared checked fault.
   @WebMethod(operationName = "QuerySessionManager", 
      action = "urn:sms/8.0.1.0")
   @WebResult(name = "returnval", 
      targetNamespace = "urn:sms")
   @RequestWrapper(localName = "QuerySessionManager", 
      targetNamespace = "urn:sms", 
      className = "com.vmware.vim.sms.QuerySessionManagerRequestType")
   @ResponseWrapper(localName = "QuerySessionManagerResponse", 
      targetNamespace = "urn:sms", 
      className = "com.vmware.vim.sms.QuerySessionManagerResponse")
   public ManagedObjectReference querySessionManager(
      @WebParam(name = "_this", 
         targetNamespace = "urn:sms")
      com.vmware.vim25.ManagedObjectReference _this)
      throws RuntimeFaultFaultMsg
   ;

   // Differs from the two reference-returning queries above only in its result. JAXB unmarshals
   // the returnval element into an SmsAboutInfo bean, not into a reference.
   @WebMethod(operationName = "QueryAboutInfo", 
      action = "urn:sms/8.0.1.0")
   @WebResult(name = "returnval", 
      targetNamespace = "urn:sms")
   @RequestWrapper(localName = "QueryAboutInfo", 
      targetNamespace = "urn:sms", 
      className = "com.vmware.vim.sms.QueryAboutInfoRequestType")
   @ResponseWrapper(localName = "QueryAboutInfoResponse", 
      targetNamespace = "urn:sms", 
      className = "com.vmware.vim.sms.QueryAboutInfoResponse")
   public SmsAboutInfo queryAboutInfo(
      @WebParam(name = "_this", 
         targetNamespace = "urn:sms")
      com.vmware.vim25.ManagedObjectReference _this)
      throws RuntimeFaultFaultMsg
   ;

   // The SmsProviderSpec bean is marshalled whole as the providerSpec child of
   // RegisterProvider_Task. The wire operation and wrapper element names keep the "_Task" suffix,
   // while the Java names drop the underscore. Renaming either side breaks the mapping. Apart from
   // RuntimeFault, a peer fault matching AlreadyExists or ProviderRegistrationFault is thrown as
   // the corresponding checked exception.
   @WebMethod(operationName = "RegisterProvider_Task", 
      action = "urn:sms/8.0.1.0")
   @WebResult(name = "returnval", 
      targetNamespace = "urn:sms")
   @RequestWrapper(localName = "RegisterProvider_Task", 
      targetNamespace = "urn:sms", 
      className = "com.vmware.vim.sms.RegisterProviderRequestType")
   @ResponseWrapper(localName = "RegisterProvider_TaskResponse", 
      targetNamespace = "urn:sms", 
      className = "com.vmware.vim.sms.RegisterProviderTaskResponse")
   public ManagedObjectReference registerProviderTask(
      @WebParam(name = "_this", 
         targetNamespace = "urn:sms")
      com.vmware.vim25.ManagedObjectReference _this, 
      @WebParam(name = "providerSpec", 
         targetNamespace = "urn:sms")
      SmsProviderSpec providerSpec)
      throws AlreadyExistsFaultMsg, ProviderRegistrationFaultFaultMsg, RuntimeFaultFaultMsg
   ;

   // The provider is named by a plain String, not by a reference. The returned reference fits the
   // _this parameter of querySmsTaskInfo and querySmsTaskResult. A NotFound fault is declared
   // here, unlike for registration, so callers must handle it alongside
   // ProviderUnregistrationFault.
   @WebMethod(operationName = "UnregisterProvider_Task", 
      action = "urn:sms/8.0.1.0")
   @WebResult(name = "returnval", 
      targetNamespace = "urn:sms")
   @RequestWrapper(localName = "UnregisterProvider_Task", 
      targetNamespace = "urn:sms", 
      className = "com.vmware.vim.sms.UnregisterProviderRequestType")
   @ResponseWrapper(localName = "UnregisterProvider_TaskResponse", 
      targetNamespace = "urn:sms", 
      className = "com.vmware.vim.sms.UnregisterProviderTaskResponse")
   public ManagedObjectReference unregisterProviderTask(
      @WebParam(name = "_this", 
         targetNamespace = "urn:sms")
      com.vmware.vim25.ManagedObjectReference _this, 
      @WebParam(name = "providerId", 
         targetNamespace = "urn:sms")
      String providerId)
      throws NotFoundFaultMsg, ProviderUnregistrationFaultFaultMsg, RuntimeFaultFaultMsg
   ;

   // Returns a list, so JAX-WS collects every repeated returnval element in order. If no returnval
   // element arrives, the caller receives an empty list. This is the first operation declaring
   // QueryExecutionFault, which most later queries also declare.
   @WebMethod(operationName = "QueryProvider", 
      action = "urn:sms/8.0.1.0")
   @WebResult(name = "returnval", 
      targetNamespace = "urn:sms")
   @RequestWrapper(localName = "QueryProvider", 
      targetNamespace = "urn:sms", 
      className = "com.vmware.vim.sms.QueryProviderRequestType")
   @ResponseWrapper(localName = "QueryProviderResponse", 
      targetNamespace = "urn:sms", 
      className = "com.vmware.vim.sms.QueryProviderResponse")
   public List<ManagedObjectReference> queryProvider(
      @WebParam(name = "_this", 
         targetNamespace = "urn:sms")
      com.vmware.vim25.ManagedObjectReference _this)
      throws QueryExecutionFaultFaultMsg, RuntimeFaultFaultMsg
   ;

   // providerId is a List, so each entry becomes its own providerId element inside QueryArray. For
   // example, passing two ids "p1" and "p2" sends two sibling providerId elements after _this. An
   // empty list sends none. The result is likewise a list of StorageArray beans, one per returnval
   // element.
   @WebMethod(operationName = "QueryArray", 
      action = "urn:sms/8.0.1.0")
   @WebResult(name = "returnval", 
      targetNamespace = "urn:sms")
   @RequestWrapper(localName = "QueryArray", 
      targetNamespace = "urn:sms", 
      className = "com.vmware.vim.sms.QueryArrayRequestType")
   @ResponseWrapper(localName = "QueryArrayResponse", 
      targetNamespace = "urn:sms", 
      className = "com.vmware.vim.sms.QueryArrayResponse")
   public List<StorageArray> queryArray(
      @WebParam(name = "_this", 
         targetNamespace = "urn:sms")
      com.vmware.vim25.ManagedObjectReference _this, 
      @WebParam(name = "providerId", 
         targetNamespace = "urn:sms")
      List<String> providerId)
      throws NotFoundFaultMsg, QueryExecutionFaultFaultMsg, RuntimeFaultFaultMsg
   ;

   // The array is identified by a single arrayId string. Each returnval element becomes one
   // StorageProcessor in the returned list. The declared faults are the same three as for
   // queryArray.
   @WebMethod(operationName = "QueryProcessorAssociatedWithArray", 
      action = "urn:sms/8.0.1.0")
   @WebResult(name = "returnval", 
      targetNamespace = "urn:sms")
   @RequestWrapper(localName = "QueryProcessorAssociatedWithArray", 
      targetNamespace = "urn:sms", 
      className = "com.vmware.vim.sms.QueryProcessorAssociatedWithArrayRequestType")
   @ResponseWrapper(localName = "QueryProcessorAssociatedWithArrayResponse", 
      targetNamespace = "urn:sms", 
      className = "com.vmware.vim.sms.QueryProcessorAssociatedWithArrayResponse")
   public List<StorageProcessor> queryProcessorAssociatedWithArray(
      @WebParam(name = "_this", 
         targetNamespace = "urn:sms")
      com.vmware.vim25.ManagedObjectReference _this, 
      @WebParam(name = "arrayId", 
         targetNamespace = "urn:sms")
      String arrayId)
      throws NotFoundFaultMsg, QueryExecutionFaultFaultMsg, RuntimeFaultFaultMsg
   ;

   // Takes the same single arrayId as queryProcessorAssociatedWithArray. It returns StoragePort
   // beans instead, one list entry per returnval element.
   @WebMethod(operationName = "QueryPortAssociatedWithArray", 
      action = "urn:sms/8.0.1.0")
   @WebResult(name = "returnval", 
      targetNamespace = "urn:sms")
   @RequestWrapper(localName = "QueryPortAssociatedWithArray", 
      targetNamespace = "urn:sms", 
      className = "com.vmware.vim.sms.QueryPortAssociatedWithArrayRequestType")
   @ResponseWrapper(localName = "QueryPortAssociatedWithArrayResponse", 
      targetNamespace = "urn:sms", 
      className = "com.vmware.vim.sms.QueryPortAssociatedWithArrayResponse")
   public List<StoragePort> queryPortAssociatedWithArray(
      @WebParam(name = "_this", 
         targetNamespace = "urn:sms")
      com.vmware.vim25.ManagedObjectReference _this, 
      @WebParam(name = "arrayId", 
         targetNamespace = "urn:sms")
      String arrayId)
      throws NotFoundFaultMsg, QueryExecutionFaultFaultMsg, RuntimeFaultFaultMsg
   ;

   // Both strings are required by position: scsi3Id is marshalled first, then arrayId, in
   // declaration order. Swapping the two Java arguments still produces a well-formed message, but
   // with the values under the wrong element names. Unlike the sibling port queries, this one
   // returns a single StoragePort rather than a list.
   @WebMethod(operationName = "QueryPortAssociatedWithLun", 
      action = "urn:sms/8.0.1.0")
   @WebResult(name = "returnval", 
      targetNamespace = "urn:sms")
   @RequestWrapper(localName = "QueryPortAssociatedWithLun", 
      targetNamespace = "urn:sms", 
      className = "com.vmware.vim.sms.QueryPortAssociatedWithLunRequestType")
   @ResponseWrapper(localName = "QueryPortAssociatedWithLunResponse", 
      targetNamespace = "urn:sms", 
      className = "com.vmware.vim.sms.QueryPortAssociatedWithLunResponse")
   public StoragePort queryPortAssociatedWithLun(
      @WebParam(name = "_this", 
         targetNamespace = "urn:sms")
      com.vmware.vim25.ManagedObjectReference _this, 
      @WebParam(name = "scsi3Id", 
         targetNamespace = "urn:sms")
      String scsi3Id, 
      @WebParam(name = "arrayId", 
         targetNamespace = "urn:sms")
      String arrayId)
      throws NotFoundFaultMsg, QueryExecutionFaultFaultMsg, RuntimeFaultFaultMsg
   ;

   // Argument order matters: portId is marshalled before arrayId. Both are plain strings, so the
   // compiler cannot catch a swap. The result is a list, one StorageLun per returnval element.
   @WebMethod(operationName = "QueryLunAssociatedWithPort", 
      action = "urn:sms/8.0.1.0")
   @WebResult(name = "returnval", 
      targetNamespace = "urn:sms")
   @RequestWrapper(localName = "QueryLunAssociatedWithPort", 
      targetNamespace = "urn:sms", 
      className = "com.vmware.vim.sms.QueryLunAssociatedWithPortRequestType")
   @ResponseWrapper(localName = "QueryLunAssociatedWithPortResponse", 
      targetNamespace = "urn:sms", 
      className = "com.vmware.vim.sms.QueryLunAssociatedWithPortResponse")
   public List<StorageLun> queryLunAssociatedWithPort(
      @WebParam(name = "_this", 
         targetNamespace = "urn:sms")
      com.vmware.vim25.ManagedObjectReference _this, 
      @WebParam(name = "portId", 
         targetNamespace = "urn:sms")
      String portId, 
      @WebParam(name = "arrayId", 
         targetNamespace = "urn:sms")
      String arrayId)
      throws NotFoundFaultMsg, QueryExecutionFaultFaultMsg, RuntimeFaultFaultMsg
   ;

   // Takes only canonicalName and no arrayId, unlike the other LUN lookups here. It returns one
   // StorageArray bean rather than a list.
   @WebMethod(operationName = "QueryArrayAssociatedWithLun", 
      action = "urn:sms/8.0.1.0")
   @WebResult(name = "returnval", 
      targetNamespace = "urn:sms")
   @RequestWrapper(localName = "QueryArrayAssociatedWithLun", 
      targetNamespace = "urn:sms", 
      className = "com.vmware.vim.sms.QueryArrayAssociatedWithLunRequestType")
   @ResponseWrapper(localName = "QueryArrayAssociatedWithLunResponse", 
      targetNamespace = "urn:sms", 
      className = "com.vmware.vim.sms.QueryArrayAssociatedWithLunResponse")
   public StorageArray queryArrayAssociatedWithLun(
      @WebParam(name = "_this", 
         targetNamespace = "urn:sms")
      com.vmware.vim25.ManagedObjectReference _this, 
      @WebParam(name = "canonicalName", 
         targetNamespace = "urn:sms")
      String canonicalName)
      throws NotFoundFaultMsg, QueryExecutionFaultFaultMsg, RuntimeFaultFaultMsg
   ;

   // processorId precedes arrayId in the request, in declaration order. Both are plain strings, so
   // swapping them compiles but sends each value under the other's element name. The result is a
   // list of StoragePort beans.
   @WebMethod(operationName = "QueryPortAssociatedWithProcessor", 
      action = "urn:sms/8.0.1.0")
   @WebResult(name = "returnval", 
      targetNamespace = "urn:sms")
   @RequestWrapper(localName = "QueryPortAssociatedWithProcessor", 
      targetNamespace = "urn:sms", 
      className = "com.vmware.vim.sms.QueryPortAssociatedWithProcessorRequestType")
   @ResponseWrapper(localName = "QueryPortAssociatedWithProcessorResponse", 
      targetNamespace = "urn:sms", 
      className = "com.vmware.vim.sms.QueryPortAssociatedWithProcessorResponse")
   public List<StoragePort> queryPortAssociatedWithProcessor(
      @WebParam(name = "_this", 
         targetNamespace = "urn:sms")
      com.vmware.vim25.ManagedObjectReference _this, 
      @WebParam(name = "processorId", 
         targetNamespace = "urn:sms")
      String processorId, 
      @WebParam(name = "arrayId", 
         targetNamespace = "urn:sms")
      String arrayId)
      throws NotFoundFaultMsg, QueryExecutionFaultFaultMsg, RuntimeFaultFaultMsg
   ;

   // Same request shape as queryProcessorAssociatedWithArray, a single arrayId. Each returnval
   // element becomes one StorageLun in the returned list.
   @WebMethod(operationName = "QueryLunAssociatedWithArray", 
      action = "urn:sms/8.0.1.0")
   @WebResult(name = "returnval", 
      targetNamespace = "urn:sms")
   @RequestWrapper(localName = "QueryLunAssociatedWithArray", 
      targetNamespace = "urn:sms", 
      className = "com.vmware.vim.sms.QueryLunAssociatedWithArrayRequestType")
   @ResponseWrapper(localName = "QueryLunAssociatedWithArrayResponse", 
      targetNamespace = "urn:sms", 
      className = "com.vmware.vim.sms.QueryLunAssociatedWithArrayResponse")
   public List<StorageLun> queryLunAssociatedWithArray(
      @WebParam(name = "_this", 
         targetNamespace = "urn:sms")
      com.vmware.vim25.ManagedObjectReference _this, 
      @WebParam(name = "arrayId", 
         targetNamespace = "urn:sms")
      String arrayId)
      throws NotFoundFaultMsg, QueryExecutionFaultFaultMsg, RuntimeFaultFaultMsg
   ;

   // Single arrayId request, like the other per-array queries. The list holds one
   // StorageFileSystem per returnval element.
   @WebMethod(operationName = "QueryFileSystemAssociatedWithArray", 
      action = "urn:sms/8.0.1.0")
   @WebResult(name = "returnval", 
      targetNamespace = "urn:sms")
   @RequestWrapper(localName = "QueryFileSystemAssociatedWithArray", 
      targetNamespace = "urn:sms", 
      className = "com.vmware.vim.sms.QueryFileSystemAssociatedWithArrayRequestType")
   @ResponseWrapper(localName = "QueryFileSystemAssociatedWithArrayResponse", 
      targetNamespace = "urn:sms", 
      className = "com.vmware.vim.sms.QueryFileSystemAssociatedWithArrayResponse")
   public List<StorageFileSystem> queryFileSystemAssociatedWithArray(
      @WebParam(name = "_this", 
         targetNamespace = "urn:sms")
      com.vmware.vim25.ManagedObjectReference _this, 
      @WebParam(name = "arrayId", 
         targetNamespace = "urn:sms")
      String arrayId)
      throws NotFoundFaultMsg, QueryExecutionFaultFaultMsg, RuntimeFaultFaultMsg
   ;

   // The datastore is passed as a managed object reference, not as a string id. That reference is
   // marshalled as the datastore child after _this. A single StorageCapability bean is returned.
   @WebMethod(operationName = "QueryDatastoreCapability", 
      action = "urn:sms/8.0.1.0")
   @WebResult(name = "returnval", 
      targetNamespace = "urn:sms")
   @RequestWrapper(localName = "QueryDatastoreCapability", 
      targetNamespace = "urn:sms", 
      className = "com.vmware.vim.sms.QueryDatastoreCapabilityRequestType")
   @ResponseWrapper(localName = "QueryDatastoreCapabilityResponse", 
      targetNamespace = "urn:sms", 
      className = "com.vmware.vim.sms.QueryDatastoreCapabilityResponse")
   public StorageCapability queryDatastoreCapability(
      @WebParam(name = "_this", 
         targetNamespace = "urn:sms")
      com.vmware.vim25.ManagedObjectReference _this, 
      @WebParam(name = "datastore", 
         targetNamespace = "urn:sms")
      com.vmware.vim25.ManagedObjectReference datastore)
      throws NotFoundFaultMsg, QueryExecutionFaultFaultMsg, RuntimeFaultFaultMsg
   ;

   // Uses the same scsi3Id-then-arrayId pair as queryPortAssociatedWithLun. The returned list
   // holds managed object references, one per returnval element, not beans.
   @WebMethod(operationName = "QueryHostAssociatedWithLun", 
      action = "urn:sms/8.0.1.0")
   @WebResult(name = "returnval", 
      targetNamespace = "urn:sms")
   @RequestWrapper(localName = "QueryHostAssociatedWithLun", 
      targetNamespace = "urn:sms", 
      className = "com.vmware.vim.sms.QueryHostAssociatedWithLunRequestType")
   @ResponseWrapper(localName = "QueryHostAssociatedWithLunResponse", 
      targetNamespace = "urn:sms", 
      className = "com.vmware.vim.sms.QueryHostAssociatedWithLunResponse")
   public List<ManagedObjectReference> queryHostAssociatedWithLun(
      @WebParam(name = "_this", 
         targetNamespace = "urn:sms")
      com.vmware.vim25.ManagedObjectReference _this, 
      @WebParam(name = "scsi3Id", 
         targetNamespace = "urn:sms")
      String scsi3Id, 
      @WebParam(name = "arrayId", 
         targetNamespace = "urn:sms")
      String arrayId)
      throws NotFoundFaultMsg, QueryExecutionFaultFaultMsg, RuntimeFaultFaultMsg
   ;

   // Same two string arguments, in the same order, as queryHostAssociatedWithLun. Only one
   // reference comes back, spelled here with its fully qualified name, which is the same class as
   // the imported ManagedObjectReference.
   @WebMethod(operationName = "QueryVmfsDatastoreAssociatedWithLun", 
      action = "urn:sms/8.0.1.0")
   @WebResult(name = "returnval", 
      targetNamespace = "urn:sms")
   @RequestWrapper(localName = "QueryVmfsDatastoreAssociatedWithLun", 
      targetNamespace = "urn:sms", 
      className = "com.vmware.vim.sms.QueryVmfsDatastoreAssociatedWithLunRequestType")
   @ResponseWrapper(localName = "QueryVmfsDatastoreAssociatedWithLunResponse", 
      targetNamespace = "urn:sms", 
      className = "com.vmware.vim.sms.QueryVmfsDatastoreAssociatedWithLunResponse")
   public com.vmware.vim25.ManagedObjectReference queryVmfsDatastoreAssociatedWithLun(
      @WebParam(name = "_this", 
         targetNamespace = "urn:sms")
      com.vmware.vim25.ManagedObjectReference _this, 
      @WebParam(name = "scsi3Id", 
         targetNamespace = "urn:sms")
      String scsi3Id, 
      @WebParam(name = "arrayId", 
         targetNamespace = "urn:sms")
      String arrayId)
      throws NotFoundFaultMsg, QueryExecutionFaultFaultMsg, RuntimeFaultFaultMsg
   ;

   // fileSystemId is marshalled before arrayId. The single returned reference is read from
   // returnval, as with the VMFS lookup above.
   @WebMethod(operationName = "QueryNfsDatastoreAssociatedWithFileSystem", 
      action = "urn:sms/8.0.1.0")
   @WebResult(name = "returnval", 
      targetNamespace = "urn:sms")
   @RequestWrapper(localName = "QueryNfsDatastoreAssociatedWithFileSystem", 
      targetNamespace = "urn:sms", 
      className = "com.vmware.vim.sms.QueryNfsDatastoreAssociatedWithFileSystemRequestType")
   @ResponseWrapper(localName = "QueryNfsDatastoreAssociatedWithFileSystemResponse", 
      targetNamespace = "urn:sms", 
      className = "com.vmware.vim.sms.QueryNfsDatastoreAssociatedWithFileSystemResponse")
   public com.vmware.vim25.ManagedObjectReference queryNfsDatastoreAssociatedWithFileSystem(
      @WebParam(name = "_this", 
         targetNamespace = "urn:sms")
      com.vmware.vim25.ManagedObjectReference _this, 
      @WebParam(name = "fileSystemId", 
         targetNamespace = "urn:sms")
      String fileSystemId, 
      @WebParam(name = "arrayId", 
         targetNamespace = "urn:sms")
      String arrayId)
      throws NotFoundFaultMsg, QueryExecutionFaultFaultMsg, RuntimeFaultFaultMsg
   ;

   // Returns a primitive boolean, so the caller cannot tell a false reply from a null one at this
   // level. The source and destination references are marshalled in declaration order,
   // srcDatastore then dstDatastore. Swapping the arguments compiles and sends a different
   // question.
   @WebMethod(operationName = "QueryDrsMigrationCapabilityForPerformance", 
      action = "urn:sms/8.0.1.0")
   @WebResult(name = "returnval", 
      targetNamespace = "urn:sms")
   @RequestWrapper(localName = "QueryDrsMigrationCapabilityForPerformance", 
      targetNamespace = "urn:sms", 
      className = "com.vmware.vim.sms.QueryDrsMigrationCapabilityForPerformanceRequestType")
   @ResponseWrapper(localName = "QueryDrsMigrationCapabilityForPerformanceResponse", 
      targetNamespace = "urn:sms", 
      className = "com.vmware.vim.sms.QueryDrsMigrationCapabilityForPerformanceResponse")
   public boolean queryDrsMigrationCapabilityForPerformance(
      @WebParam(name = "_this", 
         targetNamespace = "urn:sms")
      com.vmware.vim25.ManagedObjectReference _this, 
      @WebParam(name = "srcDatastore", 
         targetNamespace = "urn:sms")
      com.vmware.vim25.ManagedObjectReference srcDatastore, 
      @WebParam(name = "dstDatastore", 
         targetNamespace = "urn:sms")
      com.vmware.vim25.ManagedObjectReference dstDatastore)
      throws NotFoundFaultMsg, QueryExecutionFaultFaultMsg, RuntimeFaultFaultMsg
   ;

   // The list-argument variant of the boolean query above. Every reference in datastore becomes a
   // separate datastore element. The answer comes back as one DrsMigrationCapabilityResult bean,
   // not a boolean.
   @WebMethod(operationName = "QueryDrsMigrationCapabilityForPerformanceEx", 
      action = "urn:sms/8.0.1.0")
   @WebResult(name = "returnval", 
      targetNamespace = "urn:sms")
   @RequestWrapper(localName = "QueryDrsMigrationCapabilityForPerformanceEx", 
      targetNamespace = "urn:sms", 
      className = "com.vmware.vim.sms.QueryDrsMigrationCapabilityForPerformanceExRequestType")
   @ResponseWrapper(localName = "QueryDrsMigrationCapabilityForPerformanceExResponse", 
      targetNamespace = "urn:sms", 
      className = "com.vmware.vim.sms.QueryDrsMigrationCapabilityForPerformanceExResponse")
   public DrsMigrationCapabilityResult queryDrsMigrationCapabilityForPerformanceEx(
      @WebParam(name = "_this", 
         targetNamespace = "urn:sms")
      com.vmware.vim25.ManagedObjectReference _this, 
      @WebParam(name = "datastore", 
         targetNamespace = "urn:sms")
      List<com.vmware.vim25.ManagedObjectReference> datastore)
      throws NotFoundFaultMsg, QueryExecutionFaultFaultMsg, RuntimeFaultFaultMsg
   ;

   // The StorageContainerSpec bean is marshalled whole as containerSpec. The reply is a single
   // StorageContainerResult bean read from returnval.
   @WebMethod(operationName = "QueryStorageContainer", 
      action = "urn:sms/8.0.1.0")
   @WebResult(name = "returnval", 
      targetNamespace = "urn:sms")
   @RequestWrapper(localName = "QueryStorageContainer", 
      targetNamespace = "urn:sms", 
      className = "com.vmware.vim.sms.QueryStorageContainerRequestType")
   @ResponseWrapper(localName = "QueryStorageContainerResponse", 
      targetNamespace = "urn:sms", 
      className = "com.vmware.vim.sms.QueryStorageContainerResponse")
   public StorageContainerResult queryStorageContainer(
      @WebParam(name = "_this", 
         targetNamespace = "urn:sms")
      com.vmware.vim25.ManagedObjectReference _this, 
      @WebParam(name = "containerSpec", 
         targetNamespace = "urn:sms")
      StorageContainerSpec containerSpec)
      throws NotFoundFaultMsg, QueryExecutionFaultFaultMsg, RuntimeFaultFaultMsg
   ;

   // Both entityId and entityType are free-form strings, marshalled in that order. Nothing in this
   // signature restricts entityType to particular values. The result is a list of
   // BackingStoragePool beans.
   @WebMethod(operationName = "QueryAssociatedBackingStoragePool", 
      action = "urn:sms/8.0.1.0")
   @WebResult(name = "returnval", 
      targetNamespace = "urn:sms")
   @RequestWrapper(localName = "QueryAssociatedBackingStoragePool", 
      targetNamespace = "urn:sms", 
      className = "com.vmware.vim.sms.QueryAssociatedBackingStoragePoolRequestType")
   @ResponseWrapper(localName = "QueryAssociatedBackingStoragePoolResponse", 
      targetNamespace = "urn:sms", 
      className = "com.vmware.vim.sms.QueryAssociatedBackingStoragePoolResponse")
   public List<BackingStoragePool> queryAssociatedBackingStoragePool(
      @WebParam(name = "_this", 
         targetNamespace = "urn:sms")
      com.vmware.vim25.ManagedObjectReference _this, 
      @WebParam(name = "entityId", 
         targetNamespace = "urn:sms")
      String entityId, 
      @WebParam(name = "entityType", 
         targetNamespace = "urn:sms")
      String entityType)
      throws NotFoundFaultMsg, QueryExecutionFaultFaultMsg, RuntimeFaultFaultMsg
   ;

   // Like queryDrsMigrationCapabilityForPerformanceEx, every reference in datastore becomes a
   // separate datastore element. Here the reply is a list of DatastoreBackingPoolMapping beans,
   // one per returnval element.
   @WebMethod(operationName = "QueryDatastoreBackingPoolMapping", 
      action = "urn:sms/8.0.1.0")
   @WebResult(name = "returnval", 
      targetNamespace = "urn:sms")
   @RequestWrapper(localName = "QueryDatastoreBackingPoolMapping", 
      targetNamespace = "urn:sms", 
      className = "com.vmware.vim.sms.QueryDatastoreBackingPoolMappingRequestType")
   @ResponseWrapper(localName = "QueryDatastoreBackingPoolMappingResponse", 
      targetNamespace = "urn:sms", 
      className = "com.vmware.vim.sms.QueryDatastoreBackingPoolMappingResponse")
   public List<DatastoreBackingPoolMapping> queryDatastoreBackingPoolMapping(
      @WebParam(name = "_this", 
         targetNamespace = "urn:sms")
      com.vmware.vim25.ManagedObjectReference _this, 
      @WebParam(name = "datastore", 
         targetNamespace = "urn:sms")
      List<com.vmware.vim25.ManagedObjectReference> datastore)
      throws NotFoundFaultMsg, QueryExecutionFaultFaultMsg, RuntimeFaultFaultMsg
   ;

   // Accepts a list of provider ids, one providerId element each, and returns a single reference.
   // The wire name keeps the "_Task" suffix and the Java name drops the underscore.
   // CertificateRefreshFailed and NotFound are declared besides RuntimeFault.
   @WebMethod(operationName = "SmsRefreshCACertificatesAndCRLs_Task", 
      action = "urn:sms/8.0.1.0")
   @WebResult(name = "returnval", 
      targetNamespace = "urn:sms")
   @RequestWrapper(localName = "SmsRefreshCACertificatesAndCRLs_Task", 
      targetNamespace = "urn:sms", 
      className = "com.vmware.vim.sms.SmsRefreshCACertificatesAndCRLsRequestType")
   @ResponseWrapper(localName = "SmsRefreshCACertificatesAndCRLs_TaskResponse", 
      targetNamespace = "urn:sms", 
      className = "com.vmware.vim.sms.SmsRefreshCACertificatesAndCRLsTaskResponse")
   public ManagedObjectReference smsRefreshCACertificatesAndCRLsTask(
      @WebParam(name = "_this", 
         targetNamespace = "urn:sms")
      com.vmware.vim25.ManagedObjectReference _this, 
      @WebParam(name = "providerId", 
         targetNamespace = "urn:sms")
      List<String> providerId)
      throws CertificateRefreshFailedFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg
   ;

   // The FaultDomainFilter bean is sent as filter. The result is a list of FaultDomainId values, a
   // type imported from the vim25 package. Those ids have the same type that queryReplicationPeer
   // accepts as input.
   @WebMethod(operationName = "QueryFaultDomain", 
      action = "urn:sms/8.0.1.0")
   @WebResult(name = "returnval", 
      targetNamespace = "urn:sms")
   @RequestWrapper(localName = "QueryFaultDomain", 
      targetNamespace = "urn:sms", 
      className = "com.vmware.vim.sms.QueryFaultDomainRequestType")
   @ResponseWrapper(localName = "QueryFaultDomainResponse", 
      targetNamespace = "urn:sms", 
      className = "com.vmware.vim.sms.QueryFaultDomainResponse")
   public List<FaultDomainId> queryFaultDomain(
      @WebParam(name = "_this", 
         targetNamespace = "urn:sms")
      com.vmware.vim25.ManagedObjectReference _this, 
      @WebParam(name = "filter", 
         targetNamespace = "urn:sms")
      FaultDomainFilter filter)
      throws NotFoundFaultMsg, QueryExecutionFaultFaultMsg, RuntimeFaultFaultMsg
   ;

   // The filter travels under the element name rgFilter, so renaming the Java parameter alone is
   // harmless. Renaming the element name in @WebParam changes the message. NotFound is not
   // declared here, only QueryExecutionFault and RuntimeFault.
   @WebMethod(operationName = "QueryReplicationGroupInfo", 
      action = "urn:sms/8.0.1.0")
   @WebResult(name = "returnval", 
      targetNamespace = "urn:sms")
   @RequestWrapper(localName = "QueryReplicationGroupInfo", 
      targetNamespace = "urn:sms", 
      className = "com.vmware.vim.sms.QueryReplicationGroupInfoRequestType")
   @ResponseWrapper(localName = "QueryReplicationGroupInfoResponse", 
      targetNamespace = "urn:sms", 
      className = "com.vmware.vim.sms.QueryReplicationGroupInfoResponse")
   public List<GroupOperationResult> queryReplicationGroupInfo(
      @WebParam(name = "_this", 
         targetNamespace = "urn:sms")
      com.vmware.vim25.ManagedObjectReference _this, 
      @WebParam(name = "rgFilter", 
         targetNamespace = "urn:sms")
      ReplicationGroupFilter rgFilter)
      throws QueryExecutionFaultFaultMsg, RuntimeFaultFaultMsg
   ;

   // Declared to return Object, so JAXB picks the concrete class from the xsi:type in the
   // response, using the types known through ObjectFactory. Callers must test or cast the result.
   // _this here is the kind of reference that the *Task methods return.
   @WebMethod(operationName = "QuerySmsTaskResult", 
      action = "urn:sms/8.0.1.0")
   @WebResult(name = "returnval", 
      targetNamespace = "urn:sms")
   @RequestWrapper(localName = "QuerySmsTaskResult", 
      targetNamespace = "urn:sms", 
      className = "com.vmware.vim.sms.QuerySmsTaskResultRequestType")
   @ResponseWrapper(localName = "QuerySmsTaskResultResponse", 
      targetNamespace = "urn:sms", 
      className = "com.vmware.vim.sms.QuerySmsTaskResultResponse")
   public Object querySmsTaskResult(
      @WebParam(name = "_this", 
         targetNamespace = "urn:sms")
      com.vmware.vim25.ManagedObjectReference _this)
      throws RuntimeFaultFaultMsg
   ;

   // Takes a reference of the kind returned by the *Task methods as _this. The reply is a typed
   // SmsTaskInfo bean rather than an Object. Only RuntimeFault is declared.
   @WebMethod(operationName = "QuerySmsTaskInfo", 
      action = "urn:sms/8.0.1.0")
   @WebResult(name = "returnval", 
      targetNamespace = "urn:sms")
   @RequestWrapper(localName = "QuerySmsTaskInfo", 
      targetNamespace = "urn:sms", 
      className = "com.vmware.vim.sms.QuerySmsTaskInfoRequestType")
   @ResponseWrapper(localName = "QuerySmsTaskInfoResponse", 
      targetNamespace = "urn:sms", 
      className = "com.vmware.vim.sms.QuerySmsTaskInfoResponse")
   public SmsTaskInfo querySmsTaskInfo(
      @WebParam(name = "_this", 
         targetNamespace = "urn:sms")
      com.vmware.vim25.ManagedObjectReference _this)
      throws RuntimeFaultFaultMsg
   ;

   // Sends only _this and reads a single SmsProviderInfo bean from returnval. RuntimeFault is the
   // only declared checked fault.
   @WebMethod(operationName = "QueryProviderInfo", 
      action = "urn:sms/8.0.1.0")
   @WebResult(name = "returnval", 
      targetNamespace = "urn:sms")
   @RequestWrapper(localName = "QueryProviderInfo", 
      targetNamespace = "urn:sms", 
      className = "com.vmware.vim.sms.QueryProviderInfoRequestType")
   @ResponseWrapper(localName = "QueryProviderInfoResponse", 
      targetNamespace = "urn:sms", 
      className = "com.vmware.vim.sms.QueryProviderInfoResponse")
   public SmsProviderInfo queryProviderInfo(
      @WebParam(name = "_this", 
         targetNamespace = "urn:sms")
      com.vmware.vim25.ManagedObjectReference _this)
      throws RuntimeFaultFaultMsg
   ;

   // arrayId is a single string here, not a list. The returned reference fits querySmsTaskInfo's
   // _this. Only ProviderSyncFailed and RuntimeFault are declared, so a not-found condition is not
   // mapped to a checked exception by this signature.
   @WebMethod(operationName = "VasaProviderSync_Task", 
      action = "urn:sms/8.0.1.0")
   @WebResult(name = "returnval", 
      targetNamespace = "urn:sms")
   @RequestWrapper(localName = "VasaProviderSync_Task", 
      targetNamespace = "urn:sms", 
      className = "com.vmware.vim.sms.VasaProviderSyncRequestType")
   @ResponseWrapper(localName = "VasaProviderSync_TaskResponse", 
      targetNamespace = "urn:sms", 
      className = "com.vmware.vim.sms.VasaProviderSyncTaskResponse")
   public ManagedObjectReference vasaProviderSyncTask(
      @WebParam(name = "_this", 
         targetNamespace = "urn:sms")
      com.vmware.vim25.ManagedObjectReference _this, 
      @WebParam(name = "arrayId", 
         targetNamespace = "urn:sms")
      String arrayId)
      throws ProviderSyncFailedFaultMsg, RuntimeFaultFaultMsg
   ;

   // Takes no argument beyond _this and returns a reference of the kind accepted by
   // querySmsTaskInfo. CertificateRefreshFailed is declared besides RuntimeFault.
   @WebMethod(operationName = "VasaProviderRefreshCertificate_Task", 
      action = "urn:sms/8.0.1.0")
   @WebResult(name = "returnval", 
      targetNamespace = "urn:sms")
   @RequestWrapper(localName = "VasaProviderRefreshCertificate_Task", 
      targetNamespace = "urn:sms", 
      className = "com.vmware.vim.sms.VasaProviderRefreshCertificateRequestType")
   @ResponseWrapper(localName = "VasaProviderRefreshCertificate_TaskResponse", 
      targetNamespace = "urn:sms", 
      className = "com.vmware.vim.sms.VasaProviderRefreshCertificateTaskResponse")
   public ManagedObjectReference vasaProviderRefreshCertificateTask(
      @WebParam(name = "_this", 
         targetNamespace = "urn:sms")
      com.vmware.vim25.ManagedObjectReference _this)
      throws CertificateRefreshFailedFaultMsg, RuntimeFaultFaultMsg
   ;

   // Same shape as vasaProviderRefreshCertificateTask. The extra declared fault differs:
   // CertificateRevocationFailed instead of CertificateRefreshFailed.
   @WebMethod(operationName = "VasaProviderRevokeCertificate_Task", 
      action = "urn:sms/8.0.1.0")
   @WebResult(name = "returnval", 
      targetNamespace = "urn:sms")
   @RequestWrapper(localName = "VasaProviderRevokeCertificate_Task", 
      targetNamespace = "urn:sms", 
      className = "com.vmware.vim.sms.VasaProviderRevokeCertificateRequestType")
   @ResponseWrapper(localName = "VasaProviderRevokeCertificate_TaskResponse", 
      targetNamespace = "urn:sms", 
      className = "com.vmware.vim.sms.VasaProviderRevokeCertificateTaskResponse")
   public ManagedObjectReference vasaProviderRevokeCertificateTask(
      @WebParam(name = "_this", 
         targetNamespace = "urn:sms")
      com.vmware.vim25.ManagedObjectReference _this)
      throws CertificateRevocationFailedFaultMsg, RuntimeFaultFaultMsg
   ;

   // Same shape as the two certificate operations above. A matching peer fault surfaces as
   // InvalidCertificate or ProviderConnectionFailed, besides RuntimeFault.
   @WebMethod(operationName = "VasaProviderReconnect_Task", 
      action = "urn:sms/8.0.1.0")
   @WebResult(name = "returnval", 
      targetNamespace = "urn:sms")
   @RequestWrapper(localName = "VasaProviderReconnect_Task", 
      targetNamespace = "urn:sms", 
      className = "com.vmware.vim.sms.VasaProviderReconnectRequestType")
   @ResponseWrapper(localName = "VasaProviderReconnect_TaskResponse", 
      targetNamespace = "urn:sms", 
      className = "com.vmware.vim.sms.VasaProviderReconnectTaskResponse")
   public ManagedObjectReference vasaProviderReconnectTask(
      @WebParam(name = "_this", 
         targetNamespace = "urn:sms")
      com.vmware.vim25.ManagedObjectReference _this)
      throws InvalidCertificateFaultMsg, ProviderConnectionFailedFaultMsg, RuntimeFaultFaultMsg
   ;

   // Each FaultDomainId in the list becomes its own faultDomainId element, so an empty list sends
   // none. This is the first operation declaring the InactiveProvider, ProviderBusy and
   // ProviderUnavailable faults, which the replication-group operations below also declare.
   @WebMethod(operationName = "QueryReplicationPeer", 
      action = "urn:sms/8.0.1.0")
   @WebResult(name = "returnval", 
      targetNamespace = "urn:sms")
   @RequestWrapper(localName = "QueryReplicationPeer", 
      targetNamespace = "urn:sms", 
      className = "com.vmware.vim.sms.QueryReplicationPeerRequestType")
   @ResponseWrapper(localName = "QueryReplicationPeerResponse", 
      targetNamespace = "urn:sms", 
      className = "com.vmware.vim.sms.QueryReplicationPeerResponse")
   public List<QueryReplicationPeerResult> queryReplicationPeer(
      @WebParam(name = "_this", 
         targetNamespace = "urn:sms")
      com.vmware.vim25.ManagedObjectReference _this, 
      @WebParam(name = "faultDomainId", 
         targetNamespace = "urn:sms")
      List<FaultDomainId> faultDomainId)
      throws InactiveProviderFaultMsg, ProviderBusyFaultMsg, ProviderUnavailableFaultMsg, QueryExecutionFaultFaultMsg, RuntimeFaultFaultMsg
   ;

   // Each ReplicationGroupId in groupId is sent as a separate groupId element. The reply is a list
   // of GroupOperationResult beans, the same result type used by queryReplicationGroupInfo and
   // queryPointInTimeReplica.
   @WebMethod(operationName = "QueryReplicationGroup", 
      action = "urn:sms/8.0.1.0")
   @WebResult(name = "returnval", 
      targetNamespace = "urn:sms")
   @RequestWrapper(localName = "QueryReplicationGroup", 
      targetNamespace = "urn:sms", 
      className = "com.vmware.vim.sms.QueryReplicationGroupRequestType")
   @ResponseWrapper(localName = "QueryReplicationGroupResponse", 
      targetNamespace = "urn:sms", 
      className = "com.vmware.vim.sms.QueryReplicationGroupResponse")
   public List<GroupOperationResult> queryReplicationGroup(
      @WebParam(name = "_this", 
         targetNamespace = "urn:sms")
      com.vmware.vim25.ManagedObjectReference _this, 
      @WebParam(name = "groupId", 
         targetNamespace = "urn:sms")
      List<ReplicationGroupId> groupId)
      throws InactiveProviderFaultMsg, ProviderBusyFaultMsg, ProviderUnavailableFaultMsg, QueryExecutionFaultFaultMsg, RuntimeFaultFaultMsg
   ;

   // groupId is marshalled before queryParam, in declaration order. Each list entry becomes one
   // groupId element, followed by the single QueryPointInTimeReplicaParam bean. Results come back
   // as GroupOperationResult beans.
   @WebMethod(operationName = "QueryPointInTimeReplica", 
      action = "urn:sms/8.0.1.0")
   @WebResult(name = "returnval", 
      targetNamespace = "urn:sms")
   @RequestWrapper(localName = "QueryPointInTimeReplica", 
      targetNamespace = "urn:sms", 
      className = "com.vmware.vim.sms.QueryPointInTimeReplicaRequestType")
   @ResponseWrapper(localName = "QueryPointInTimeReplicaResponse", 
      targetNamespace = "urn:sms", 
      className = "com.vmware.vim.sms.QueryPointInTimeReplicaResponse")
   public List<GroupOperationResult> queryPointInTimeReplica(
      @WebParam(name = "_this", 
         targetNamespace = "urn:sms")
      com.vmware.vim25.ManagedObjectReference _this, 
      @WebParam(name = "groupId", 
         targetNamespace = "urn:sms")
      List<ReplicationGroupId> groupId, 
      @WebParam(name = "queryParam", 
         targetNamespace = "urn:sms")
      QueryPointInTimeReplicaParam queryParam)
      throws InactiveProviderFaultMsg, ProviderBusyFaultMsg, ProviderUnavailableFaultMsg, QueryExecutionFaultFaultMsg, RuntimeFaultFaultMsg
   ;

   // Everything is carried in one TestFailoverParam bean rather than a group-id list. The result
   // is a reference to poll with querySmsTaskInfo. This method and the remaining *Task replication
   // methods all declare ProviderOutOfResource, SmsReplicationFault and TooMany faults.
   @WebMethod(operationName = "TestFailoverReplicationGroupStart_Task", 
      action = "urn:sms/8.0.1.0")
   @WebResult(name = "returnval", 
      targetNamespace = "urn:sms")
   @RequestWrapper(localName = "TestFailoverReplicationGroupStart_Task", 
      targetNamespace = "urn:sms", 
      className = "com.vmware.vim.sms.TestFailoverReplicationGroupStartRequestType")
   @ResponseWrapper(localName = "TestFailoverReplicationGroupStart_TaskResponse", 
      targetNamespace = "urn:sms", 
      className = "com.vmware.vim.sms.TestFailoverReplicationGroupStartTaskResponse")
   public ManagedObjectReference testFailoverReplicationGroupStartTask(
      @WebParam(name = "_this", 
         targetNamespace = "urn:sms")
      com.vmware.vim25.ManagedObjectReference _this, 
      @WebParam(name = "testFailoverParam", 
         targetNamespace = "urn:sms")
      TestFailoverParam testFailoverParam)
      throws InactiveProviderFaultMsg, ProviderBusyFaultMsg, ProviderOutOfResourceFaultMsg, ProviderUnavailableFaultMsg, RuntimeFaultFaultMsg, SmsReplicationFaultFaultMsg, TooManyFaultMsg
   ;

   // force is a primitive boolean, so it is always marshalled with a value and cannot be left out.
   // The group ids come first, one groupId element each. This is the only replication operation
   // here that also declares NotSupportedByProvider.
   @WebMethod(operationName = "TestFailoverReplicationGroupStop_Task", 
      action = "urn:sms/8.0.1.0")
   @WebResult(name = "returnval", 
      targetNamespace = "urn:sms")
   @RequestWrapper(localName = "TestFailoverReplicationGroupStop_Task", 
      targetNamespace = "urn:sms", 
      className = "com.vmware.vim.sms.TestFailoverReplicationGroupStopRequestType")
   @ResponseWrapper(localName = "TestFailoverReplicationGroupStop_TaskResponse", 
      targetNamespace = "urn:sms", 
      className = "com.vmware.vim.sms.TestFailoverReplicationGroupStopTaskResponse")
   public ManagedObjectReference testFailoverReplicationGroupStopTask(
      @WebParam(name = "_this", 
         targetNamespace = "urn:sms")
      com.vmware.vim25.ManagedObjectReference _this, 
      @WebParam(name = "groupId", 
         targetNamespace = "urn:sms")
      List<ReplicationGroupId> groupId, 
      @WebParam(name = "force", 
         targetNamespace = "urn:sms")
      boolean force)
      throws InactiveProviderFaultMsg, NotSupportedByProviderFaultMsg, ProviderBusyFaultMsg, ProviderOutOfResourceFaultMsg, ProviderUnavailableFaultMsg, RuntimeFaultFaultMsg, SmsReplicationFaultFaultMsg, TooManyFaultMsg
   ;

   // Parameters arrive in a single PromoteParam bean. The fault list is the same seven as
   // testFailoverReplicationGroupStartTask, and the return is a reference of the kind
   // querySmsTaskInfo accepts.
   @WebMethod(operationName = "PromoteReplicationGroup_Task", 
      action = "urn:sms/8.0.1.0")
   @WebResult(name = "returnval", 
      targetNamespace = "urn:sms")
   @RequestWrapper(localName = "PromoteReplicationGroup_Task", 
      targetNamespace = "urn:sms", 
      className = "com.vmware.vim.sms.PromoteReplicationGroupRequestType")
   @ResponseWrapper(localName = "PromoteReplicationGroup_TaskResponse", 
      targetNamespace = "urn:sms", 
      className = "com.vmware.vim.sms.PromoteReplicationGroupTaskResponse")
   public ManagedObjectReference promoteReplicationGroupTask(
      @WebParam(name = "_this", 
         targetNamespace = "urn:sms")
      com.vmware.vim25.ManagedObjectReference _this, 
      @WebParam(name = "promoteParam", 
         targetNamespace = "urn:sms")
      PromoteParam promoteParam)
      throws InactiveProviderFaultMsg, ProviderBusyFaultMsg, ProviderOutOfResourceFaultMsg, ProviderUnavailableFaultMsg, RuntimeFaultFaultMsg, SmsReplicationFaultFaultMsg, TooManyFaultMsg
   ;

   // pitName is a plain String marshalled after all groupId elements. Nothing in the signature
   // marks it optional, and its value is sent as given.
   @WebMethod(operationName = "SyncReplicationGroup_Task", 
      action = "urn:sms/8.0.1.0")
   @WebResult(name = "returnval", 
      targetNamespace = "urn:sms")
   @RequestWrapper(localName = "SyncReplicationGroup_Task", 
      targetNamespace = "urn:sms", 
      className = "com.vmware.vim.sms.SyncReplicationGroupRequestType")
   @ResponseWrapper(localName = "SyncReplicationGroup_TaskResponse", 
      targetNamespace = "urn:sms", 
      className = "com.vmware.vim.sms.SyncReplicationGroupTaskResponse")
   public ManagedObjectReference syncReplicationGroupTask(
      @WebParam(name = "_this", 
         targetNamespace = "urn:sms")
      com.vmware.vim25.ManagedObjectReference _this, 
      @WebParam(name = "groupId", 
         targetNamespace = "urn:sms")
      List<ReplicationGroupId> groupId, 
      @WebParam(name = "pitName", 
         targetNamespace = "urn:sms")
      String pitName)
      throws InactiveProviderFaultMsg, ProviderBusyFaultMsg, ProviderOutOfResourceFaultMsg, ProviderUnavailableFaultMsg, RuntimeFaultFaultMsg, SmsReplicationFaultFaultMsg, TooManyFaultMsg
   ;

   // Takes only the list of group ids, one groupId element each. It returns a reference, with the
   // same seven declared faults as the other replication *Task calls.
   @WebMethod(operationName = "PrepareFailoverReplicationGroup_Task", 
      action = "urn:sms/8.0.1.0")
   @WebResult(name = "returnval", 
      targetNamespace = "urn:sms")
   @RequestWrapper(localName = "PrepareFailoverReplicationGroup_Task", 
      targetNamespace = "urn:sms", 
      className = "com.vmware.vim.sms.PrepareFailoverReplicationGroupRequestType")
   @ResponseWrapper(localName = "PrepareFailoverReplicationGroup_TaskResponse", 
      targetNamespace = "urn:sms", 
      className = "com.vmware.vim.sms.PrepareFailoverReplicationGroupTaskResponse")
   public ManagedObjectReference prepareFailoverReplicationGroupTask(
      @WebParam(name = "_this", 
         targetNamespace = "urn:sms")
      com.vmware.vim25.ManagedObjectReference _this, 
      @WebParam(name = "groupId", 
         targetNamespace = "urn:sms")
      List<ReplicationGroupId> groupId)
      throws InactiveProviderFaultMsg, ProviderBusyFaultMsg, ProviderOutOfResourceFaultMsg, ProviderUnavailableFaultMsg, RuntimeFaultFaultMsg, SmsReplicationFaultFaultMsg, TooManyFaultMsg
   ;

   // Parameters travel in a single FailoverParam bean, in parallel with the test-failover and
   // promote operations. The result is a reference that fits querySmsTaskInfo's _this.
   @WebMethod(operationName = "FailoverReplicationGroup_Task", 
      action = "urn:sms/8.0.1.0")
   @WebResult(name = "returnval", 
      targetNamespace = "urn:sms")
   @RequestWrapper(localName = "FailoverReplicationGroup_Task", 
      targetNamespace = "urn:sms", 
      className = "com.vmware.vim.sms.FailoverReplicationGroupRequestType")
   @ResponseWrapper(localName = "FailoverReplicationGroup_TaskResponse", 
      targetNamespace = "urn:sms", 
      className = "com.vmware.vim.sms.FailoverReplicationGroupTaskResponse")
   public ManagedObjectReference failoverReplicationGroupTask(
      @WebParam(name = "_this", 
         targetNamespace = "urn:sms")
      com.vmware.vim25.ManagedObjectReference _this, 
      @WebParam(name = "failoverParam", 
         targetNamespace = "urn:sms")
      FailoverParam failoverParam)
      throws InactiveProviderFaultMsg, ProviderBusyFaultMsg, ProviderOutOfResourceFaultMsg, ProviderUnavailableFaultMsg, RuntimeFaultFaultMsg, SmsReplicationFaultFaultMsg, TooManyFaultMsg
   ;

   // Request shape matches prepareFailoverReplicationGroupTask, a groupId list alone. Note that
   // the wire name is ReverseReplicateGroup_Task, without "Replication", and the request and
   // response class names follow that spelling.
   @WebMethod(operationName = "ReverseReplicateGroup_Task", 
      action = "urn:sms/8.0.1.0")
   @WebResult(name = "returnval", 
      targetNamespace = "urn:sms")
   @RequestWrapper(localName = "ReverseReplicateGroup_Task", 
      targetNamespace = "urn:sms", 
      className = "com.vmware.vim.sms.ReverseReplicateGroupRequestType")
   @ResponseWrapper(localName = "ReverseReplicateGroup_TaskResponse", 
      targetNamespace = "urn:sms", 
      className = "com.vmware.vim.sms.ReverseReplicateGroupTaskResponse")
   public ManagedObjectReference reverseReplicateGroupTask(
      @WebParam(name = "_this", 
         targetNamespace = "urn:sms")
      com.vmware.vim25.ManagedObjectReference _this, 
      @WebParam(name = "groupId", 
         targetNamespace = "urn:sms")
      List<ReplicationGroupId> groupId)
      throws InactiveProviderFaultMsg, ProviderBusyFaultMsg, ProviderOutOfResourceFaultMsg, ProviderUnavailableFaultMsg, RuntimeFaultFaultMsg, SmsReplicationFaultFaultMsg, TooManyFaultMsg
   ;

   // The AlarmFilter bean is marshalled whole as alarmFilter, and one AlarmResult bean is
   // returned. This signature declares six faults, the widest set among the query operations: the
   // three provider-state faults, NotFound, QueryExecutionFault and RuntimeFault.
   @WebMethod(operationName = "QueryActiveAlarm", 
      action = "urn:sms/8.0.1.0")
   @WebResult(name = "returnval", 
      targetNamespace = "urn:sms")
   @RequestWrapper(localName = "QueryActiveAlarm", 
      targetNamespace = "urn:sms", 
      className = "com.vmware.vim.sms.QueryActiveAlarmRequestType")
   @ResponseWrapper(localName = "QueryActiveAlarmResponse", 
      targetNamespace = "urn:sms", 
      className = "com.vmware.vim.sms.QueryActiveAlarmResponse")
   public AlarmResult queryActiveAlarm(
      @WebParam(name = "_this", 
         targetNamespace = "urn:sms")
      com.vmware.vim25.ManagedObjectReference _this, 
      @WebParam(name = "alarmFilter", 
         targetNamespace = "urn:sms")
      AlarmFilter alarmFilter)
      throws InactiveProviderFaultMsg, NotFoundFaultMsg, ProviderBusyFaultMsg, ProviderUnavailableFaultMsg, QueryExecutionFaultFaultMsg, RuntimeFaultFaultMsg
   ;
}
