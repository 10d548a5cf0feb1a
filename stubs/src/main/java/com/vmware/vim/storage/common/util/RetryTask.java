/*
 * Stand-in for the storage common library's RetryTask: a piece of work that RetryTaskExecutor
 * tries again when it fails.
 */
package com.vmware.vim.storage.common.util;

public interface RetryTask<T> {

   T execute() throws Throwable;
}
