package com.vmware.vim.sms;

import jakarta.xml.bind.annotation.XmlRegistry;

/**
 * This object contains factory methods for each 
 * Java content interface and Java element interface 
 * in the com.vmware.vim.sms package. 
 * <p>SmsPortType names it in {@code @XmlSeeAlso}, so that every class that it creates is in the
 * JAXB context of the port: types that are reached only as subclasses, or only through
 * xsi:type (as the results of QuerySmsTaskResult), can be unmarshalled too.
 * 
 */
@XmlRegistry
public class ObjectFactory {


    /**
     * Create a new ObjectFactory that can be used to create new instances of schema derived classes for package: com.vmware.vim.sms
     * 
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link AlarmFilter }
     * 
     */
    public AlarmFilter createAlarmFilter() {
        // Every factory method returns a new instance on each call, with no fields set. Nothing is
        // cached or shared, so the caller owns the result. JAXB reads the return types of these
        // methods to learn the classes of this package, so dropping one can leave that class out
        // of the context.
        return new AlarmFilter();
    }

    /**
     * Create an instance of {@link AlarmResult }
     * 
     */
    public AlarmResult createAlarmResult() {
        return new AlarmResult();
    }

    /**
     * Create an instance of {@link AlreadyDone }
     * 
     */
    public AlreadyDone createAlreadyDone() {
        return new AlreadyDone();
    }

    /**
     * Create an instance of {@link ArrayOfBackingStoragePool }
     * 
     */
    public ArrayOfBackingStoragePool createArrayOfBackingStoragePool() {
        // Each ArrayOf wrapper is a type of its own, separate from its element class. The wrapper
        // and its element need a method each, as ArrayOfNameValuePair and NameValuePair have here.
        return new ArrayOfBackingStoragePool();
    }

    /**
     * Create an instance of {@link ArrayOfDatastoreBackingPoolMapping }
     * 
     */
    public ArrayOfDatastoreBackingPoolMapping createArrayOfDatastoreBackingPoolMapping() {
        return new ArrayOfDatastoreBackingPoolMapping();
    }

    /**
     * Create an instance of {@link ArrayOfDatastorePair }
     * 
     */
    public ArrayOfDatastorePair createArrayOfDatastorePair() {
        return new ArrayOfDatastorePair();
    }

    /**
     * Create an instance of {@link ArrayOfDeviceId }
     * 
     */
    public ArrayOfDeviceId createArrayOfDeviceId() {
        return new ArrayOfDeviceId();
    }

    /**
     * Create an instance of {@link ArrayOfFaultDomainProviderMapping }
     * 
     */
    public ArrayOfFaultDomainProviderMapping createArrayOfFaultDomainProviderMapping() {
        return new ArrayOfFaultDomainProviderMapping();
    }

    /**
     * Create an instance of {@link ArrayOfGroupOperationResult }
     * 
     */
    public ArrayOfGroupOperationResult createArrayOfGroupOperationResult() {
        return new ArrayOfGroupOperationResult();
    }

    /**
     * Create an instance of {@link ArrayOfNameValuePair }
     * 
     */
    public ArrayOfNameValuePair createArrayOfNameValuePair() {
        return new ArrayOfNameValuePair();
    }

    /**
     * Create an instance of {@link ArrayOfPointInTimeReplicaInfo }
     * 
     */
    public ArrayOfPointInTimeReplicaInfo createArrayOfPointInTimeReplicaInfo() {
        return new ArrayOfPointInTimeReplicaInfo();
    }

    /**
     * Create an instance of {@link ArrayOfPolicyAssociation }
     * 
     */
    public ArrayOfPolicyAssociation createArrayOfPolicyAssociation() {
        return new ArrayOfPolicyAssociation();
    }

    /**
     * Create an instance of {@link ArrayOfQueryReplicationPeerResult }
     * 
     */
    public ArrayOfQueryReplicationPeerResult createArrayOfQueryReplicationPeerResult() {
        return new ArrayOfQueryReplicationPeerResult();
    }

    /**
     * Create an instance of {@link ArrayOfRecoveredDevice }
     * 
     */
    public ArrayOfRecoveredDevice createArrayOfRecoveredDevice() {
        return new ArrayOfRecoveredDevice();
    }

    /**
     * Create an instance of {@link ArrayOfRecoveredDiskInfo }
     * 
     */
    public ArrayOfRecoveredDiskInfo createArrayOfRecoveredDiskInfo() {
        return new ArrayOfRecoveredDiskInfo();
    }

    /**
     * Create an instance of {@link ArrayOfRelatedStorageArray }
     * 
     */
    public ArrayOfRelatedStorageArray createArrayOfRelatedStorageArray() {
        return new ArrayOfRelatedStorageArray();
    }

    /**
     * Create an instance of {@link ArrayOfReplicaIntervalQueryResult }
     * 
     */
    public ArrayOfReplicaIntervalQueryResult createArrayOfReplicaIntervalQueryResult() {
        return new ArrayOfReplicaIntervalQueryResult();
    }

    /**
     * Create an instance of {@link ArrayOfReplicationGroupData }
     * 
     */
    public ArrayOfReplicationGroupData createArrayOfReplicationGroupData() {
        return new ArrayOfReplicationGroupData();
    }

    /**
     * Create an instance of {@link ArrayOfReplicationTargetInfo }
     * 
     */
    public ArrayOfReplicationTargetInfo createArrayOfReplicationTargetInfo() {
        return new ArrayOfReplicationTargetInfo();
    }

    /**
     * Create an instance of {@link ArrayOfSmsProviderInfo }
     * 
     */
    public ArrayOfSmsProviderInfo createArrayOfSmsProviderInfo() {
        return new ArrayOfSmsProviderInfo();
    }

    /**
     * Create an instance of {@link ArrayOfSourceGroupMemberInfo }
     * 
     */
    public ArrayOfSourceGroupMemberInfo createArrayOfSourceGroupMemberInfo() {
        return new ArrayOfSourceGroupMemberInfo();
    }

    /**
     * Create an instance of {@link ArrayOfStorageAlarm }
     * 
     */
    public ArrayOfStorageAlarm createArrayOfStorageAlarm() {
        return new ArrayOfStorageAlarm();
    }

    /**
     * Create an instance of {@link ArrayOfStorageArray }
     * 
     */
    public ArrayOfStorageArray createArrayOfStorageArray() {
        return new ArrayOfStorageArray();
    }

    /**
     * Create an instance of {@link ArrayOfStorageContainer }
     * 
     */
    public ArrayOfStorageContainer createArrayOfStorageContainer() {
        return new ArrayOfStorageContainer();
    }

    /**
     * Create an instance of {@link ArrayOfStorageFileSystem }
     * 
     */
    public ArrayOfStorageFileSystem createArrayOfStorageFileSystem() {
        return new ArrayOfStorageFileSystem();
    }

    /**
     * Create an instance of {@link BackingStoragePool }
     * 
     */
    public BackingStoragePool createBackingStoragePool() {
        return new BackingStoragePool();
    }

    /**
     * Create an instance of {@link CertificateAuthorityFault }
     * 
     */
    public CertificateAuthorityFault createCertificateAuthorityFault() {
        return new CertificateAuthorityFault();
    }

    /**
     * Create an instance of {@link CertificateNotImported }
     * 
     */
    public CertificateNotImported createCertificateNotImported() {
        return new CertificateNotImported();
    }

    /**
     * Create an instance of {@link CertificateNotTrusted }
     * 
     */
    public CertificateNotTrusted createCertificateNotTrusted() {
        return new CertificateNotTrusted();
    }

    /**
     * Create an instance of {@link CertificateRefreshFailed }
     * 
     */
    public CertificateRefreshFailed createCertificateRefreshFailed() {
        return new CertificateRefreshFailed();
    }

    /**
     * Create an instance of {@link CertificateRevocationFailed }
     * 
     */
    public CertificateRevocationFailed createCertificateRevocationFailed() {
        return new CertificateRevocationFailed();
    }

    /**
     * Create an instance of {@link DatastoreBackingPoolMapping }
     * 
     */
    public DatastoreBackingPoolMapping createDatastoreBackingPoolMapping() {
        return new DatastoreBackingPoolMapping();
    }

    /**
     * Create an instance of {@link DatastorePair }
     * 
     */
    public DatastorePair createDatastorePair() {
        return new DatastorePair();
    }

    /**
     * Create an instance of {@link DeviceId }
     * 
     */
    public DeviceId createDeviceId() {
        return new DeviceId();
    }

    /**
     * Create an instance of {@link DrsMigrationCapabilityResult }
     * 
     */
    public DrsMigrationCapabilityResult createDrsMigrationCapabilityResult() {
        return new DrsMigrationCapabilityResult();
    }

    /**
     * Create an instance of {@link FailoverParam }
     * 
     */
    public FailoverParam createFailoverParam() {
        return new FailoverParam();
    }

    /**
     * Create an instance of {@link FaultDomainFilter }
     * 
     */
    public FaultDomainFilter createFaultDomainFilter() {
        return new FaultDomainFilter();
    }

    /**
     * Create an instance of {@link FaultDomainProviderMapping }
     * 
     */
    public FaultDomainProviderMapping createFaultDomainProviderMapping() {
        return new FaultDomainProviderMapping();
    }

    /**
     * Create an instance of {@link GroupOperationResult }
     * 
     */
    public GroupOperationResult createGroupOperationResult() {
        return new GroupOperationResult();
    }

    /**
     * Create an instance of {@link InactiveProvider }
     * 
     */
    public InactiveProvider createInactiveProvider() {
        return new InactiveProvider();
    }

    /**
     * Create an instance of {@link IncorrectUsernamePassword }
     * 
     */
    public IncorrectUsernamePassword createIncorrectUsernamePassword() {
        return new IncorrectUsernamePassword();
    }

    /**
     * Create an instance of {@link InvalidCertificate }
     * 
     */
    public InvalidCertificate createInvalidCertificate() {
        return new InvalidCertificate();
    }

    /**
     * Create an instance of {@link InvalidUrl }
     * 
     */
    public InvalidUrl createInvalidUrl() {
        // InvalidUrl extends ProviderRegistrationFault and adds no content. A fault that arrives
        // with xsi:type InvalidUrl can bind to this subclass only while the class is known to the
        // context, and this method makes it known.
        return new InvalidUrl();
    }

    /**
     * Create an instance of {@link NameValuePair }
     * 
     */
    public NameValuePair createNameValuePair() {
        // NameValuePair declares no fields of its own, like PointInTimeReplicaId,
        // QueryPointInTimeReplicaParam and the other DynamicData subclasses listed here. The new
        // instance carries only what DynamicData gives it.
        return new NameValuePair();
    }

    /**
     * Create an instance of {@link NotSupportedByProvider }
     * 
     */
    public NotSupportedByProvider createNotSupportedByProvider() {
        // NotSupportedByProvider extends MethodFault without adding content, so it is told apart
        // from other faults only by its type name on the wire.
        return new NotSupportedByProvider();
    }

    /**
     * Create an instance of {@link PeerNotReachable }
     * 
     */
    public PeerNotReachable createPeerNotReachable() {
        return new PeerNotReachable();
    }

    /**
     * Create an instance of {@link PointInTimeReplicaId }
     * 
     */
    public PointInTimeReplicaId createPointInTimeReplicaId() {
        return new PointInTimeReplicaId();
    }

    /**
     * Create an instance of {@link PointInTimeReplicaInfo }
     * 
     */
    public PointInTimeReplicaInfo createPointInTimeReplicaInfo() {
        return new PointInTimeReplicaInfo();
    }

    /**
     * Create an instance of {@link PolicyAssociation }
     * 
     */
    public PolicyAssociation createPolicyAssociation() {
        return new PolicyAssociation();
    }

    /**
     * Create an instance of {@link PrepareFailoverReplicationGroupRequestType }
     * 
     */
    public PrepareFailoverReplicationGroupRequestType createPrepareFailoverReplicationGroupRequestType() {
        // Request and response wrapper classes are listed in pairs for each operation. Removing
        // either side removes that class from the context built from this registry.
        return new PrepareFailoverReplicationGroupRequestType();
    }

    /**
     * Create an instance of {@link PrepareFailoverReplicationGroupTaskResponse }
     * 
     */
    public PrepareFailoverReplicationGroupTaskResponse createPrepareFailoverReplicationGroupTaskResponse() {
        return new PrepareFailoverReplicationGroupTaskResponse();
    }

    /**
     * Create an instance of {@link PromoteParam }
     * 
     */
    public PromoteParam createPromoteParam() {
        return new PromoteParam();
    }

    /**
     * Create an instance of {@link PromoteReplicationGroupRequestType }
     * 
     */
    public PromoteReplicationGroupRequestType createPromoteReplicationGroupRequestType() {
        return new PromoteReplicationGroupRequestType();
    }

    /**
     * Create an instance of {@link PromoteReplicationGroupTaskResponse }
     * 
     */
    public PromoteReplicationGroupTaskResponse createPromoteReplicationGroupTaskResponse() {
        return new PromoteReplicationGroupTaskResponse();
    }

    /**
     * Create an instance of {@link ProviderBusy }
     * 
     */
    public ProviderBusy createProviderBusy() {
        return new ProviderBusy();
    }

    /**
     * Create an instance of {@link ProviderConnectionFailed }
     * 
     */
    public ProviderConnectionFailed createProviderConnectionFailed() {
        return new ProviderConnectionFailed();
    }

    /**
     * Create an instance of {@link ProviderNotFound }
     * 
     */
    public ProviderNotFound createProviderNotFound() {
        return new ProviderNotFound();
    }

    /**
     * Create an instance of {@link ProviderOutOfProvisioningResource }
     * 
     */
    public ProviderOutOfProvisioningResource createProviderOutOfProvisioningResource() {
        return new ProviderOutOfProvisioningResource();
    }

    /**
     * Create an instance of {@link ProviderOutOfResource }
     * 
     */
    public ProviderOutOfResource createProviderOutOfResource() {
        return new ProviderOutOfResource();
    }

    /**
     * Create an instance of {@link ProviderRegistrationFault }
     * 
     */
    public ProviderRegistrationFault createProviderRegistrationFault() {
        // The base registration fault is listed along with its subclasses. A fault that carries no
        // more specific xsi:type then still binds to a concrete class, not only to InvalidUrl.
        return new ProviderRegistrationFault();
    }

    /**
     * Create an instance of {@link ProviderSyncFailed }
     * 
     */
    public ProviderSyncFailed createProviderSyncFailed() {
        return new ProviderSyncFailed();
    }

    /**
     * Create an instance of {@link ProviderUnavailable }
     * 
     */
    public ProviderUnavailable createProviderUnavailable() {
        return new ProviderUnavailable();
    }

    /**
     * Create an instance of {@link ProviderUnregistrationFault }
     * 
     */
    public ProviderUnregistrationFault createProviderUnregistrationFault() {
        return new ProviderUnregistrationFault();
    }

    /**
     * Create an instance of {@link ProxyRegistrationFailed }
     * 
     */
    public ProxyRegistrationFailed createProxyRegistrationFailed() {
        return new ProxyRegistrationFailed();
    }

    /**
     * Create an instance of {@link QueryAboutInfoRequestType }
     * 
     */
    public QueryAboutInfoRequestType createQueryAboutInfoRequestType() {
        return new QueryAboutInfoRequestType();
    }

    /**
     * Create an instance of {@link QueryAboutInfoResponse }
     * 
     */
    public QueryAboutInfoResponse createQueryAboutInfoResponse() {
        return new QueryAboutInfoResponse();
    }

    /**
     * Create an instance of {@link QueryExecutionFault }
     * 
     */
    public QueryExecutionFault createQueryExecutionFault() {
        // QueryExecutionFault names ProviderNotFound in @XmlSeeAlso, so that subclass is reached
        // both through this class and through createProviderNotFound below. Keep both when
        // changing either.
        return new QueryExecutionFault();
    }

    /**
     * Create an instance of {@link QueryPointInTimeReplicaParam }
     * 
     */
    public QueryPointInTimeReplicaParam createQueryPointInTimeReplicaParam() {
        return new QueryPointInTimeReplicaParam();
    }

    /**
     * Create an instance of {@link QueryReplicationPeerResult }
     * 
     */
    public QueryReplicationPeerResult createQueryReplicationPeerResult() {
        return new QueryReplicationPeerResult();
    }

    /**
     * Create an instance of {@link RecoveredDevice }
     * 
     */
    public RecoveredDevice createRecoveredDevice() {
        return new RecoveredDevice();
    }

    /**
     * Create an instance of {@link RecoveredDiskInfo }
     * 
     */
    public RecoveredDiskInfo createRecoveredDiskInfo() {
        return new RecoveredDiskInfo();
    }

    /**
     * Create an instance of {@link RelatedStorageArray }
     * 
     */
    public RelatedStorageArray createRelatedStorageArray() {
        return new RelatedStorageArray();
    }

    /**
     * Create an instance of {@link ReplicaIntervalQueryResult }
     * 
     */
    public ReplicaIntervalQueryResult createReplicaIntervalQueryResult() {
        return new ReplicaIntervalQueryResult();
    }

    /**
     * Create an instance of {@link ReplicationGroupData }
     * 
     */
    public ReplicationGroupData createReplicationGroupData() {
        return new ReplicationGroupData();
    }

    /**
     * Create an instance of {@link ReplicationGroupFilter }
     * 
     */
    public ReplicationGroupFilter createReplicationGroupFilter() {
        return new ReplicationGroupFilter();
    }

    /**
     * Create an instance of {@link ReplicationTargetInfo }
     * 
     */
    public ReplicationTargetInfo createReplicationTargetInfo() {
        return new ReplicationTargetInfo();
    }

    /**
     * Create an instance of {@link SmsAboutInfo }
     * 
     */
    public SmsAboutInfo createSmsAboutInfo() {
        return new SmsAboutInfo();
    }

    /**
     * Create an instance of {@link SmsProviderInfo }
     * 
     */
    public SmsProviderInfo createSmsProviderInfo() {
        return new SmsProviderInfo();
    }

    /**
     * Create an instance of {@link SmsProviderSpec }
     * 
     */
    public SmsProviderSpec createSmsProviderSpec() {
        return new SmsProviderSpec();
    }

    /**
     * Create an instance of {@link SmsReplicationFault }
     * 
     */
    public SmsReplicationFault createSmsReplicationFault() {
        return new SmsReplicationFault();
    }

    /**
     * Create an instance of {@link SmsTaskInfo }
     * 
     */
    public SmsTaskInfo createSmsTaskInfo() {
        return new SmsTaskInfo();
    }

    /**
     * Create an instance of {@link SourceGroupMemberInfo }
     * 
     */
    public SourceGroupMemberInfo createSourceGroupMemberInfo() {
        return new SourceGroupMemberInfo();
    }

    /**
     * Create an instance of {@link StorageAlarm }
     * 
     */
    public StorageAlarm createStorageAlarm() {
        return new StorageAlarm();
    }

    /**
     * Create an instance of {@link StorageArray }
     * 
     */
    public StorageArray createStorageArray() {
        return new StorageArray();
    }

    /**
     * Create an instance of {@link StorageCapability }
     * 
     */
    public StorageCapability createStorageCapability() {
        return new StorageCapability();
    }

    /**
     * Create an instance of {@link StorageContainer }
     * 
     */
    public StorageContainer createStorageContainer() {
        return new StorageContainer();
    }

    /**
     * Create an instance of {@link StorageContainerResult }
     * 
     */
    public StorageContainerResult createStorageContainerResult() {
        return new StorageContainerResult();
    }

    /**
     * Create an instance of {@link StorageContainerSpec }
     * 
     */
    public StorageContainerSpec createStorageContainerSpec() {
        return new StorageContainerSpec();
    }

    /**
     * Create an instance of {@link StorageFileSystem }
     * 
     */
    public StorageFileSystem createStorageFileSystem() {
        return new StorageFileSystem();
    }

    /**
     * Create an instance of {@link StorageLun }
     * 
     */
    public StorageLun createStorageLun() {
        return new StorageLun();
    }

    /**
     * Create an instance of {@link StoragePort }
     * 
     */
    public StoragePort createStoragePort() {
        return new StoragePort();
    }

    /**
     * Create an instance of {@link StorageProcessor }
     * 
     */
    public StorageProcessor createStorageProcessor() {
        return new StorageProcessor();
    }

    /**
     * Create an instance of {@link SyncInProgress }
     * 
     */
    public SyncInProgress createSyncInProgress() {
        return new SyncInProgress();
    }

    /**
     * Create an instance of {@link TestFailoverParam }
     * 
     */
    public TestFailoverParam createTestFailoverParam() {
        return new TestFailoverParam();
    }

    /**
     * Create an instance of {@link TooMany }
     * 
     */
    public TooMany createTooMany() {
        return new TooMany();
    }

}
