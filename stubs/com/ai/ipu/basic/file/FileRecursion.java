/*
 * Stand-in for the file walker of the ai.ipu basic package: walks a file or folder, going into the
 * folders that the operation's dirFliter accepts and handing the files that its fileFliter accepts
 * to fileDo. A path that does not exist is skipped.
 */
package com.ai.ipu.basic.file;

import com.ai.ipu.basic.file.impl.BasicFileOperation;

import java.io.File;

public class FileRecursion {

    private final BasicFileOperation operation;

    public FileRecursion(BasicFileOperation operation) {
        this.operation = operation;
    }

    public void recursion(String path) throws Exception {
        recursion(new File(path));
    }

    private void recursion(File file) throws Exception {
        if (file.isDirectory()) {
            if (operation.dirFliter(file.getParentFile(), file.getName())) {
                for (File child : file.listFiles()) {
                    recursion(child);
                }
            }
        } else if (file.isFile() && operation.fileFliter(file.getParentFile(), file.getName())) {
            operation.fileDo(file);
        }
    }
}
