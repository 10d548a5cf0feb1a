/*
 * Wraps a token string for the query client's authentication and always reports it as a TICKET
 * token; getData returns the string as given, null included.
 */
package com.vmware.sps.qs;

import com.vmware.vim.query.client.QueryAuthenticationManager;

public class QsToken implements QueryAuthenticationManager.AuthenticationToken {

   private String _token = null;

   public QsToken(String token) {
      _token = token;
   }

   @Override
   public String getData() {
      return _token;
   }

   @Override
   public QueryAuthenticationManager.AuthenticationToken.Type getType() {
      return QueryAuthenticationManager.AuthenticationToken.Type.TICKET;
   }
}
