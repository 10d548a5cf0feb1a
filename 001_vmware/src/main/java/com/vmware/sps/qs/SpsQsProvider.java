/*
 * Connects SPS to QS through service proxies looked up with one shared static ProxyStrategy. It
 * runs queries and buffers their responses, reads named query definitions from an XML file, pulls
 * ids out of colon-separated strings or XML streams, registers and unregisters SPS as a provider,
 * and pushes create or delete Atom feed entries. createClient must run before executeQuery, the
 * registration methods, createAtomFeed, getTagManager and getVmomiClient, because they all read
 * the field it sets; getFeed alone fetches its own strategy. The server guid kept in
 * SpsConfiguration is shared state: registration may set it, and unregister and createAtomFeed
 * read it. main sets up the VMODL context and then registers, or unregisters by an explicit guid.
 */
package com.vmware.sps.qs;

import com.vmware.sps.fault.QsQueryException;
import com.vmware.sps.fault.QsRegistrationException;
import com.vmware.sps.util.SpsConfiguration;
import com.vmware.sps.util.XmlParser;
import com.vmware.vim.binding.dataservice.fault.AlreadyExistsFault;
import com.vmware.vim.binding.dataservice.provider.ProviderConfiguration;
import com.vmware.vim.binding.dataservice.provider.ProviderManager;
import com.vmware.vim.binding.dataservice.tagging.TagManager;
import com.vmware.vim.binding.impl.dataservice.provider.ProviderConfigurationImpl;
import com.vmware.vim.query.client.QueryDispatcher;
import com.vmware.vim.query.client.exception.ClientException;
import com.vmware.vim.query.client.provider.AtomFeedPoster;
import com.vmware.vim.query.client.provider.impl.FeedFactory;
import com.vmware.vim.query.core.provider.AtomFeedEntry;
import com.vmware.vim.query.core.provider.pull.PullAtomFeed;
import com.vmware.vim.query.core.provider.push.PushAtomFeed;
import com.vmware.vim.query.core.provider.push.PushAtomFeedEntry;
import com.vmware.vim.storage.common.qs.QsProxyStrategy;
import com.vmware.vim.storage.common.util.ProxyStrategy;
import com.vmware.vim.storage.common.util.ServiceProxyFactory;
import com.vmware.vim.storage.common.util.UUIDFactory;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vim.vmomi.core.types.VmodlContext;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URI;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class SpsQsProvider {
    /**
     * Separator used by the parseQSId overloads; for "a:b:c" the second-to-last part is "b".
     */
    private final static String QS_DELIMITER = ":";

    private final static String PRODUCT_NAME = "SPS";
    private final static String PRODUCT_TYPE = "atom_post";

    /**
     * Written by createClient and read by most service lookups below; stays null until
     * createClient runs.
     */
    private static ProxyStrategy _proxyStrategy = null;

    // For provider registration/unregistration
    private final static String PROPERTY_FILE_NAME = "sps.properties";
    /**
     * The key and default are passed to UUIDFactory.PropertyFileBased together with
     * sps.properties, but only when a provider is already registered.
     */
    private final static String PROPERTY_SERVER_GUID_KEY = "sps.serverGuid";
    private final static String PROPERTY_SERVER_GUID_DEFAULT = "##SPS_SERVER_GUID##";

    // Logging
    private static Log _logger = LogFactory.getLog(SpsQsProvider.class);

    /**
     * Call once before any method that reads _proxyStrategy; later calls replace the field with
     * QsProxyStrategy.getInstance() again.
     */
    public static ProxyStrategy createClient() {
        _proxyStrategy = QsProxyStrategy.getInstance();
        return _proxyStrategy;
    }

    private static QueryDispatcher.QueryResponse executeQuery(
            String query,
            String productNameSpace,
            Map<String, Object> extraOptions) throws ClientException {
        // The dispatcher is resolved on every call rather than cached.
        QueryDispatcher dispatcher =
            (QueryDispatcher) ServiceProxyFactory.getServiceObject(QueryDispatcher.class, "QueryDispatcher", _proxyStrategy);

        // Non-federated query, optionally restricted to one product; extra options override these
        Map<String, Object> options = new HashMap<String, Object>();
        // With a null productNameSpace no target-product option is set, so the query is not
        // limited to one product.
        if (productNameSpace != null) {
            options.put(QueryDispatcher.QueryOption.TARGET_SPECIFIC_PRODUCT.name(),  productNameSpace);
        }
        options.put(QueryDispatcher.QueryOption.FEDERATED.name(),  Boolean.FALSE);

        // Caller options are copied last, so a caller-supplied FEDERATED or
        // TARGET_SPECIFIC_PRODUCT key replaces the values set above.
        if (extraOptions != null) {
            Iterator<Map.Entry<String, Object>> it = extraOptions.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, Object> entry = it.next();
                options.put(entry.getKey(), entry.getValue());
            }
        }
        return dispatcher.query(query, options);
    }


    public static InputStream executeQueryAndGetInputStream(
            String query,
            String productNameSpace,
            Map<String, Object> extraOptions) throws QsQueryException {
        try {
            QueryDispatcher.QueryResponse res = executeQuery(query, productNameSpace, extraOptions);
            InputStream is = res.getResponseStream();
            // The whole response is read into memory. readLine strips line terminators and none
            // are added back, so a body of "<a>" newline "<b/>" newline "</a>" becomes
            // "<a><b/></a>".
            StringBuffer content = new StringBuffer();
            try {
                BufferedReader in
                    = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                String line = null;
                while ((line = in.readLine()) != null) {
                    content.append(line);
                }
            } finally {
                // Runs even if decoding or reading fails, so the response stream is released on
                // every path.
                is.close();
            }

            // Re-encoded as UTF-8, so callers must decode the returned bytes as UTF-8.
            return new ByteArrayInputStream(content.toString().getBytes("UTF-8"));
        } catch (ClientException e) {
            _logger.error ("Executing query failed: " + e);
            throw new QsQueryException("Executing query failed: ", e);
        } catch (IOException e) {
            _logger.error ("Executing query failed: " + e);
            throw new QsQueryException("Executing query failed: ", e);
        }
    }

    /**
     * Format of the query xml file
     * <Queries>
     *  <queryName1>
     *   <productNamespace/>
     *   <queryStr/>
     *  </queryName1>
     *  <queryName2>
     *  ...
     *  </queryName2>
     * </Queries>
     *
     * @param fileName name of the xml file containing all queries
     * @param queryName name of the query
     * @return QueryUnit
     * @throws QsQueryException
     */
    public static QueryUnit findQueryWithName(String fileName, String queryName) throws QsQueryException {
        try {
            XmlParser parser = new XmlParser();
            parser.loadResource(fileName);
            // queryName is pasted into the XPath path, so it must be a plain element name directly
            // under the Queries root.
            Node node = parser.getNode("/Queries/" + queryName, null);
            String productNamespace = parser.getString("productNamespace", node);
            String queryStr = parser.getString("queryStr", node);
            // Only the namespace and query text come from the file; the QueryUnit's first argument
            // is left null.
            return new QueryUnit(null, productNamespace, queryStr);
        }
        catch (Exception e) {
            _logger.error("Getting query element exception: " + e);
            throw new QsQueryException("Getting query element exception: ", e);
        }
    }

    /**
     * Moves the reader to the next start element, reads its "id" and "sourceId" attributes and
     * then moves the reader on to the following start element.
     *
     * @param reader
     * @return value of the "id" attribute
     * @throws XMLStreamException
     */
    private static String processItem(XMLStreamReader reader) throws XMLStreamException {
        // Always advances at least one event, then skips to the next start element or to the end
        // of the stream.
        reader.next();
        while (!reader.isStartElement() && reader.hasNext()) {
            reader.next();
        }
        String localName = reader.getLocalName();
        _logger.debug ("ProcessItem::LocaName is: " + localName);

        String moId = getAttributeVal(reader, "id");
        // The sourceId value is only logged; the caller receives just the id.
        String serverGuid = getAttributeVal(reader, "sourceId");

        _logger.debug("moId is: " + moId);
        _logger.debug("serverGuid is: " + serverGuid);

        // Moves on to the following start element, so the next call starts past the element whose
        // id was just read.
        reader.next();
        while (!reader.isStartElement() && reader.hasNext()) {
            reader.next();
        }
        return moId;
    }

    /**
     * Get the attribute value according to the attribute's local name
     *
     * @param reader
     * @param attribute
     * @return the attribute value, or null if not found
     */
    public static String getAttributeVal(XMLStreamReader reader, String attribute) {
        // for each attribute
        for (int i = 0; i < reader.getAttributeCount(); i++) {
            // Only the local part is compared, so a namespaced "qs:id" also matches "id"; the
            // first match wins.
            QName attrName = reader.getAttributeName(i);
            if (attrName.getLocalPart().equals(attribute)) {
                return reader.getAttributeValue(i);
            }
        }
        return null;
    }

    /**
     * Reads the "id" attribute of the next element and returns its second-to-last
     * colon-separated part.
     *
     * @param reader
     * @return the extracted id, or null if there is no id or it has fewer than two parts
     * @throws QsQueryException
     */
    public static String parseQSId(XMLStreamReader reader) throws QsQueryException {
        String result = null;
        try {
            // Advances the reader as described for processItem, even when null is returned below.
            String qsId = processItem(reader);
            if (qsId == null)
                return null;

            // For "x:vm-42:guid" the split gives three parts, so index 3 - 2 = 1 yields "vm-42";
            // an id with no colon yields null.
            String [] splitResult = qsId.split(QS_DELIMITER);
            if (splitResult.length < 2)
                return null;
            else {
                result = splitResult[splitResult.length - 2];
            }
        }
        catch (XMLStreamException e) {
            _logger.error("Parse QS id exception: " + e);
            throw new QsQueryException("Parse QS id exception: ", e);
        }
        return result;
     }

    /**
     * Returns the second-to-last colon-separated part of the given id.
     *
     * @param qsId
     * @return the extracted id, or null if qsId is null or has fewer than two parts
     */
    public static String parseQSId(String qsId) {
        // Same as parseQSId(qsId, 2), the second-to-last part.
        return parseQSId(qsId, 2);
     }

    /**
     * index counts back from the end: 1 gives the last part, 2 the one before. String.split drops
     * trailing empty strings, so "a:b:" splits to two parts and index 2 gives "a"; if index
     * exceeds the part count the result is null.
     */
    public static String parseQSId(String qsId, int index) {
        if (qsId == null) {
            return null;
        }

        String [] splitResult = qsId.split(QS_DELIMITER);
        if (splitResult.length < index) {
            return null;
        }
        else {
            return splitResult[splitResult.length - index];
        }
    }

    /**
     * Register SPS into QS
     */
    private static void registerSpsProvider() {
        if (_logger.isDebugEnabled()) {
            _logger.debug("registerSpsProvider");
        }

        try {
            // Existing registrations are looked up by the product name "SPS" before registering.
            ProviderManager providerManager = (ProviderManager) ServiceProxyFactory.getServiceObject(ProviderManager.class,
                    "ProviderManager", _proxyStrategy);
            BlockingFuture <ProviderConfiguration[]> providerConfFuture = new BlockingFuture <ProviderConfiguration[]>();
            providerManager.retrieveProviderConfigsByProduct(PRODUCT_NAME, providerConfFuture);
            // get blocks until the asynchronous call finishes; a failure surfaces as
            // ExecutionException, which the catch below unwraps.
            ProviderConfiguration[] configs = providerConfFuture.get();

            // If the SPS has already been registered into QS
            if (configs != null && configs.length >= 1) {
                // When several configurations exist, only the first is used.
                ProviderConfiguration config = configs[0];

                // The guid this factory derives from the property file settings and the registered
                // provider's uuid becomes the server guid that unregister and feed posting use
                // later.
                final UUIDFactory uuidFactory = new UUIDFactory.PropertyFileBased (
                        PROPERTY_FILE_NAME, PROPERTY_SERVER_GUID_KEY, PROPERTY_SERVER_GUID_DEFAULT,
                        config.getProviderUuid());
                SpsConfiguration.setServerGuid(uuidFactory.getServerGuid());

                if (_logger.isInfoEnabled()) {
                    _logger.info("SPS has already been registered into QS with uuid :" +
                            SpsConfiguration.getServerGuid());
                }
                // Thrown into this method's own catch, which wraps it as a QsRegistrationException
                // whose cause is this fault; register checks that cause to tell "already
                // registered" apart from real failures.
                throw new AlreadyExistsFault();
            }

            // Create and register a ProviderConfiguration for our provider
            ProviderConfiguration config = new ProviderConfigurationImpl();
            config.setProduct(PRODUCT_NAME);
            config.setProviderFeed(null);
            config.setProviderKind(PRODUCT_TYPE);
            config.setProviderUuid(SpsConfiguration.getServerGuid());
            BlockingFuture<Void> future = new BlockingFuture<Void>();
            providerManager.registerProvider(config, future);
            future.get();

            if (_logger.isDebugEnabled()) {
                _logger.debug("Provider added : " + SpsConfiguration.getServerGuid());
                _logger.debug("out of registerSpsProvider");
            }
        } catch (Exception e) {
            // Unwrapping means callers see the fault from the provider manager itself, such as
            // AlreadyExistsFault, instead of the ExecutionException wrapper.
            Exception cause = e;
            if (cause instanceof ExecutionException) {
                cause = (Exception)cause.getCause();
            }

            _logger.error("Failed to register SPS into QS:" + cause);
            // Not declared in the signature, so QsRegistrationException must be unchecked and
            // propagates straight through register.
            throw new QsRegistrationException("SP registration into QS failed: ", cause);
        }
    }

    /**
     * Register SPS into QS, re-registering it if it is already registered and
     * overwriting of QS data is enabled
     */
    public static void register() {
        // Read before the attempt so the finally block only clears the flag when it was set at the
        // start.
        boolean isOverWriteQsData = SpsConfiguration.isOverWriteQsData();

        try
        {
            registerSpsProvider();

            _logger.info("Successfully registering SPS into query service with provider GUID: " +
                    SpsConfiguration.getServerGuid());
        }
        catch (QsRegistrationException ex) {
            // On the already-registered path the server guid has just been set from the existing
            // provider, so unregister removes that provider and the second registration reuses the
            // same guid.
            if (ex.getCause() instanceof AlreadyExistsFault) {
                if (isOverWriteQsData) {
                    unregister();
                    // A failure here escapes the catch block uncaught, though the finally block
                    // still runs.
                    registerSpsProvider();

                    _logger.info("Successfully re-registering SPS into query service with provider GUID: " +
                            SpsConfiguration.getServerGuid());
                }
                else {
                    _logger.info("SPS has been registered into query service with provider GUID: " +
                            SpsConfiguration.getServerGuid());
                }
            }
            else {
                // Any other registration failure is passed on to the caller unchanged.
                throw ex;
            }
        }
        finally {
            // Even there is exception, need turn off the overWrite flag; otherwise, it may impact next
            // time SPS starts
            if (isOverWriteQsData) {
                // Cleared whether registration succeeded or threw, so overwriting happens at most
                // once per time the flag is enabled.
                SpsConfiguration.disableOverWriteQsData();

                _logger.info("Disable overWriteQsData, so restart SPS will not try to re-register SPS " +
                        "provider into QS when detecting provider has been registered.");
            }
        }
    }

    /**
     * Unregister SPS from QS
     *
     * @param providerUuid
     */
    private static void unregisterSpsProvider(String providerUuid) {
        if (_logger.isDebugEnabled()) {
            _logger.debug("unregisterSpsProvider");
        }

        try {
            BlockingFuture<Void> future = new BlockingFuture<Void>();
            ProviderManager providerManager = (ProviderManager) ServiceProxyFactory.getServiceObject(ProviderManager.class,
                    "ProviderManager", _proxyStrategy);
            // Same blocking future pattern as registration; errors are unwrapped and wrapped the
            // same way.
            providerManager.unregisterProvider(providerUuid, future);
            future.get();
            if (_logger.isDebugEnabled()) {
                _logger.debug("Provider removed : " + providerUuid);
            }
        } catch (Exception e) {
            Exception cause = e;
            if (cause instanceof ExecutionException) {
                cause = (Exception)cause.getCause();
            }

            _logger.error("Failed to unregister SPS into QS:" + cause);
            throw new QsRegistrationException("SP unregistration from QS failed: ", cause);
        }
    }

    /**
     * Unregister SPS from QS
     *
     */
    public static void unregister() {
        // Uses the guid held in SpsConfiguration, which registerSpsProvider may have replaced when
        // it found an existing provider.
        String providerUuid = SpsConfiguration.getServerGuid();

        unregisterSpsProvider(providerUuid);

        _logger.info("Successfully unregistering SPS from query service with provider GUID: " +
                providerUuid);
    }

    /**
     * Posts the document to QS as a created entry.
     *
     * @param document
     * @param uri resource identifier
     * @throws QsQueryException
     */
    public static void addContent(Document document, URI uri) throws QsQueryException {
        try {
            // One timestamp serves both the entry and the feed that wraps it.
            Calendar time = Calendar.getInstance();
            PushAtomFeedEntry entry =
                    FeedFactory.createPushAtomFeedEntry(uri, time, AtomFeedEntry.ChangeType.CREATE, null, document);
            createAtomFeed(entry, time);

            if (_logger.isDebugEnabled()) {
                _logger.debug("Document added document");
            }
        } catch (Exception e) {
            _logger.error("Failed to add XML document to QS:" + e);
            throw new QsQueryException("Adding XML document to query service xDB failed: ", e);
        }
    }

    /**
     * Posts a delete entry for the resource to QS.
     *
     * @param uri resource identifier
     * @throws QsQueryException
     */
    public static void deleteContent(URI uri) throws QsQueryException {
        try {
            Calendar time = Calendar.getInstance();
            // A DELETE entry carries no document, only the resource uri.
            PushAtomFeedEntry entry =
                    FeedFactory.createPushAtomFeedEntry(uri, time, AtomFeedEntry.ChangeType.DELETE, null, null);
            createAtomFeed(entry, time);
        } catch (Exception e) {
            _logger.error("Failed to delete XML document into QS:" + e);
            throw new QsQueryException("Deleting XML document from query service xDB failed: ", e);
        }
    }


    private static void createAtomFeed(PushAtomFeedEntry entry, Calendar time) throws ClientException {
        // Each post sends a single-entry feed whose source id is the server guid, so that guid
        // must be set before any content is pushed.
        List<PushAtomFeedEntry> entries = new LinkedList<PushAtomFeedEntry>();
        entries.add(entry);
        PushAtomFeed feed = FeedFactory.createPushAtomFeed(
                time, SpsConfiguration.getServerGuid(), entries.iterator());
        AtomFeedPoster atomFeedPoster =
                (AtomFeedPoster) ServiceProxyFactory.getServiceObject(AtomFeedPoster.class, "AtomFeedPoster", _proxyStrategy);
        atomFeedPoster.postFeed(feed);
    }

    /**
     * Construct a root Document node and return it.
     *
     * The naming convention of this root node is: TaskFault, ContainerViewFault, ...
     *
     *
     * @param type name of the root element
     * @param qsId value of the qs:id attribute
     * @param serializeString serialized XML content of the root element
     *
     * @return root node
     * @throws QsQueryException
     */
    public static Document getRootNode(String type, String qsId, String serializeString) throws QsQueryException {
        // The arguments are inserted unescaped, so they must already be valid XML text. For type
        // "TaskFault", qsId "t1" and serializeString "<a/>" the result is a TaskFault element with
        // qs:id="t1" wrapping "<a/>".
        String buff = String.format(
                " <%s xmlns=\"urn:vim25\" qs:id=\"%s\" "
                        + "xmlns:qs=\"urn:vmware:queryservice\" "
                        + "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" "
                        + "xmlns:xlink=\"http://www.w3.org/1999/xlink\" "
                        + "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">%s</%s>",
                type, qsId, serializeString, type);
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory
                    .newInstance();
            // Needed so the qs:id attribute is bound to the qs namespace declared on the same
            // element.
            factory.setNamespaceAware(true);
            // No DTDs, so no external entities can be resolved
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            // setFeature above throws ParserConfigurationException when the parser does not
            // support the feature, which ends in the catch below like any parse error.
            DocumentBuilder db = factory.newDocumentBuilder();

            return db.parse(new InputSource(new StringReader(buff)));
        } catch (Exception e) {
            _logger.error("Failed to parse the root XML document: " + e);
            throw new QsQueryException("Parsing the root of xml document tree failed: ", e);
        }
    }

    public static PullAtomFeed getFeed(long gen, String serverGuid) throws QsQueryException {
        // This local variable shadows the static field, so getFeed works without createClient and
        // leaves the field unchanged.
        ProxyStrategy _proxyStrategy = QsProxyStrategy.getInstance();

        QueryDispatcher dispatcher =
                (QueryDispatcher) ServiceProxyFactory.getServiceObject(QueryDispatcher.class, "QueryDispatcher", _proxyStrategy);

        try {
            // Pulls the feed registered under serverGuid for generation gen; client failures
            // become QsQueryException.
            return dispatcher.getProviderFeed(serverGuid, gen);
        } catch (ClientException e) {
            _logger.error("Failed to pull atom feed from QS:" + e);
            throw new QsQueryException("Getting PullAtomFeed from QS failed: ", e);
        }
    }


    public static TagManager getTagManager(){
        // Relies on _proxyStrategy already being set by createClient.
        return (TagManager) ServiceProxyFactory.getServiceObject(TagManager.class, "TagManager", _proxyStrategy);
    }

    public static Client getVmomiClient() {
        // Throws NullPointerException if createClient has not run, since the field is dereferenced
        // directly.
        return _proxyStrategy.getVmomiClient();
    }

    /**
     * Manually register SPS into QS, or unregister it with
     * "unregister <SPS_SERVER_GUID>"
     *
     * @param args
     * @throws Exception
     */
    public static void main(String[] args) throws Exception {
        // Initialize VMODL context with the given type packages
        boolean lazyInit = true;
        // Both binding packages are registered before any service proxy is created below.
        VmodlContext.initContext(
                new String[]{"com.vmware.vim.binding.vim","com.vmware.vim.binding.sps"}, lazyInit);

        // To build the vmomiClient
        createClient();

        // "unregister" needs a guid argument and calls unregisterSpsProvider directly, bypassing
        // the guid in SpsConfiguration; no arguments or any other first argument registers
        // instead.
        if (args.length > 0 && args[0].equals("unregister")) {
            if (args.length < 2) {
                _logger.error (" \n For unregister, please use \"java SpsQsProvider unregister <SPS_SERVER_GUID>\" \n");
                // Exits with status 1 when the guid is missing, before any service call is made.
                System.exit(1);
            }

            unregisterSpsProvider(args[1]);
        }
        else {
            register();
        }
    }
}
