/*
 * Holds the owner ids, namespace type and legacy flag resolved together for a sub-profile, which
 * validateSubProfileAndGetOwnerInfo returns; fields are mutable through setters.
 */
package com.vmware.pbm.util;

import com.vmware.sps.vp.SchemaNamespaceInfo;

import java.util.Set;

/**
 * Class encapsulating information associated with a profileId. It helps in
 * eliminating multiple calls to PolicyService to determine isLegacy and the
 * NamespaceType
 */
public class SubProfileOwnerData {

    private Set<String> _ownerIds;

    private SchemaNamespaceInfo.NamespaceTypeEnum _nsType;

    private boolean _isLegacy;

    public SubProfileOwnerData(Set<String> ownerIds,
                               SchemaNamespaceInfo.NamespaceTypeEnum nsType,
                               boolean isLegacy) {
        // The constructor assigns through the setters, so the object keeps the caller's own set
        // reference.
        setOwnerIds(ownerIds);
        setNsType(nsType);
        setLegacy(isLegacy);
    }

    public Set<String> getOwnerIds() {
        return _ownerIds;
    }

    public void setOwnerIds(Set<String> _ownerIds) {
        this._ownerIds = _ownerIds;
    }

    public SchemaNamespaceInfo.NamespaceTypeEnum getNsType() {
        return _nsType;
    }

    public void setNsType(SchemaNamespaceInfo.NamespaceTypeEnum _nsType) {
        this._nsType = _nsType;
    }

    public boolean isLegacy() {
        return _isLegacy;
    }

    public void setLegacy(boolean isLegacy) {
        this._isLegacy = isLegacy;
    }

    /**
     * Builds text such as "OwnerIds = [a,b,] NamespaceType = [<type>] isLegacy = true". Each owner
     * is followed by a comma, and a null _ownerIds or _nsType makes this throw
     * NullPointerException.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("OwnerIds = [");
        for (String owner : _ownerIds) {
            sb.append(owner);
            sb.append(",");
        }
        sb.append("] NamespaceType = [");
        sb.append(_nsType.toString());
        sb.append("] isLegacy = ");
        sb.append(_isLegacy);
        return sb.toString();
    }
}
