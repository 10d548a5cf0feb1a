/*
 * Stand-in for the storage common library's CommonSpringService: builds a Spring application
 * context from an XML bean file and looks beans up in it.
 *
 * The file is taken as a path (absolute, or relative to the working folder) when such a file
 * exists, otherwise as a class-path resource.
 */
package com.vmware.vim.storage.common.app;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;

public class CommonSpringService {

   private static final Logger _log = LoggerFactory.getLogger(CommonSpringService.class);

   private final ApplicationContext _appContext;

   protected CommonSpringService(ApplicationContext appContext) {
      _appContext = appContext;
   }

   /**
    * @param fileName the XML bean file
    * @param parent context whose beans the new one sees, or null
    * @return the started context
    */
   public static ApplicationContext createSpringAppContext(String fileName, ApplicationContext parent) {
      File file = new File(fileName);
      Resource resource = file.isFile() ? new FileSystemResource(file) : new ClassPathResource(fileName);
      _log.info("Creating Spring application context from {}", resource.getDescription());
      GenericXmlApplicationContext context = new GenericXmlApplicationContext();
      context.setParent(parent);
      context.load(resource);
      context.refresh();
      return context;
   }

   /** @return the bean of that name */
   public Object getBean(String name) {
      return _appContext.getBean(name);
   }

   /** @return the one bean of that type */
   public <T> T getBean(Class<T> requiredType) {
      return _appContext.getBean(requiredType);
   }
}
