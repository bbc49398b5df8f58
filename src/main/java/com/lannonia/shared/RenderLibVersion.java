package com.lannonia.shared;

/** Orders RenderLib release versions. */
public final class RenderLibVersion {
    private RenderLibVersion() {
    }

    /**
     * Compares dotted numeric release parts as numbers, missing parts counting as 0, so 1.2 equals
     * 1.2.0. A pre-release such as 1.3.0-beta.2 sorts below 1.3.0, its identifiers compared part
     * by part, numbers numerically and below words. Build metadata after '+' is ignored.
     */
    public static int compare(String left, String right) {
        String[] leftParts = split(left);
        String[] rightParts = split(right);
        int compared = compareIdentifiers(leftParts[0].split("\\."), rightParts[0].split("\\."), true);
        if (compared != 0) return compared;
        if (leftParts[1] == null || rightParts[1] == null) {
            // A release sorts above any of its pre-releases.
            return leftParts[1] == null ? (rightParts[1] == null ? 0 : 1) : -1;
        }
        return compareIdentifiers(leftParts[1].split("\\."), rightParts[1].split("\\."), false);
    }

    /** Returns the release part and the pre-release part (null when absent), without build metadata. */
    private static String[] split(String version) {
        String value = version.trim();
        int build = value.indexOf('+');
        if (build >= 0) value = value.substring(0, build);
        int pre = value.indexOf('-');
        return pre < 0 ? new String[]{value, null} : new String[]{value.substring(0, pre), value.substring(pre + 1)};
    }

    private static int compareIdentifiers(String[] left, String[] right, boolean padWithZero) {
        for (int index = 0; index < Math.max(left.length, right.length); index++) {
            if (!padWithZero && (index >= left.length || index >= right.length)) {
                // A shorter pre-release with an equal prefix sorts first.
                return Integer.compare(left.length, right.length);
            }
            String a = index < left.length ? left[index] : "0";
            String b = index < right.length ? right[index] : "0";
            boolean numericA = a.matches("\\d+");
            boolean numericB = b.matches("\\d+");
            int compared;
            if (numericA && numericB) {
                compared = new java.math.BigInteger(a).compareTo(new java.math.BigInteger(b));
            } else if (numericA || numericB) {
                compared = numericA ? -1 : 1;
            } else {
                compared = a.compareTo(b);
            }
            if (compared != 0) return compared;
        }
        return 0;
    }
}
