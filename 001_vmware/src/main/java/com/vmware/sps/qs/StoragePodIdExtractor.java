/*
 * Extracts datastore references from a query-service XML response by scanning every text node for
 * ids that follow the "urn:vmomi:Datastore:" prefix. Each id becomes a ManagedObjectReference of
 * type Datastore, stamped with the GUID from SpsConfiguration.getVcGuid(). Any exception is
 * rethrown as QsQueryException.
 */
package com.vmware.sps.qs;

import com.ctc.wstx.stax.WstxInputFactory;
import com.vmware.sps.fault.QsQueryException;
import com.vmware.sps.util.SpsConfiguration;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class StoragePodIdExtractor implements
      QsQueryResultCallback<ManagedObjectReference[]> {

   private static final Log _logger = LogFactory.getLog(StoragePodIdExtractor.class);

   @Override
   public ManagedObjectReference[] resolveQueryResult(InputStream in)
         throws QsQueryException {
      List<ManagedObjectReference> ds = new ArrayList<ManagedObjectReference>();
      try {
         WstxInputFactory factory = new WstxInputFactory();
         // Do not resolve external entities from the response
         factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
         XMLStreamReader reader = factory.createXMLStreamReader(in);
         while (reader.hasNext()) {
            // Only character events are read, so element names are ignored and text anywhere in
            // the document counts. A text node without the prefix splits into one piece and adds
            // nothing.
            if (reader.isCharacters()) {
               String dsQsId = reader.getText();
               String[] splitDs = dsQsId.split("urn:vmomi:Datastore:");
               // The leading piece before the first prefix is never an id and is skipped.
               for (int i = 1; i < splitDs.length; i++) {
                  // Empty pieces are skipped.
                  if (splitDs[i] == null || splitDs[i].length() == 0) {
                     continue;
                  }
                  // Only the part before the first colon is kept. For the text
                  // "urn:vmomi:Datastore:ds-1:x urn:vmomi:Datastore:ds-2:y" the pieces are "ds-1:x
                  // " and "ds-2:y", which give the ids ds-1 and ds-2.
                  String[] moIds = splitDs[i].split(":");
                  ManagedObjectReference newDs = new ManagedObjectReference();
                  newDs.setValue(moIds[0]);
                  newDs.setType("Datastore");
                  newDs.setServerGuid(SpsConfiguration.getVcGuid());
                  ds.add(newDs);
               }
            }
            reader.next();
         }
      } catch (Exception ex) {
         _logger.error("Getting exception during resolving query result from QS ", ex);
         throw new QsQueryException(
               "Getting exception during resolving query result from QS ", ex);
      }
      return ds.toArray(new ManagedObjectReference[ds.size()]);
   }

}
