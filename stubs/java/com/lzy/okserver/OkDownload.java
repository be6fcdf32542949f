// Stand-in for OkServer's OkDownload: keeps the download folder, creating it if absent.
package com.lzy.okserver;

import java.io.File;

public class OkDownload {
    private static final OkDownload INSTANCE = new OkDownload();
    private String folder;

    public static OkDownload getInstance() {
        return INSTANCE;
    }

    public OkDownload setFolder(String folder) {
        this.folder = folder;
        new File(folder).mkdirs();
        return this;
    }
}
