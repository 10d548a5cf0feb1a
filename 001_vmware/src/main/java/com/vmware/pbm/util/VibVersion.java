package com.vmware.pbm.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

// TODO Handle TAG_VALUE formats.
// TODO Handle versions which are not in 'dot dash format'
public class VibVersion implements Comparable<VibVersion> {

    private String vibVersionStr;

    // TODO Validation of vibVersionStr
    public VibVersion(String versionStr) {
        vibVersionStr = versionStr;
    }

    /**
     * Text before the first dash, e.g. "1.2.3-45" gives "1.2.3". A later dash-separated part
     * beyond the second is ignored.
     */
    private String getSimpleVersion() {
        if (vibVersionStr == null) return "";
        String[] versions = vibVersionStr.split("-");
        return versions[0];
    }

    private String getReleaseVersion() {
        if (vibVersionStr == null) return "";
        String[] versions = vibVersionStr.split("-");
        return versions.length > 1 ? versions[1] : "";
    }

    /**
     * Each dot token becomes a leading number and its remaining text, e.g. "10b" gives 10 and "b",
     * while "rc" gives -1 and "rc". Very long digit runs overflow parseInt and throw.
     */
    private void splitField(String verStr, List<Integer> numeric, List<String> trailing) {
        String[] tokens = verStr.split("\\.");

        for (int i = 0; i < tokens.length; i++) {
            String token = tokens[i];

            int j = 0;
            while (j < token.length() && Character.isDigit(token.charAt(j)))
                j++;

            String numericStr = null;
            if (j > 0) {
                numericStr = token.substring(0, j);
            }
            int num = -1;
            if (numericStr != null) {
                num = Integer.parseInt(numericStr);
            }
            String trailingStr = token.substring(j, token.length());

            numeric.add(num);
            trailing.add(trailingStr);
        }
    }

    private int compareVersionStrings(String ver1, String ver2) {
        // Parse 'ver1'
        List<Integer> numeric1 = new ArrayList<Integer>();
        List<String> trailing1 = new ArrayList<String>();
        splitField(ver1, numeric1, trailing1);

        // Parse 'ver2'
        List<Integer> numeric2 = new ArrayList<Integer>();
        List<String> trailing2 = new ArrayList<String>();
        splitField(ver2, numeric2, trailing2);

        // Compare the number sequence as much as possible
        int i = 0;
        // Numbers are compared before any text, so "1.10" ranks above "1.9" numerically.
        for (; i < numeric1.size() && i < numeric2.size(); i++) {
            if (numeric1.get(i) > numeric2.get(i)) return 1;
            if (numeric1.get(i) < numeric2.get(i)) return -1;
        }
        // Compare the tokens as much as possible. At least one of the lists will
        // definitely be exhausted by then
        for (i = 0; i < trailing1.size() && i < trailing2.size(); i++) {
            int result = trailing1.get(i).compareTo(trailing2.get(i));
            if (result != 0) return result;
        }

        // All else being equal, the length of the list is used to decide
        int group1len = numeric1.size() + trailing1.size();
        int group2len = numeric2.size() + trailing2.size();
        if (group1len > group2len) return 1;
        if (group1len < group2len) return -1;

        return 0;
    }

    private int compareSimpleVersion(VibVersion o) {
        String simpleVer1 = getSimpleVersion();
        String simpleVer2 = o.getSimpleVersion();
        // If both are equal, no need to compare strings
        if (simpleVer1.equals(simpleVer2)) return 0;
        return compareVersionStrings(simpleVer1, simpleVer2);
    }

    /**
     * A missing release part is the empty string, which splits into one empty token (-1 and ""),
     * so "1.0" ranks below "1.0-1".
     */
    private int compareReleaseVersion(VibVersion o) {
        String releaseVer1 = getReleaseVersion();
        String releaseVer2 = o.getReleaseVersion();
        // If both are equal, no need to compare strings
        if (releaseVer1.equals(releaseVer2)) return 0;
        return compareVersionStrings(releaseVer1, releaseVer2);
    }

    @Override
    public int compareTo(VibVersion o) {
        // Same reference
        if (o == this) return 0;
        // Same string
        if (vibVersionStr.equals(o.vibVersionStr)) return 0;
        // Different strings
        int result = compareSimpleVersion(o);
        if (result == 0) {
            return compareReleaseVersion(o);
        }
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof VibVersion)) return false;
        return this.compareTo((VibVersion) obj) == 0 ? true : false;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(vibVersionStr);
    }

    @Override
    public String toString() {
        return vibVersionStr;
    }
}
