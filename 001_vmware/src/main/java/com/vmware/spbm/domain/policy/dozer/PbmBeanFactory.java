package com.vmware.spbm.domain.policy.dozer;

import org.dozer.BeanFactory;
import org.dozer.Mapper;

/**
 * Parent class for the Dozer bean factories of the domain model objects.
 *
 */
public abstract class PbmBeanFactory implements BeanFactory {

   /*
    * Dozer mapper instance that is used for performing the mapping between PBM
    * vmodl objects to domain objects.
    */
   protected final Mapper mapper = DozerBeanMapperSingleton.getInstance();
}
