/*
 * Stand-in for the file operation base of the ai.ipu basic package: what FileRecursion does with
 * each file, and which files and folders it takes; every folder is taken unless dirFliter says no.
 */
package com.ai.ipu.basic.file.impl;

import java.io.File;

public abstract class BasicFileOperation {

    public abstract void fileDo(File file) throws Exception;

    public abstract boolean fileFliter(File dir, String name);

    public boolean dirFliter(File dir, String name) {
        return true;
    }
}
