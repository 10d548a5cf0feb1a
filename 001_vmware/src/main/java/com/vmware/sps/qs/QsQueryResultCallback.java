package com.vmware.sps.qs;

import com.vmware.sps.fault.QsQueryException;

import java.io.InputStream;

/**
 * Common callback interface for Query Service
 *
 * @param <T>
 */
public interface QsQueryResultCallback<T> {

   /**
    * Parses the query result passed in using the parsing logic implemented in the
    * inherited classes
    *
    * @param in Input stream which contains the result of the query
    * @return T Parsed result for the query
    * @throws QsQueryException Input stream is badly formatted and cannot be parsed
    */
   public T resolveQueryResult(InputStream in) throws QsQueryException;
}
