package com.vmware.pbm.vapi.dozer;

import com.github.dozermapper.core.DozerBeanMapperBuilder;
import com.github.dozermapper.core.Mapper;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds one lazily built mapper for the process. It is configured only from the single mapping
 * file on the classpath.
 */
public class DozerBeanMapperSingleton {
   private static Mapper instance = null ;

   private DozerBeanMapperSingleton() {
   }
   /**
    * Returns the singleton instance of PBM dozer mapper object
    * @return the shared mapper, created on first use
    */
   public static synchronized  Mapper getInstance() {
      // The synchronized method keeps concurrent first calls from each building a mapper. Only one
      // instance is ever assigned.
      if (instance == null) {
         List<String> mappingFiles = new ArrayList<String>();
         mappingFiles.add("com/vmware/pbm/vapi/dozer/dozerBeanMapping.xml");
         instance = DozerBeanMapperBuilder.create()
            .withMappingFiles(mappingFiles)
            .build();
      }
      return instance;
   }
}
