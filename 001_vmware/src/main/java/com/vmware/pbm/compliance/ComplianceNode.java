package com.vmware.pbm.compliance;

import com.vmware.spbm.domain.util.ProfileProcessor;
import com.vmware.vim.binding.pbm.compliance.ComplianceResult;

import java.util.Set;

/**
 * A {@link ComplianceNode} represents the base structure of an expression tree that makes up a compliance result tree.
 *
 */
public interface ComplianceNode {

   /**
    * Computes a {@link Set<ComplianceResult>} for a profile.
    *
    * @param pp
    *           {@link ProfileProcessor} as a profile wrapper.
    * @param entities
    *           The {@link EntitySubject}s on which the compliance should be checked.
    * @return A {@link Set<ComplianceResult>} containing the results of the compliance operation.
    * @throws Exception
    *            If an error occurs during the compliance calculation.
    */
   Set<ComplianceResult> getCompliance(ProfileProcessor pp, Set<EntitySubject> entities) throws Exception;

   /**
    * Aggregates {@link ComplianceResult}s as a result of the different {@link ComplianceNode}s.
    * 
    * @param pp
    *           {@link ProfileProcessor} as a profile wrapper.
    * @param resultSet
    *           A {@link Set<ComplianceResult>} that will be aggregated
    * @return The aggregated {@link ComplianceResult}s.
    * @throws Exception
    *            If an error occurs during the aggregation.
    */
   Set<ComplianceResult> aggregateCompliance(ProfileProcessor pp, Set<ComplianceResult> resultSet) throws Exception;

}
