/*
 * Stand-in for SMS's query-service provider manager: SMS publishes each VASA provider's documents
 * in the in-process query service as a provider of product SMS named by the VASA provider's uid.
 */
package com.vmware.vim.sms.qs.provider;

import com.vmware.vim.binding.dataservice.fault.AlreadyExistsFault;
import com.vmware.vim.binding.dataservice.provider.ProviderConfiguration;
import com.vmware.vim.binding.impl.dataservice.provider.ProviderConfigurationImpl;
import com.vmware.vim.query.client.impl.QueryService;
import com.vmware.vim.query.client.provider.impl.FeedFactory;
import com.vmware.vim.query.core.provider.AtomFeedEntry;
import com.vmware.vim.query.core.provider.push.PushAtomFeedEntry;

import java.net.URI;
import java.util.Calendar;
import java.util.Collections;

import org.w3c.dom.Document;

public final class QsProviderManagerImpl {

   private static final QsProviderManagerImpl INSTANCE = new QsProviderManagerImpl();

   private QsProviderManagerImpl() {
   }

   public static QsProviderManagerImpl getInstance() {
      return INSTANCE;
   }

   /** Stores the document under the given id among the documents of the VASA provider. */
   public void addContent(Document document, URI uri, String providerUid) throws Exception {
      QueryService service = QueryService.getInstance();
      if (service.getProvider(providerUid) == null) {
         ProviderConfiguration config = new ProviderConfigurationImpl();
         config.setProduct("SMS");
         config.setProviderKind("atom_post");
         config.setProviderUuid(providerUid);
         try {
            service.registerProvider(config);
         } catch (AlreadyExistsFault e) {
            // registered meanwhile
         }
      }
      Calendar time = Calendar.getInstance();
      PushAtomFeedEntry entry = FeedFactory.createPushAtomFeedEntry(uri, time,
            AtomFeedEntry.ChangeType.CREATE, null, document);
      service.postFeed(FeedFactory.createPushAtomFeed(time, providerUid,
            Collections.singletonList(entry).iterator()));
   }
}
