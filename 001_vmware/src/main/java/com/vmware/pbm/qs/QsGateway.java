package com.vmware.pbm.qs;

import com.vmware.cis.authorization.client.AuthorizationServiceClient;
import com.vmware.cis.ol.client.ObjectServiceLocator;
import com.vmware.pbm.qs.exception.AuthenticationException;
import com.vmware.pbm.qs.exception.QsClientCreationException;
import com.vmware.pbm.util.Properties;
import com.vmware.vim.binding.dataservice.ServiceInformation;
import com.vmware.vim.binding.dataservice.accesscontrol.AuthorizationService;
import com.vmware.vim.binding.dataservice.accesscontrol.internal.AuthorizationServiceInternal;
import com.vmware.vim.binding.dataservice.provider.ProviderManager;
import com.vmware.vim.binding.dataservice.tagging.TagManager;
import com.vmware.vim.query.client.AuthenticationStrategy;
import com.vmware.vim.query.client.Client;
import com.vmware.vim.query.client.ClientFactory;
import com.vmware.vim.query.client.QueryAuthenticationManager;
import com.vmware.vim.query.client.QueryDispatcher;
import com.vmware.vim.query.client.exception.ClientException;
import com.vmware.vim.query.client.exception.ServiceUnavailableException;
import com.vmware.vim.query.client.exception.UnauthenticatedException;
import com.vmware.vim.query.client.provider.AtomFeedPoster;
import com.vmware.vim.query.client.provider.ProviderClient;
import com.vmware.vim.query.client.provider.ProviderClientFactory;
import com.vmware.vim.query.client.provider.impl.ProviderClientFactoryImpl;
import com.vmware.vim.storage.common.fault.QsConnectionException;
import com.vmware.vim.storage.common.qs.QsClientConfiguration;
import com.vmware.vim.storage.common.qs.QsInfoProvider;
import com.vmware.vim.storage.common.task.TaskDecoratorUtil;
import com.vmware.vim.storage.common.task.delay.Delay;
import com.vmware.vim.storage.common.util.ExceptionUtil;
import com.vmware.vim.storage.common.util.ServiceSolutionUser;

import java.net.URI;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>
 * The gateway class that provides connection to the query service.
 * </p>
 *
 * <p>
 * QsGateway class is a singleton. It caches the QS client and authentication
 * state in itself and automatically performs re-authentication when needed.
 * This class delegates its authenticated operations to an underlying provider
 * client.
 * QsGateway also limits the number of simultaneous logins to the QueryService
 * to one and keeps track of the current authentication attempt. If a method
 * needs to perform an authenticated call to QueryService, it may first ensure
 * that authentication has finished successfully: if it hasn't, the method call
 * will block until authentication has successfully finished, or there has been
 * an error during authentication.
 * </p>
 */
@SuppressWarnings("serial")
public class QsGateway implements AuthenticatingQsProviderClient {

  /** Logging */
  private static final Log _logger = LogFactory.getLog(QsGateway.class);

  /** Maximum number of seconds to await authentication to complete */
  private static final long DEFAULT_TIMEOUT_IN_SECONDS = 20;

  /** The inner query service client that handles the actual authentication */
  private transient ProviderClient _client;

  /** Holds the ongoing authentication task */
  private final transient AuthenticationTaskHolder _ongoingAuthentication = new AuthenticationTaskHolder();

  // Keep the number of performedLogin
  private transient AtomicLong numberOfPerformedLogins = new AtomicLong(0);

  /** The Bill Pugh singleton */
  private static final class QsGatewayInstanceHolder {

    /** The singleton */
    static final QsGateway _instance = new QsGateway();
  }

  /** Constructor */
  private QsGateway() throws QsClientCreationException {
    try {
      // Any failure while looking up the address or connecting is rethrown as
      // QsConnectionException. Because this runs inside the holder's static initializer, the first
      // getInstance() call would fail with an initialization error.
      QsInfoProvider.QsInfo qsData = QsInfoProvider.getQsInfo();
      String qsURI = qsData.getUri().toString();

      // Create the provider client
      ProviderClientFactory clientFactory = new ProviderClientFactoryImpl();
      init(qsURI, clientFactory);
    } catch (Exception e) {
      _logger.error("Exception encountered while querying for Service URL", e);
      throw new QsConnectionException(e);
    }

  }

  /**
   * Constructor
   *
   * @param qsURI
   * @param clientFactory
   * @throws QsClientCreationException
   */
  QsGateway(String qsURI, ProviderClientFactory clientFactory) throws QsClientCreationException {
    init(qsURI, clientFactory);

  }

  private final void init(final String qsURI, final ProviderClientFactory clientFactory) {

    // Task that will create and test the Query Server client
    Callable<Void> task = new Callable<Void>() {
      @Override
      public Void call() throws Exception {
        try {
          ClientFactory.Configuration configuration = getQsConfiguration();
          _client = clientFactory.createClient(new URI(qsURI), configuration);
          login();
          _logger.debug("Query Service Client created successfully for URI: " + qsURI);
        } catch (Exception e) {
          _logger.error("Exception encountered while creating Query Service Client!",
                        e);
          throw e;
        }
        return null;
      }
    };

    // Both properties must be present and numeric. Otherwise parseInt throws, and the failure
    // escapes before any connection attempt is made.
    int maxAttempts = Integer.parseInt(Properties.getInstance().getProperty("pbm.connectionRetryAttemps"));

    int sleepIntervalInSecs = Integer
                                           .parseInt(Properties.getInstance()
                                                               .getProperty("pbm.connectionRetryInterval"));

    if (_logger.isDebugEnabled()) {
      _logger.debug("Connecting to query service with " + maxAttempts + " retries and " + sleepIntervalInSecs + " seconds intervals");
    }

    // Up to maxAttempts tries, with sleepIntervalInSecs seconds between them. The constructor
    // blocks until a try succeeds or all of them have failed, and then throws
    // QsConnectionException.
    Callable<Void> retryable = TaskDecoratorUtil
                                                .wrapRetrier(task, maxAttempts,
                                                             new Delay(sleepIntervalInSecs,
                                                                       TimeUnit.SECONDS));
    try {
      retryable.call();
    } catch (Exception e) {
      _logger.error("Failed to connect inventory service", e);
      throw new QsConnectionException(e);
    }
  }

  /** @return The singleton instance */
  public static QsGateway getInstance() throws QsClientCreationException {
    // The holder class is loaded on the first call, so the gateway is created lazily and exactly
    // once, without explicit locking.
    return QsGatewayInstanceHolder._instance;
  }

  @Override
  public QueryAuthenticationManager getAuthenticationManager()
                                                              throws AuthenticationException {
    awaitClientReadiness();
    return _client.getAuthenticationManager();
  }

  @Override
  public QueryDispatcher getQueryDispatcher() throws AuthenticationException {
    awaitClientReadiness();
    return _client.getQueryDispatcher();
  }

  @Override
  public com.vmware.vim.vmomi.client.Client getVmomiClient() throws AuthenticationException {
    awaitClientReadiness();
    return _client.getVmomiClient();
  }

  @Override
  public AtomFeedPoster getAtomFeedPoster() throws AuthenticationException {
    awaitClientReadiness();
    return _client.getAtomFeedPoster();
  }

  @Override
  public ProviderManager getProviderManager() throws AuthenticationException {
    awaitClientReadiness();
    return _client.getProviderManager();
  }

  @Override
  public void logout() throws ClientException {
    try {
      getAuthenticationManager().logout();
    } catch (UnauthenticatedException e) {
      _logger.debug("Can't logout of Query Service because we're not authenticated",
                    e);
    }
  }

  @Override
  public void close() throws AuthenticationException {
    try {
      logout();
    } catch (ClientException e) {
      _logger.error("Client failed to log out from QueryService", e);
    } finally {
      // The client is closed even when logout fails.
      _client.close();
    }
  }

  @Override
  public final void login() throws AuthenticationException {
    boolean thisThreadStartedTheAuthentication = false;
    Future<Exception> f = _ongoingAuthentication.get();
    if (f == null) {
      if (_logger.isDebugEnabled()) {
        _logger.debug("Creating a authentication attempt");
      }
      Callable<Exception> authJob = new Callable<Exception>() {
        @Override
        public Exception call() {
          try {
            ServiceSolutionUser solutionUser = ServiceSolutionUser.getInstance();
            _client.getAuthenticationManager()
                   .loginBySamlToken(solutionUser.getLoggedInToken(),
                                     solutionUser.getPrivateKey());
            _logger.info("Successfully logged in to QS using saml token.");
          } catch (final Exception e) {
            return e;
          }
          return null;
        }
      };

      FutureTask<Exception> ft = new FutureTask<Exception>(authJob);
      // compareAndSet returns null only to the thread that installed its task. Only that thread
      // runs the login. Any other thread gets the task already in progress and waits for it
      // below, so it sees that attempt's failure. Callers that need a finished login wait in
      // awaitClientReadiness().
      f = _ongoingAuthentication.compareAndSet(null, ft);
      if (f == null) {
        // This thread won the race and runs the authentication itself
        if (_logger.isDebugEnabled()) {
          _logger.debug("Start authentication");
        }
        f = ft;
        // The task runs synchronously on this thread, so by the next get() it has already finished
        // and the timeout does not come into play. Failures are returned as a value rather than
        // thrown, so they reach the caller as an AuthenticationException.
        ft.run();
        thisThreadStartedTheAuthentication = true;
        numberOfPerformedLogins.incrementAndGet();

        Exception authException;
        try {
          authException = f.get(DEFAULT_TIMEOUT_IN_SECONDS, TimeUnit.SECONDS);
        } catch (Exception e) {
          _logger.error("Authentication failed: ", e);
          authException = ExceptionUtil.unwrapExecutionException(e);
        }

        if (thisThreadStartedTheAuthentication) {
          // The holder is cleared only if it still holds this thread's task. Once it is empty, the
          // next login() starts a fresh attempt, including after a failed one.
          _ongoingAuthentication.compareAndSet(f, null);
        }
        if (authException != null) {
          throw buildAuthenticationException(authException);
        } else {
          if (_logger.isDebugEnabled()) {
            _logger.debug("Authenticated successfully to Query Service");
          }
        }
      }
    }
    if (!thisThreadStartedTheAuthentication && f != null) {
      Exception authException;
      try {
        authException = f.get(DEFAULT_TIMEOUT_IN_SECONDS, TimeUnit.SECONDS);
      } catch (Exception e) {
        authException = ExceptionUtil.unwrapExecutionException(e);
      }
      if (authException != null) {
        throw buildAuthenticationException(authException);
      }
    }
  }

  /**
   * If there is an authentication attempt in progress, await for it to complete
   * and signal any failures. Returns if there is no authentication attempt in
   * progress.
   */
  protected void awaitClientReadiness() throws AuthenticationException {
    // When no login is in progress, this returns at once and the client is used in whatever
    // authentication state it has. Otherwise the caller waits up to DEFAULT_TIMEOUT_IN_SECONDS for
    // the ongoing attempt.
    Future<Exception> f = _ongoingAuthentication.get();
    if (f != null) {
      try {
        Exception e = f.get(DEFAULT_TIMEOUT_IN_SECONDS, TimeUnit.SECONDS);
        if (e != null) {
          throw buildAuthenticationException(e);
        }
      } catch (Exception e) {
        e = ExceptionUtil.unwrapExecutionException(e);
        throw buildAuthenticationException(e);
      }
    }
  }

  long getNumberOfPerformedLogins() {
    return numberOfPerformedLogins.get();
  }

  private AuthenticationException buildAuthenticationException(Throwable cause) {
    return new AuthenticationException("Query Service authentication failure",
                                       cause);
  }

  /** @return The singleton instance, so that deserialization does not create a new one */
  private Object readResolve() {
    return getInstance();
  }

  private static class AuthenticationTaskHolder {
    private volatile Future<Exception> _value;

    /**
     * Swaps the value only when it is the same instance as expectedValue. It returns null on
     * success, and otherwise the value currently held.
     */
    public synchronized Future<Exception> compareAndSet(Future<Exception> expectedValue,
                                                        Future<Exception> newValue) {
      if (_value == expectedValue) {
        _value = newValue;
        return null;
      }
      return _value;
    }

    public Future<Exception> get() {
      return _value;
    }
  }

  @Override
  public TagManager getTagManager() {
    awaitClientReadiness();
    return _client.getTagManager();
  }

  public ServiceInformation getServiceInformation() throws ServiceUnavailableException {
    // No-op for now
    return null;
  }

  public AuthorizationServiceInternal getAuthorizationServiceInternal() {
    // No-op for now
    return null;
  }

  public AuthorizationService getAuthorizationService() {
    // No-op for now
    return null;
  }

  public ObjectServiceLocator getObjectServiceLocator() {
    // No-op for now
    return null;
  }

  public AuthorizationServiceClient newAuthorizationServiceClient(
                                                                  boolean enableClientSideCaching) {
    // No-op for now
    return null;
  }

  public AuthorizationServiceClient newAuthorizationServiceClient(
                                                                  Set<String> products,
                                                                  Set<String> providerIds) {
    // No-op for now
    return null;
  }

  private ClientFactory.Configuration getQsConfiguration() {
    ClientFactory.Configuration configuration = new QsClientConfiguration() {
      @Override
      public AuthenticationStrategy getAuthenticationStrategy() {
        return new AuthenticationStrategy() {
          // When the client library needs to re-authenticate, it calls back into login(), so it
          // shares the single-login guard. Allowing only one attempt leaves retries to the
          // gateway's own logic.
          @Override
          public void login(Client client) {
            _logger.info("Re-authenticating from QsGateway");
            QsGateway.this.login();
          }

          @Override
          public int getMaxLoginAttempts() {
            return 1;
          }
        };
      }
    };
    return configuration;
  }

}
