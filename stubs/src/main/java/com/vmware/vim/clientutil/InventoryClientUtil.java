/*
 * Stand-in for the inventory (data service) client utility: fetches, through a vCenter session,
 * the URL of the data service and a ticket to sign in to it. In this stand-in a run sets both with
 * system properties: "clientutil.dataservice.url" and "clientutil.dataservice.ticket". The data
 * service stand-in decides whether it accepts the ticket.
 */
package com.vmware.vim.clientutil;

import com.vmware.vim.vmomi.client.Client;

public class InventoryClientUtil {

   static final String URL_PROPERTY = "clientutil.dataservice.url";
   static final String TICKET_PROPERTY = "clientutil.dataservice.ticket";

   /** The data service's URL and a ticket for it. */
   public static class ServiceData {

      private final String url;
      private final String ticket;

      public ServiceData(String url, String ticket) {
         this.url = url;
         this.ticket = ticket;
      }

      public String getUrl() {
         return url;
      }

      public String getTicket() {
         return ticket;
      }
   }

   /**
    * @param client the vCenter session through which the data is fetched
    * @return the data service's URL and ticket, as the run set them
    * @throws IllegalStateException if a run did not set one of the two system properties
    */
   public ServiceData getAuthDataForDataService(Client client) {
      return new ServiceData(required(URL_PROPERTY), required(TICKET_PROPERTY));
   }

   private static String required(String property) {
      String value = System.getProperty(property);
      if (value == null || value.isEmpty()) {
         throw new IllegalStateException("System property " + property + " is not set");
      }
      return value;
   }
}
