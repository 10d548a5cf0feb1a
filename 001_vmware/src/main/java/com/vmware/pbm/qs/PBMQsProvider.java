/*
 * Maintains this provider's registration with the query service and pushes XML documents to it as
 * Atom feed entries that create, edit or delete content by URI. A constructor stores the provider
 * id, builds the provider configuration and, if asked, registers; the register, unregister and
 * lookup calls then use that id and configuration through the inherited client. Content methods
 * wrap XML fragments in a namespaced root element, parse them into DOM documents and post one feed
 * per call. Each remote call is tried at most twice, logging in again between tries only when the
 * first try fails with an authentication or security error.
 */
package com.vmware.pbm.qs;

import com.vmware.pbm.qs.exception.QsProviderRegistrationException;
import com.vmware.pbm.util.ExceptionUtil;
import com.vmware.pbm.util.PBMUtils;
import com.vmware.vim.binding.dataservice.fault.AlreadyExistsFault;
import com.vmware.vim.binding.dataservice.fault.NotFoundFault;
import com.vmware.vim.binding.dataservice.provider.ProviderConfiguration;
import com.vmware.vim.binding.impl.dataservice.provider.ProviderConfigurationImpl;
import com.vmware.vim.binding.vmodl.fault.SecurityError;
import com.vmware.vim.query.client.exception.ClientException;
import com.vmware.vim.query.client.exception.UnauthenticatedException;
import com.vmware.vim.query.client.provider.impl.FeedFactory;
import com.vmware.vim.query.core.provider.AtomFeedEntry;
import com.vmware.vim.query.core.provider.push.PushAtomFeed;
import com.vmware.vim.query.core.provider.push.PushAtomFeedEntry;
import com.vmware.vim.query.core.provider.push.PushEntryProperty;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Implements QS provider capabilities on top of the core QS provider API.
 */
public class PBMQsProvider extends PBMQsClient
{

   /**
    * Used as the namespace URI of edited property names and as the default namespace that
    * createRootNode puts on every wrapped root element, so the two stay in step.
    */
   private static final String PBM_NAMESPACE_PREFIX = "urn:pbm";
   private static final String _product = "PBM";
   /**
    * Set as the provider kind in the registration configuration, matching the way content reaches
    * the service here: feeds are posted to it rather than read from a provider feed.
    */
   private static final String _providerType = "atom_post";
   private static final String _schemaPath = "com/vmware/pbm/qs/schema/schema.xsd";

   /**
    * Built once by createProviderConfig during construction; registerPbmProvider sends it, so
    * registration only works after init has run.
    */
   private ProviderConfiguration  _config = null;
   /**
    * Sent with every register, unregister, lookup and posted feed, so one instance always speaks
    * for a single provider.
    */
   private String                 _providerUuid;

   private static Log _log = LogFactory.getLog(PBMQsProvider.class);

   /**
    * Relies on the no-argument superclass constructor to supply the client; with
    * attemptRegistration set, this constructor makes remote calls and can throw if the service
    * cannot be reached.
    */
   public PBMQsProvider(final String providerUuid, final boolean attemptRegistration)
   {
      init(providerUuid, attemptRegistration);
   }

   /**
    * Same as the other constructor, except that every remote call goes through the given client.
    */
   public PBMQsProvider(final String providerUuid, final boolean attemptRegistration, final AuthenticatingQsProviderClient client)
   {
      super(client);
      init(providerUuid, attemptRegistration);
   }

   /**
    * The configuration is built before any registration attempt because registerPbmProvider reads
    * _config.
    */
   private void init(final String providerUuid, final boolean attemptRegistration)
   {
      _providerUuid = providerUuid;
      createProviderConfig(_providerUuid);

      if (attemptRegistration)
      {
         registerPbmProviderIfNotAlreadyRegistered();
      }
   }

   /**
    * Closes the client without logging out first; close() does both.
    */
   public void destroy()
      throws Exception
   {
      getClient().close();
   }

   public String getProviderUuid()
   {
      return _providerUuid;
   }

   /**
    * Register the provider if not already registered
    */
   public void registerPbmProviderIfNotAlreadyRegistered()
   {
      // Makes two separate remote calls, a lookup and then a register; if another registration
      // happens between them, registerPbmProvider treats AlreadyExistsFault as success.
      if (isPbmProviderRegistered() == false)
      {
         registerPbmProvider();
      }
   }

   /**
    * Returns true when the service returns a configuration for this id and false when it returns
    * null. A lookup failure, including the 20-second wait running out, is logged and thrown. The
    * exception is unchecked, because registerPbmProviderIfNotAlreadyRegistered calls this method
    * without declaring it.
    */
   public boolean isPbmProviderRegistered()
         throws QsProviderRegistrationException
   {
      // Two passes at most: on pass 0 an authentication failure leads to a login and one more try;
      // on pass 1 every failure is thrown.
      for (int numRetries = 0; numRetries < 2; numRetries++)
      {
         try
         {
            final Future<ProviderConfiguration> f = new BlockingFuture<ProviderConfiguration>();
            getClient().getProviderManager().retrieveProviderConfig(_providerUuid, f);
            // If the wait times out, the TimeoutException is not an authentication error, so it is
            // thrown at once as a registration failure with no retry.
            ProviderConfiguration providerConfig = f.get(20, TimeUnit.SECONDS);
            return providerConfig != null;
         }
         catch (final Exception e)
         {
            /*
             * QS client might wrap the actual exception with
             * java.util.concurrent.ExecutionException
             */
            final Exception e1 = ExceptionUtil
                  .unwrapExecutionException(e);
            // The check uses the unwrapped cause, because a future may wrap a SecurityError inside
            // an ExecutionException.
            if (numRetries == 0
                  && (e1 instanceof SecurityError || e1 instanceof UnauthenticatedException))
            {
               getClient().login();
               // Retry the operation once.
               continue;
            }

            final String errorMsg = "Failed to fetch the provider registration configuration";
            _log.error(errorMsg, e1);
            throw new QsProviderRegistrationException(errorMsg, e1);
         }
      }

      return false;
   }

   /**
    * Register this provider with Query Service.  Used initially.
    */
   public void registerPbmProvider()
         throws QsProviderRegistrationException
   {
      if (_log.isDebugEnabled())
      {
         _log.debug("Registering PbmProvider with uuid: " + _providerUuid);
      }

      // Uses the same two-pass login-and-retry scheme as isPbmProviderRegistered; a break on
      // success or on AlreadyExistsFault ends the loop.
      for (int numRetries = 0; numRetries < 2; numRetries++)
      {
         try
         {
            final BlockingFuture<Void> future = new BlockingFuture<Void>();
            // Sends the configuration built at construction, which carries this provider's
            // product, kind and id.
            getClient().getProviderManager().registerProvider(_config, future);
            future.get(20, TimeUnit.SECONDS);
            _log.debug("Registered Query Service provider: "  + _providerUuid);
            break;
         }
         catch (final Exception e)
         {
            /*
             * QS client might wrap the actual exception with
             * java.util.concurrent.ExecutionException
             */
            final Exception e1 = ExceptionUtil.unwrapExecutionException(e);
            if (numRetries == 0
                  && (e1 instanceof SecurityError || e1 instanceof UnauthenticatedException))
            {
               getClient().login();
               // Retry the operation once.
               continue;
            }

            // A provider that is already registered counts as success, so calling this method
            // twice is harmless.
            if (e1 instanceof AlreadyExistsFault)
            {
               _log.info("Provider metadata already registered with QueryService");
               break;
            }

            final String errorMsg = "Failed to add a provider: " + _providerUuid;
            _log.error(errorMsg, e1);
            throw new QsProviderRegistrationException(errorMsg, e1);
         }
      }
   }

   /**
    * A provider that is not registered is treated as success and the method returns quietly; other
    * failures after the retry are thrown without being logged here.
    */
   public void unregisterPbmProvider()
         throws QsProviderRegistrationException
   {
      for (int numRetries = 0; numRetries < 2; numRetries++)
      {
         try
         {
            final BlockingFuture<Void> future = new BlockingFuture<Void>();
            getClient().getProviderManager().unregisterProvider(_providerUuid, future);
            future.get(20, TimeUnit.SECONDS);
            _log.debug("Unregistered Query Service provider: " + _providerUuid);
            break;
         }
         catch (final Exception e)
         {
            /*
             * QS client might wrap the actual exception with
             * java.util.concurrent.ExecutionException
             */
            final Exception e1 = ExceptionUtil
                  .unwrapExecutionException(e);

            // we can't unregister it if it isn't registered to begin with. 
            if (e1 instanceof NotFoundFault)
            {
               if (_log.isDebugEnabled())
               {
                     _log.debug("QS Provider not registered, can't unregister: " + _providerUuid);
               }
               return; // suppress
            }

            // NotFoundFault is checked first, so a missing provider never triggers a login even on
            // pass 0.
            if (numRetries == 0
                  && (e1 instanceof SecurityError || e1 instanceof UnauthenticatedException))
            {
               getClient().login();
               // Retry the operation once.
               continue;
            }

            throw new QsProviderRegistrationException("Failed to unregister QS provider: " + _providerUuid, e1);
         }
      }
   }

   /**
    * Drops all the documents of this provider from QS: the provider is unregistered, which
    * removes its content, and registered again empty, ready for a full sync.
    */
   public void resetProviderContent()
         throws QsProviderRegistrationException
   {
      // The order matters: registering first would hit AlreadyExistsFault and keep the old
      // content. If unregistering throws, registering is skipped.
      unregisterPbmProvider();
      registerPbmProvider();
   }


   /**
    * Add a new Document
    * 
    * @param document
    * @param uri
    */
   public void addContent(Document document, URI uri)
   {
      try
      {
         if (_log.isDebugEnabled())
         {
            String content = dumpDocument(document);
            _log.debug("Document add: uri=" + uri + " provider=" + _providerUuid
                  + " document=" + content);
         }

         // One timestamp serves both the entry and its feed, so the two always carry the same
         // time.
         final Calendar time = Calendar.getInstance();
         final PushAtomFeedEntry entry =
               FeedFactory.createPushAtomFeedEntry(uri, time,
                     AtomFeedEntry.ChangeType.CREATE, null, document);

         // Posts a feed holding this single CREATE entry; a null property list is passed because a
         // create sends the whole document.
         createAtomFeed(entry, time);

         if (_log.isDebugEnabled())
         {
            _log.debug("Document was added successfully. uri="
                  + uri + " provider=" + _providerUuid);
         }
      }
      catch (TransformerException te)
      {
         _log.error("Document transformation exception while adding document");
         throw new RuntimeException(te);
      }
      catch (ClientException ce)
      {
         _log.error("Client exception while adding document");
         throw new RuntimeException(ce);
      }
      catch (Exception ex)
      {
         // Every failure, checked or not, reaches the caller as a RuntimeException, so this method
         // declares no checked exceptions.
         _log.error("Exception while adding document", ex);
         throw new RuntimeException(ex);
      }
   }

   /**
    * Edit the content of the document
    * 
    * @param document
    * @throws Exception
    */
   public void editContent(Document document, URI uri, String[] props) throws Exception
   {
      // Unlike addContent, only transformer and client errors are wrapped here; any other
      // exception from posting passes through unchanged under the throws clause.
      try
      {
         if (_log.isDebugEnabled())
         {
            String content = dumpDocument(document);
            _log.debug("Document edit: uri=" + uri + " provider=" + _providerUuid
                  + " document=" + content);
         }

         final Calendar time = Calendar.getInstance();

         // Each name becomes a QName in the urn:pbm namespace stamped with the edit time; for
         // example props {"name","rules"} give two entries. An empty array gives an empty list,
         // and a null array fails in the loop.
         final List<PushEntryProperty> propList = new ArrayList<PushEntryProperty>();
         for (String prop : props)
         {
             propList.add( FeedFactory.createPushEntryProperty(new QName(PBM_NAMESPACE_PREFIX, prop), time));
         }
         // The EDIT entry carries both the changed property names and the full document.
         final PushAtomFeedEntry entry =
            FeedFactory.createPushAtomFeedEntry(uri, time,
                  AtomFeedEntry.ChangeType.EDIT, propList, document);

         createAtomFeed(entry, time);

         if (_log.isDebugEnabled())
         {
            _log.debug("Document was edited successfully" + uri
                  + " provider=" + _providerUuid);
         }
         
      }
      catch (TransformerException te)
      {
         _log.error("Document transformation exception while adding document");
         throw new RuntimeException(te);
      }
      catch (ClientException ce)
      {
         _log.error("Client exception while editing document");
         throw new RuntimeException(ce);
      }
   }

   /**
    * Delete the document from query service
    * 
    * @param uri
    * @throws Exception
    */
   public void deleteContent(URI uri) throws Exception
   {
      try
      {
         _log.debug("Document delete: uri=" + uri + " provider=" + _providerUuid);

         // A DELETE entry needs only the URI and time, so both the property list and the document
         // are null.
         final Calendar time = Calendar.getInstance();
         final PushAtomFeedEntry entry = 
            FeedFactory.createPushAtomFeedEntry(uri, time,
                                                AtomFeedEntry.ChangeType.DELETE, 
                                                null,
                                                null);

         createAtomFeed(entry, time);

         _log.debug("Document was deleted successfully. uri="
               + uri + " provider=" + _providerUuid);
      }
      catch (TransformerException te)
      {
         _log.error("Data transoformation exception while deleting document");
         // The original exception is rethrown after logging, not wrapped, so callers see the real
         // type.
         throw te;
      }
      catch (ClientException ce)
      {
         _log.error("Client exception while deleting document");
         throw ce;
      }
   }

   /*
    * Delete multiple documents from query service with a single feed.
    */
   public void deleteContent(List<URI> uriList) throws Exception
   {
      // Sends every deletion in one posted feed, so the whole batch shares one timestamp and one
      // network call. An empty list still posts a feed with no entries.
      try
      {
         if (_log.isDebugEnabled())
         {
            _log.debug("Document delete: uri=" + uriList + " provider=" + _providerUuid);
         }

         final Calendar time = Calendar.getInstance();
         List<PushAtomFeedEntry> entries = new ArrayList<PushAtomFeedEntry>();

         // Entries keep the list's order, and a duplicate URI gives a duplicate DELETE entry.
         for (URI uri : uriList)
         {
            final PushAtomFeedEntry entry =
               FeedFactory.createPushAtomFeedEntry(uri, time, 
                                                   AtomFeedEntry.ChangeType.DELETE, 
                                                   null, 
                                                   null);
            entries.add(entry);
         }

         createAtomFeed(entries, time);

         if (_log.isDebugEnabled())
         {
            _log.debug("Document was deleted successfully. uri="
                  + uriList + " provider=" + _providerUuid);
         }
      }
      catch (TransformerException te)
      {
         _log.error("Data transoformation exception while deleting document");
         throw te;
      }
      catch (ClientException ce)
      {
         _log.error("Client exception while deleting document");
         throw ce;
      }
   }

   /**
    * Creates an AtomFeed with given PushAtomFeedEntry.
    * 
    * @param entry
    * @param time
    * @throws Exception
    */
   private void createAtomFeed(PushAtomFeedEntry entry, Calendar time)
      throws Exception
   {
      // Puts the single entry in a one-element list so the feed factory can take an iterator.
      final List<PushAtomFeedEntry> entries = new LinkedList<PushAtomFeedEntry>();
      entries.add(entry);
      // The feed is built once before the retry loop, so a retry posts the same feed object.
      PushAtomFeed feed = FeedFactory.createPushAtomFeed(time, _providerUuid, entries.iterator());

      for (int numRetries = 0; numRetries < 2; numRetries++)
      {
         try
         {
            getClient().getAtomFeedPoster().postFeed(feed);
            break;
         }
         catch (final Exception e)
         {
            // postFeed is called directly, not through a future, so the exception is tested as
            // thrown without unwrapping. A second authentication failure, like any other error, is
            // rethrown.
            if (numRetries == 0
                  && (e instanceof SecurityError || e instanceof UnauthenticatedException))
            {
               getClient().login();
               // Retry the operation once.
               continue;
            }
            throw e;
         }
      }
   }

   private void createAtomFeed(List<PushAtomFeedEntry> entries, 
                                 Calendar time)
      throws Exception
   {
      // Same as the single-entry overload but for a prepared list; the posting and retry logic is
      // identical.
      final PushAtomFeed feed =
         FeedFactory.createPushAtomFeed(time, _providerUuid, entries.iterator());

      for (int numRetries = 0; numRetries < 2; numRetries++)
      {
         try
         {
            getClient().getAtomFeedPoster().postFeed(feed);
            break;
         }
         catch (final Exception e)
         {
            if (numRetries == 0
                  && (e instanceof SecurityError || e instanceof UnauthenticatedException))
            {
               getClient().login();
               // Retry the operation once.
               continue;
            }
            throw e;
         }
      }
   }

   /**
    * Wraps an XML fragment in a root element named by type, declaring urn:pbm as the default
    * namespace along with the qs, vim25, xsi, xlink and xsd prefixes the fragment may use. For
    * example type "Profile", qsId "p1" and fragment "<a/>" give <Profile xmlns="urn:pbm"
    * qs:id="p1" ...><a/></Profile>.
    */
   private Document createRootNode(String type, String qsId,
         String serializeString)
   {
      // The values go into the markup as given: qsId lands inside a quoted attribute and the
      // fragment as child markup, so the fragment must be well formed and use only the declared
      // prefixes, or parsing fails.
      String buff =
         String
         .format(
               " <%s xmlns=\"urn:pbm\" qs:id=\"%s\" xmlns:vim25=\"urn:vim25\" xmlns:qs=\"urn:vmware:queryservice\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xlink=\"http://www.w3.org/1999/xlink\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">%s</%s>",
               type, qsId, serializeString, type);
      // Parsing the assembled string checks the result: a malformed fragment fails here with a
      // RuntimeException instead of reaching the service.
      return readDocument(new StringReader(buff));
   }

   /**
    * Parse and configuration errors are logged and rethrown as RuntimeException, so callers never
    * get a null Document.
    */
   private Document readDocument(Reader reader)
   {
      Document doc = null;
      try
      {
         // A new factory is created on each call, so no parser state is shared between calls.
         DocumentBuilderFactory builderFactory =
            DocumentBuilderFactory.newInstance();
         // Namespace awareness is needed so that the qs:id attribute and the urn:pbm elements are
         // parsed as namespaced names.
         builderFactory.setNamespaceAware(true);
         // external entities and DTDs are never resolved
         builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
         builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
         builderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
         DocumentBuilder db = builderFactory.newDocumentBuilder();
         doc = db.parse(new InputSource(reader));
      }
      catch (ParserConfigurationException e)
      {
         _log.error("Parse Exception ", e);
         throw new RuntimeException(e);
      }
      catch (SAXException e)
      {
         _log.error("SAXException ", e);
         throw new RuntimeException(e);
      }
      catch (IOException e)
      {
         _log.error("IOException ", e);
         throw new RuntimeException(e);
      }
      return doc;
   }

   public void addContent(String docNodeUniqueId, Reader reader)
         throws URISyntaxException
   {
      // Java evaluates the arguments left to right, so the reader is parsed before the id is
      // checked; a bad id then throws URISyntaxException after the parse has been done.
      addContent(readDocument(reader), new URI(docNodeUniqueId));
   }

   /**
    *
    * Writes document in Pbm namespace
    *
    * @param docNodeUniqueId
    * @param docRootLabel
    * @param serializedContentXML
    */
   public void addContent(String docNodeUniqueId, String docRootLabel,
         String serializedContentXML)
   {
      // The id serves twice: as the qs:id attribute on the root and as the document URI in the
      // feed. Any failure, from parsing, from the URI or from posting, is logged with the label
      // and rethrown unchecked.
      try
      {
         final Document rootNode =
            createRootNode(docRootLabel, docNodeUniqueId,
                  serializedContentXML);
         addContent(rootNode, new URI(docNodeUniqueId));
      }
      catch (Exception e)
      {
         _log.error(
               "Exception while writing document content for document: "
               + docRootLabel + " to query service",
               e);
         throw new RuntimeException(e);
      }
   }

   /**
    * Edit the document content for given uri.
    * 
    * @param docNodeUniqueId
    * @param docRootLabel
    * @param serializedContentXML
    */
   public void editContent(String docNodeUniqueId, String docRootLabel,
         String serializedContentXML, String[] props)
   {
      // Builds the document the same way as the three-argument addContent, then sends it as an
      // EDIT naming the changed properties; every failure is rethrown unchecked.
      try
      {
         final Document rootNode =
            createRootNode(docRootLabel, docNodeUniqueId,
                  serializedContentXML);
         editContent(rootNode, new URI(docNodeUniqueId), props);
      }
      catch (Exception e)
      {
         _log.error("Exception while updating document content for document "
                  + docRootLabel
                  + " to query service: docRootLabel=" + docRootLabel
                  , e);
         throw new RuntimeException(e);
      }
   }

   @Override
   public void close()
   {
      try
      {
         // A failed logout is only logged, so that closing the client in the finally block still
         // happens.
         getClient().getAuthenticationManager().logout();
      }
      catch (ClientException ce)
      {
         _log.error("Provider failed to log out from QueryService", ce);
      }
      finally
      {
         getClient().close();
      }
   }

   /**
    * Fills in the product, kind and id; the provider feed is null because content is pushed to the
    * service, not read from a feed.
    */
   private void createProviderConfig(String providerUuid)
   {
      try
      {
         _config = new ProviderConfigurationImpl();
         _config.setProduct(_product);
         _config.setProviderFeed(null);
         _config.setProviderKind(_providerType);
         // only checks that the schema path is a valid URI; no schema is set on the configuration
         new URI(_schemaPath);
         _config.setProviderUuid(providerUuid);
      }
      catch (URISyntaxException ex)
      {
         throw new RuntimeException("Error creating provider configuration", ex);
      }
   }

   /**
    * This will retrieve the configs for all Registered PBM Providers with Query Service<br>
    *
    * @return
    * @throws QsProviderRegistrationException
    */
   public static ProviderConfiguration[] retrieveAllRegisteredPBMProviders()
         throws QsProviderRegistrationException
   {
      // Stays null if the service returns null; callers check for that.
      ProviderConfiguration[] providerConfigs = null;

      for (int numRetries = 0; numRetries < 2; numRetries++)
      {
         try
         {
            Future<ProviderConfiguration[]> f = new BlockingFuture<ProviderConfiguration[]>();
            // A static method has no instance client, so it goes through the QsGateway singleton
            // and logs that in again on an authentication failure.
            QsGateway.getInstance().getProviderManager().retrieveProviderConfigsByProduct(_product, f);
            providerConfigs = f.get(20, TimeUnit.SECONDS);
            break;
         }
         catch (final Exception e)
         {
            /*
             * QS client might wrap the actual exception with
             * java.util.concurrent.ExecutionException
             */
            final Exception e1 = ExceptionUtil
                  .unwrapExecutionException(e);
            if (numRetries == 0
                  && (e1 instanceof SecurityError || e1 instanceof UnauthenticatedException))
            {
               QsGateway.getInstance().login();
               // Retry the operation once.
               continue;
            }

            final String errorMsg = "Failed to retrieve configurations for all registered providers";
            _log.error(errorMsg, e1);
            throw new QsProviderRegistrationException("Failed to retrieve configurations for all registered providers", e1);
         }
      }

      // Either the configurations returned on a successful pass, possibly null, or nothing at all
      // because an exception was thrown.
      return providerConfigs;
   }

   /**
    * Looks up every provider registered for this product and unregisters each one in turn. Nothing
    * happens when none are found.
    */
   public static void unregisterAllPBMProviders() throws Exception
   {
      ProviderConfiguration[] providerConfigs = retrieveAllRegisteredPBMProviders();

      if (providerConfigs != null && providerConfigs.length > 0)
      {
         // A retry starts again from the first configuration, so providers unregistered before the
         // failure are asked again.
         for (int numRetries = 0; numRetries < 2; numRetries++)
         {
            try
            {
               for (ProviderConfiguration config : providerConfigs)
               {
                  final Future<Void> fup = new BlockingFuture<Void>();
                  QsGateway.getInstance().getProviderManager().unregisterProvider(config.getProviderUuid(), fup);
                  // Waits for each unregistration with no time limit, unlike the 20-second waits
                  // elsewhere.
                  fup.get();
               }
               break;
            }
            catch (final Exception e)
            {
               /*
                * QS client might wrap the actual exception with
                * java.util.concurrent.ExecutionException
                */
               final Exception e1 = ExceptionUtil
                     .unwrapExecutionException(e);
               if (numRetries == 0
                     && (e1 instanceof SecurityError || e1 instanceof UnauthenticatedException))
               {
                  QsGateway.getInstance().login();
                  // Retry the operation once.
                  continue;
               }

               final String errorMsg = "Failed to retrieve configurations for all registered providers";
               _log.error(errorMsg, e1);
               throw new QsProviderRegistrationException("Failed to retrieve configurations for all registered providers", e1);
            }
         }
      }
   }

   /**
    * Get the Query Providers of this server whose ids start with the given prefix
    *
    * @param providerIdPrefix
    * @return
    */
   public static Map<String, PBMQsProvider> retrieveProviderInfo(String providerIdPrefix)
   {
      // A lookup failure is thrown out of this method unchecked.
      ProviderConfiguration[] providerConfigs = retrieveAllRegisteredPBMProviders();
      Map<String, PBMQsProvider> providers = new HashMap<String, PBMQsProvider>();

      if (providerConfigs != null)
      {
         for (ProviderConfiguration providerConfig : providerConfigs)
         {
            // A configuration matches only if its id both starts with the prefix and contains this
            // server's guid. For example, with prefix "pbm-", the id "pbm-<guid>-1" matches and
            // "pbm-other-1" does not.
            if (providerConfig.getProviderUuid().startsWith(providerIdPrefix)
                  && providerConfig.getProviderUuid().contains(PBMUtils.getServerGuid()))
            {
               // Passing false means no registration call is made; the instance only wraps the id,
               // using the default client.
               PBMQsProvider provider = new PBMQsProvider(providerConfig.getProviderUuid(), false);
               // The map is keyed by provider id, so a repeated id replaces the earlier instance.
               providers.put(providerConfig.getProviderUuid(), provider);
               _log.debug("Found provider: " + providerConfig.getProviderUuid()
                     + " registered with Query service");
            }
         }
      }
      return providers;
   }

   /**
    * Pretty-prints the document as UTF-8 XML with a declaration, for debug logs only; it returns
    * null on any failure, so the log then shows "null" instead of failing the caller.
    */
   private static String dumpDocument(Document doc)
   {
      try
      {
         TransformerFactory tf = TransformerFactory.newInstance();
         Transformer transformer = tf.newTransformer();
         transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
         transformer.setOutputProperty(OutputKeys.METHOD, "xml");
         transformer.setOutputProperty(OutputKeys.INDENT, "yes");
         transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
         // The Apache xslt property sets the indent to four spaces; a transformer that does not
         // support it still produces output, just without that indent width.
         transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");

         StringWriter output = new StringWriter();
         transformer.transform(new DOMSource(doc), new StreamResult(output));

         return(output.toString());
      }
      catch (Exception e)
      {
         _log.error("Failed to dump document to string");
         return null;
      }
   }
}
