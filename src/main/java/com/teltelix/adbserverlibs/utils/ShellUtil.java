package com.teltelix.adbserverlibs.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public abstract class ShellUtil {

    /**
     * successMsg and errorMsg are standard output and standard error, each trimmed.
     */
    public static class ShellResult {
        public int exitCode;
        public String successMsg;
        public String errorMsg;

        @Override
        public String toString() {
            return "ShellResult{exitCode=" + exitCode + ", successMsg='" + successMsg + "', errorMsg='" + errorMsg + "'}";
        }
    }

    /**
     * Runs cmd through sh, or su when isRoot, and returns its exit code, standard output and
     * standard error; null when the shell can't be started or the wait is interrupted.
     */
    public static ShellResult execCmd(String cmd, boolean isRoot) {
        try {
            // sh -c hands cmd to the shell as one string, so quotes and pipes in cmd take effect.
            final Process process = Runtime.getRuntime().exec(new String[]{isRoot ? "su" : "sh", "-c", cmd});
            final ByteArrayOutputStream errors = new ByteArrayOutputStream();
            // Standard error is drained on its own thread so that neither pipe can fill and block the command.
            Thread errorReader = new Thread(new Runnable() {
                @Override
                public void run() {
                    copy(process.getErrorStream(), errors);
                }
            });
            errorReader.start();
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            // Returns only when the command closes standard output, which runs before waitFor.
            copy(process.getInputStream(), output);
            ShellResult result = new ShellResult();
            result.exitCode = process.waitFor();
            // join makes the error bytes complete and visible to this thread before they are read.
            errorReader.join();
            // Decoded as UTF-8, and trim drops the trailing newline, e.g. "ok\n" becomes "ok".
            result.successMsg = new String(output.toByteArray(), StandardCharsets.UTF_8).trim();
            result.errorMsg = new String(errors.toByteArray(), StandardCharsets.UTF_8).trim();
            return result;
        } catch (IOException | InterruptedException e) {
            Logger.log("ShellUtil", "execCmd error:" + e.getMessage());
            // Callers get null here rather than a ShellResult, so they must check for it.
            return null;
        }
    }

    private static void copy(InputStream in, ByteArrayOutputStream out) {
        byte[] buffer = new byte[8192];
        try {
            // A read error ends the copy with what was read so far.
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            // The error is only logged, and the bytes copied so far are kept.
            Logger.log("ShellUtil", "read error:" + e.getMessage());
        }
    }
}
