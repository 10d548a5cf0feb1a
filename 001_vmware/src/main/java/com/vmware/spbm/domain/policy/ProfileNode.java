package com.vmware.spbm.domain.policy;

import java.util.List;

/**
 * Tree node with a mutable parent link. getChildren may return null for leaves, and setParent is
 * expected to re-point the children's parent links to this node.
 */
public interface ProfileNode {
   public List<? extends ProfileNode> getChildren();

   /**
    * @return the parent
    */
   public ProfileNode getParent();

   /**
    * @param parent
    *           the parent to set
    */
   public void setParent(ProfileNode parent);
}
