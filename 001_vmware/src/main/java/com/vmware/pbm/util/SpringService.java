/*
 * Keeps one process-wide SpringService, built around the ApplicationContext passed to the first
 * getInstance call.
 */
package com.vmware.pbm.util;

import com.vmware.vim.storage.common.app.CommonSpringService;

import org.springframework.context.ApplicationContext;

public class SpringService extends CommonSpringService {

    private static SpringService _instance;

    private SpringService(ApplicationContext appContext) {
        super(appContext);
    }

    /**
     * After the instance is created, later calls return that same instance and ignore their
     * appContext argument.
     */
    public static SpringService getInstance(ApplicationContext appContext) {
        if (_instance == null) {
            synchronized (SpringService.class) {
                if (_instance == null) {
                    _instance = new SpringService(appContext);
                }
            }

        }
        return _instance;
    }
}
