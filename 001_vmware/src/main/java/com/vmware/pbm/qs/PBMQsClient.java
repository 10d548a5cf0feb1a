/*
 * Wraps a query service provider client to fetch change feeds and run queries. The client is
 * either given to the constructor or, with the no-argument constructor, taken from the QsGateway
 * singleton on first use through double-checked locking on a volatile field. Feed fetches turn a
 * ClientException into a FeedAcquisitionException. Queries retry once after logging in again when
 * the server reports the caller unauthenticated, and any other failure comes out as a
 * RuntimeException. With trace logging on, a query's response is read in full, logged and returned
 * as a new in-memory stream.
 */
package com.vmware.pbm.qs;

import com.vmware.pbm.qs.exception.FeedAcquisitionException;
import com.vmware.pbm.util.PBMUtils;
import com.vmware.vim.query.client.PropertyFilterSpec;
import com.vmware.vim.query.client.QueryDispatcher;
import com.vmware.vim.query.client.ValueFilterSpec;
import com.vmware.vim.query.client.exception.ClientException;
import com.vmware.vim.query.client.exception.UnauthenticatedException;
import com.vmware.vim.query.core.provider.content.ContentAtomFeed;
import com.vmware.vim.query.core.provider.pull.PullAtomFeed;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * PBMQsClient is the wrapper for underlying Query Service (QS) client API. This class is
 * responsible for getting changes in the pbm object space since a given generation and
 * for executing queries against QS.
 */
public class PBMQsClient {
   private static final Log _logger;

   /**
    * Volatile so that the double-checked initialization in getClient publishes a fully set
    * reference to other threads.
    */
   private volatile AuthenticatingQsProviderClient _client;

   static {
      _logger = LogFactory.getLog(PBMQsClient.class);
   }

   public PBMQsClient() {
   }

   public PBMQsClient(AuthenticatingQsProviderClient client) {
      PBMUtils.assertArgNotNull(client, "client");
      _client = client;
   }

   protected AuthenticatingQsProviderClient getClient() {
      // The first check, without a lock, keeps the common path lock-free. The second check under
      // the lock stops two threads from both fetching the gateway.
      if (_client == null) {
         synchronized (this) {
            if (_client == null) {
               _client = QsGateway.getInstance();
            }
         }
      }
      return _client;
   }

   public void close() {
      // On a client that was never used, this first resolves it from the gateway and then closes
      // it.
      getClient().close();
   }

   /**
    * Gets all the updates of an object, after the given generation of the given object space
    * ,and retrieve the specified properties.
    * 
    * @param gen
    * @param propertySpec
    * @param serverGuid
    * @return PullAtomFeed representing the changes.
    */

   public PullAtomFeed getPullAtomFeed(long gen, PropertyFilterSpec propertySpec,
         String serverGuid) throws FeedAcquisitionException {

      QueryDispatcher dispatcher = getClient().getQueryDispatcher();
      try {
         // On failure, serverGuid, spec and gen are logged, and the original ClientException is
         // kept as the cause of the FeedAcquisitionException.
         return dispatcher.getProviderFeed(serverGuid, propertySpec, gen);
      } catch (ClientException e) {
         _logger.error("Failed to pull atom feed from QS with serverGuid: " + serverGuid
                 + " , property spec: " + propertySpec + " and gen no: " + gen, e);
         throw new FeedAcquisitionException("Getting PullAtomFeed from QS failed: ", e);
      }
   }

   /**
    * Get all the objects updated at the specified generation. Retrieve the corresponding
    * property objects.
    * 
    * @param gen
    * @param valueFilterSpec
    * @param providerUuid
    * @return ContentAtomFeed - the changes for the given generation.
    */

   public ContentAtomFeed getContentAtomFeed(long gen,
         ValueFilterSpec valueFilterSpec, String providerUuid) throws FeedAcquisitionException {
      QueryDispatcher dispatcher = getClient().getQueryDispatcher();
      try {
         // The trailing true is passed straight to the dispatcher. Failures are logged and wrapped
         // the same way as in getPullAtomFeed.
         return dispatcher.getProviderContentFeed(providerUuid, valueFilterSpec, gen, true);
      } catch (ClientException e) {
         _logger.error("Failed to get content atom feed from QS with providerUuid: "
            + providerUuid + " , value filter spec: " + valueFilterSpec + " and gen no: " + gen,
            e);
         throw new FeedAcquisitionException("Getting ContentAtomFeed from QS failed: ", e);
      }
   }

   public InputStream executeQueryWithOptions(String targetDocument,
         String[] requestedProperty, Map<String, Object> options) {
      // A null or empty target document, or a null property array, returns null without any query,
      // so callers must handle a null stream. For example, an empty document name gives null.
      if (targetDocument == null || targetDocument.isEmpty() || requestedProperty == null) {
         return null;
      }
      // QsUtils builds the query text, which then takes the same retry path as a raw query.
      String query = QsUtils.getActualQuery(targetDocument, requestedProperty);
      return executeNakedQueryWithOptions(query, options);
   }

   public InputStream executeNakedQueryWithOptions(String query, Map<String, Object> options) {
      InputStream is = null;

      // The options map must hold a non-empty TARGET_SPECIFIC_PRODUCT entry. The assert checks
      // this only when assertions are enabled.
      String product =
            (String) options.get(QueryDispatcher.QueryOption.TARGET_SPECIFIC_PRODUCT.name());
      assert product != null && product.length() > 0;

      int numRetries = 0;
      // At most two attempts. Attempt 0 fails unauthenticated, so login runs and numRetries
      // becomes 1. If attempt 1 fails the same way, it is logged and rethrown, as is any other
      // exception on either attempt, and checked exceptions are wrapped in RuntimeException.
      while (numRetries < 2) {
         try {
            QueryDispatcher dispatcher = getClient().getQueryDispatcher();
            if (_logger.isTraceEnabled()) {
               _logger.trace("Query string: " + query);
            }
            QueryDispatcher.QueryResponse response = dispatcher.query(query, options);
            // A null response leaves the stream null, and null is returned.
            if (response != null) {
               is = response.getResponseStream();
            }
            break;
         } catch (Exception e) {
            /*
             * Retry if the server tells client to login. This should happen only once and never
             * twice.
             */
            if ((numRetries == 0) && (e instanceof UnauthenticatedException)) {
               // If login throws, its exception leaves the method at once and no second attempt is
               // made.
               getClient().login();
               numRetries++;
               continue;
            } else {
               _logger.error("Query execution failure: " + query, e);
               if (e instanceof RuntimeException) {
                  throw (RuntimeException) e;
               } else {
                  throw new RuntimeException(e);
               }
            }
         }
      }

      // Under trace logging only, the response is drained into memory for the log and the original
      // stream is closed. A UTF-8 copy is returned in its place, in which each line ends with the
      // platform line separator, including the last.
      if (is != null && _logger.isTraceEnabled()) {
         StringBuffer content = new StringBuffer();
         try {
            BufferedReader in = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            String line = null;
            while ((line = in.readLine()) != null) {
               content.append(line);
               content.append(System.getProperty("line.separator"));
            }
         } catch (Exception ex) {
            // A read failure is logged, and whatever was read up to then is still returned as the
            // copy.
            _logger.error("Caught exception while reading InputStream", ex);
         } finally {
            try {
               is.close();
            } catch (Exception ex) {
               // ignore
            }
         }
         _logger.trace("Query results : " + content.toString());
         is = new ByteArrayInputStream(content.toString().getBytes(Charset.forName("UTF-8")));
      }
      return is;
   }
}
