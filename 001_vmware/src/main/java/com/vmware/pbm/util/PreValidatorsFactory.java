package com.vmware.pbm.util;

import com.vmware.pbm.persistence.PersistenceManager;
import com.vmware.spbm.domain.policy.Profile;
import com.vmware.vim.storage.common.security.privilege.PreValidationHandler;

import java.util.Collections;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds the handlers checked before methods run; today the only possible member is the
 * profile-changes pre-validator.
 */
public class PreValidatorsFactory {

    private static final Logger log =
                                       LoggerFactory.getLogger(PreValidatorsFactory.class);

    /**
     * Create a list of handlers for pre-validations of methods
     *
     * @param persistenceManager
     * @return a set of handlers, if there are any, otherwise an empty set
     */
    public static Set<PreValidationHandler> createPreValidationHandlers(PersistenceManager persistenceManager) {
        PreValidationHandler prevalidator =
                                            Profile.getProfileChangesPreValidator(persistenceManager);
        // A null validator yields an empty immutable set rather than a set holding null, so
        // callers can iterate without checks.
        if (prevalidator == null) {
            return Collections.emptySet();
        } else {
            log.debug("ProfileChangesPreValidator added to the list");
            return Collections.singleton(prevalidator);
        }
    }
}
