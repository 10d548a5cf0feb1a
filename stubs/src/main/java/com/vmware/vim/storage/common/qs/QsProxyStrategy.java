/*
 * Stand-in for the storage common library's QsProxyStrategy: the service objects of the query
 * service ("QueryDispatcher", "ProviderManager", "AtomFeedPoster", "TagManager") and its vmomi
 * client, from one provider-client session of the process. The session is opened on first use,
 * at the address QsInfoProvider gives, and signed in with the SAML token of the service's
 * solution user (ServiceSolutionUser); when the service asks to sign in again, the same is done.
 */
package com.vmware.vim.storage.common.qs;

import com.vmware.vim.query.client.AuthenticationStrategy;
import com.vmware.vim.query.client.Client;
import com.vmware.vim.query.client.exception.ClientException;
import com.vmware.vim.query.client.provider.ProviderClient;
import com.vmware.vim.query.client.provider.impl.ProviderClientFactoryImpl;
import com.vmware.vim.storage.common.fault.QsConnectionException;
import com.vmware.vim.storage.common.util.ProxyStrategy;
import com.vmware.vim.storage.common.util.ServiceSolutionUser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class QsProxyStrategy implements ProxyStrategy {

   private static final Logger _log = LoggerFactory.getLogger(QsProxyStrategy.class);

   private static final QsProxyStrategy INSTANCE = new QsProxyStrategy();

   private ProviderClient _client;

   private QsProxyStrategy() {
   }

   public static QsProxyStrategy getInstance() {
      return INSTANCE;
   }

   @Override
   public com.vmware.vim.vmomi.client.Client getVmomiClient() {
      return client().getVmomiClient();
   }

   @Override
   public Object getServiceObject(Class<?> type, String name) {
      ProviderClient client = client();
      switch (name) {
         case "QueryDispatcher":
            return client.getQueryDispatcher();
         case "ProviderManager":
            return client.getProviderManager();
         case "AtomFeedPoster":
            return client.getAtomFeedPoster();
         case "TagManager":
            return client.getTagManager();
         default:
            throw new IllegalArgumentException("The query service has no service object " + name);
      }
   }

   private synchronized ProviderClient client() {
      if (_client == null) {
         QsInfoProvider.QsInfo info = QsInfoProvider.getQsInfo();
         ProviderClient client = new ProviderClientFactoryImpl().createClient(info.getUri(),
               new QsClientConfiguration() {
                  @Override
                  public AuthenticationStrategy getAuthenticationStrategy() {
                     return new AuthenticationStrategy() {
                        @Override
                        public void login(Client c) {
                           QsProxyStrategy.login(c);
                        }

                        @Override
                        public int getMaxLoginAttempts() {
                           return 1;
                        }
                     };
                  }
               });
         login(client);
         _log.info("Signed in to the query service at {}", info.getUri());
         _client = client;
      }
      return _client;
   }

   private static void login(Client client) {
      ServiceSolutionUser user = ServiceSolutionUser.getInstance();
      try {
         client.getAuthenticationManager().loginBySamlToken(user.getLoggedInToken(),
               user.getPrivateKey());
      } catch (ClientException e) {
         throw new QsConnectionException(e);
      }
   }
}
