package com.vmware.sps.pbm;

import com.vmware.vim.binding.pbm.placement.PlacementHub;

import java.net.URI;
import java.util.List;
import java.util.Map;

   /**
    * This interface provides API to get TagInformation array for particular URI or
    * get the tagInformation for a list of placement hubs.
    */
   public interface TagService {

      /**
       * This API returns TagInformation array for particular URI.
       *
       * @param uri for which TagInformation will associate
       *
       * @return TagInformation
       */
      public TagInformation[] getAssociatedTags(URI uri);


      /**
       * This API returns TagInformation for a list of placement hubs.
       *
       * @param placementHubs list which contains placementHub
       *
       * @return TagInformation mapped with corresponding placementHub
       */
      public Map<PlacementHub, TagInformation[]> getMapOfAssociatedTags(List<PlacementHub> placementHubs);
   }
