package com.vmware.pbm.util;

import java.util.Objects;

// TODO will not handle 'dot dash' versions of vibId
public class VibId implements Comparable<VibId> {

    private String vibId;

    // Assumes it is never null
    // But it can be empty
    // Not to worry if it is an invalid vibId but just compare
    public VibId(String vibId) {
        // A null ID throws in compareTo and equals, while hashCode and the version helpers accept
        // it.
        this.vibId = vibId;
    }

    public VibVersion getVibVersion() {
        String vibVersionStr = "";
        // Version is the text after the last underscore, e.g. "vmware-esx-foo_1.0.0-1" gives
        // "1.0.0-1". With no underscore the version is empty and the whole ID is the prefix.
        int idx = vibId != null ? vibId.lastIndexOf("_") : -1;
        if (idx != -1) {
            vibVersionStr = vibId.substring(idx + 1, vibId.length());
        }
        return new VibVersion(vibVersionStr);
    }

    protected String removeVibVersion() {
        int idx = vibId != null ? vibId.lastIndexOf("_") : -1;
        if (idx != -1) {
            return vibId.substring(0, idx);
        }
        return vibId;
    }

    @Override
    public int compareTo(VibId o) {
        // Same reference
        if (this == o) {
            return 0;
        }
        // Same string
        if (vibId.equals(o.vibId)) {
            return 0;
        }
        // Different strings
        String thisPrefix = removeVibVersion();
        String otherPrefix = o.removeVibVersion();
        // Prefixes compare as plain strings first, and versions decide only when prefixes are
        // equal.
        int result = thisPrefix.compareTo(otherPrefix);
        if (result == 0) {
            // Compare only the version
            return getVibVersion().compareTo(o.getVibVersion());
        }
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof VibId)) {
            return false;
        }
        return this.compareTo((VibId) obj) == 0 ? true : false;
    }

    @Override
    public int hashCode() {
        // Hash uses the raw string while equals uses version ordering, so IDs that compare equal
        // with different text, such as "a_1.0" and "a_1.00", can hash differently.
        return Objects.hashCode(vibId);
    }

    @Override
    public String toString() {
        return vibId;
    }

    /**
     * Compares two vibId strings. Returns a negative integer, zero, or a
     * positive integer as the first argument is less than, equal to, or greater
     * than the second.
     *
     * @param first
     *        First vibId to be compared. Must not be null.
     * @param second
     *        Second vibId to be compared. Must not be null.
     * @return Returns 0 if both the arguments are equal, a negative integer if
     *         first argument is smaller than second and a positive integer if
     *         the first argument is greater than second.
     */
    public static int compareVibIds(String first, String second) {
        return new VibId(first).compareTo(new VibId(second));
    }
}
