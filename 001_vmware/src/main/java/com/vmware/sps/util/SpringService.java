/*
 * Builds one Spring application context from a classpath XML file at construction and then hands
 * out beans by name from that context; a bad file name fails in the constructor, not in getBean.
 */
package com.vmware.sps.util;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Loads up a Spring XML document and provides access to the Spring bean's objects
 *
 */
public class SpringService
{
   private ClassPathXmlApplicationContext _beanFactory;
   private static Log _logger = LogFactory.getLog(SpringService.class);

   public SpringService(String xmlFileName) {
      if (_logger.isInfoEnabled())
         _logger.info(String.format("Initializing Spring from '%1$s'",
                                    xmlFileName));

      _beanFactory = new ClassPathXmlApplicationContext(xmlFileName);
   }

   public Object getBean(String name) {
      return _beanFactory.getBean(name);
   }
}
