// Stand-in for the aurona library's save folders: the app saves only to Pictures/<app name>.
package org.aurona.lib.bitmap.output.save;

public enum SaveDIR {
    PICTURESAPPDIR
}
