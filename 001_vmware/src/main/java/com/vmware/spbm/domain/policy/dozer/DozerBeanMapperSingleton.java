package com.vmware.spbm.domain.policy.dozer;

import java.util.ArrayList;
import java.util.List;

import org.dozer.DozerBeanMapper;
import org.dozer.Mapper;

/**
 * This class is a Singleton implementation of the DozerBeanMapper.
 *
 */
public class DozerBeanMapperSingleton {

   private static Mapper instance = null;

   /**
    * Private Constructor for DozerBeanMapperSingleton
    */
   private DozerBeanMapperSingleton() {
      // Private Constructor
   }

   /**
    * Lazily built under the class lock, so concurrent first calls create only one mapper from the
    * mapping file.
    */
   public static synchronized Mapper getInstance() {
      if (instance == null) {
         final List<String> mappingFiles = new ArrayList<String>();
         mappingFiles.add("com/vmware/spbm/domain/policy/dozer/dozerBeanMapping.xml");
         instance = new DozerBeanMapper(mappingFiles);
      }
      return instance;
   }

}
