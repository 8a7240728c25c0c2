package com.t507.utils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;

/**
 * Runs a command in the board's root shell.
 */
public class RootCmd {

    /**
     * Returns what the command printed, trimmed; "" when it printed nothing or the shell could
     * not run.
     */
    public static String execRootCmd(String cmd) {
        StringBuilder result = new StringBuilder();
        try {
            Process su = new ProcessBuilder("su").redirectError(ProcessBuilder.Redirect.INHERIT).start();
            try (OutputStream os = su.getOutputStream()) {
                os.write((cmd + "\nexit\n").getBytes());
            }
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(su.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    result.append(line).append('\n');
                }
            }
            su.waitFor();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result.toString().trim();
    }
}
