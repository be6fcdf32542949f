// Stand-in for the aurona library's share targets: the package names of the apps shared to.
package org.aurona.lib.platform;

public class SharePlatforms {
    public static final String INSTAGRAM = "com.instagram.android";
    public static final String TWITTER = "com.twitter.android";
    public static final String FACEBOOK = "com.facebook.katana";
}
