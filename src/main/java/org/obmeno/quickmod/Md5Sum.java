package org.obmeno.quickmod;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;

public class Md5Sum {

    /**
     * The MD5 of the file's bytes as 32 lowercase hex digits, as md5sum prints it.
     */
    public static String getMD5Checksum(File file) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
