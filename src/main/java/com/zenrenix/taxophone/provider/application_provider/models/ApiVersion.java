/*
 * Holds a backend API version as two ints read from "major.minor" text. Versions are ordered
 * numerically part by part, so callers can compare a server's version against SUPPORTED.
 */
package com.zenrenix.taxophone.provider.application_provider.models;

/**
 * A backend API version, major.minor, for example 1.12.
 */
public class ApiVersion implements Comparable<ApiVersion> {
    /** The version this app is written for. */
    public static final ApiVersion SUPPORTED = new ApiVersion(1, 12);

    private final int major;
    private final int minor;

    public ApiVersion(int major, int minor) {
        this.major = major;
        this.minor = minor;
    }

    /**
     * Reads "major.minor"; a missing or unreadable part counts as 0. Null gives null.
     */
    public static ApiVersion parse(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        // Splits on literal dots: "1.12.3" keeps only 1 and 12, and "2" gives 2.0.
        String[] parts = text.trim().split("\\.");
        return new ApiVersion(parsePart(parts, 0), parsePart(parts, 1));
    }

    private static int parsePart(String[] parts, int index) {
        if (index >= parts.length) {
            return 0;
        }
        // A part such as "x" or "12b" reads as 0, so "1.x" parses as 1.0.
        try {
            return Integer.parseInt(parts[index].trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    /**
     * true when this version comes before other. 1.9 is less than 1.12.
     */
    public boolean lessThen(ApiVersion other) {
        return compareTo(other) < 0;
    }

    /**
     * Compares major first and minor only on a tie, as numbers rather than text: for 1.9 against
     * 1.12, 9 < 12, so 1.9 is less.
     */
    @Override
    public int compareTo(ApiVersion other) {
        if (major != other.major) {
            return Integer.compare(major, other.major);
        }
        return Integer.compare(minor, other.minor);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ApiVersion)) {
            return false;
        }
        ApiVersion other = (ApiVersion) o;
        return major == other.major && minor == other.minor;
    }

    @Override
    public int hashCode() {
        // Agrees with equals, since equal versions give equal hashes; for example, 1.12 gives 31 +
        // 12 = 43.
        return major * 31 + minor;
    }

    @Override
    public String toString() {
        return major + "." + minor;
    }
}
