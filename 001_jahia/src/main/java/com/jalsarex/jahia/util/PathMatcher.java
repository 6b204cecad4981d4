/*
 * Pairs a slash-separated path with the last regex match made on it. isMatches must run before
 * first, second, firstLong or last, because those read capture groups from the stored matcher.
 * getParent and getParents build ancestor paths as new instances and re-apply the current pattern
 * to them, so the groups of an ancestor can be read at once.
 */
package com.jalsarex.jahia.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PathMatcher {

    private String source;
    private Pattern pattern;
    private Matcher matcher;

    public PathMatcher(String source) {
        this.source = source;
    }

    /**
     * Re-runs the original's pattern on the new source. If the original never matched anything,
     * the copy has no matcher, and group access would fail.
     */
    public PathMatcher(PathMatcher original, String source) {
        this.source = source;
        if (original.pattern != null) {
            isMatches(original.pattern);
        }
    }

    public String getSource() {
        return source;
    }

    public PathMatcher getParent() {
        return getParents(1);
    }

    public PathMatcher getParents(int numberOfParents) {
        // The root path is its own parent, so it is returned unchanged.
        if ("/".equals(source)) {
            return this;
        }
        String parent = source;
        for (int i=0;i<numberOfParents;i++) {
            // Cuts off the last segment each step: "/a/b/c" with 2 gives "/a". The parent of "/a"
            // is "", and a further step throws StringIndexOutOfBoundsException.
            parent = parent.substring(0, parent.lastIndexOf("/"));
        }
        return new PathMatcher(this, parent);
    }

    public boolean isMatches(Pattern pattern) {
        if (this.matcher!=null) {
            this.matcher.reset();
        }
        this.pattern = pattern;
        this.matcher = pattern.matcher(source);
        return this.matcher.matches();
    }

    public String first() {
        return get(1);
    }

    public String second() {
        return get(2);
    }

    public long firstLong() {
        return getLong(1);
    }

    public String last() {
        return get(-1);
    }

    private String get(int index) {
        if (index<0) {
            // Negative indexes count from the last group: with 3 groups, -1 reads group 3.
            return matcher.group(matcher.groupCount()+1+index);
        }
        return matcher.group(index);
    }

    private long getLong(int index) {
        // Throws NumberFormatException when the group is not numeric or did not take part in the
        // match.
        return Long.parseLong(get(index));
    }

    @Override
    public String toString() {
        return source;
    }
}
