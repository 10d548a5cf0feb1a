package com.vmware.sps.compliance;

import com.vmware.vim.vmomi.core.Future;

/**
 *  Interfaces for checking method parameters
 * T - Method param
 */
public interface Validator<T> {
   /**
    * Returns false if input is invalid
    * @param t the parameter to check
    * @param result the future that receives the fault when the parameter is invalid
    * @return true if the parameter is valid
    */
   boolean isValidParam(T t, Future result);
}
