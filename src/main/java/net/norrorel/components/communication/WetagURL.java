package net.norrorel.components.communication;

/**
 * A wetag URL: <code>wetag:///group</code> names a whole group, <code>wetag:///group:peer</code>
 * one peer in it. The group path starts with '/', as the configured group names do.
 */
public class WetagURL {

    private static final String PREFIX = "wetag://";

    private String fGroupPath;

    private String fPeerName;

    public WetagURL(String url) throws IllegalArgumentException {
        if (url == null || !url.startsWith(PREFIX + "/")) {
            throw new IllegalArgumentException("not a wetag URL: '" + url + "'");
        }
        String path = url.substring(PREFIX.length());
        int colon = path.indexOf(':');
        if (colon >= 0) {
            fPeerName = path.substring(colon + 1);
            path = path.substring(0, colon);
        }
        if (path.length() < 2 || "".equals(fPeerName)) {
            throw new IllegalArgumentException("no group or peer name in wetag URL: '" + url + "'");
        }
        fGroupPath = path;
    }

    public String getGroupPath() {
        return fGroupPath;
    }

    public boolean hasPeerName() {
        return fPeerName != null;
    }

    public String getPeerName() {
        return fPeerName;
    }
}
