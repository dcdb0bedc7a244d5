/*
 * Stand-in for the MD5 helper of the ai.ipu basic package, handing on to
 * java.security.MessageDigest: 32 lower-case hex digits, as md5sum prints them.
 */
package com.ai.ipu.basic.cipher;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;

public class MD5 {

    public static String hexDigestByFile(File file) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()));
        return String.format("%032x", new BigInteger(1, digest));
    }
}
