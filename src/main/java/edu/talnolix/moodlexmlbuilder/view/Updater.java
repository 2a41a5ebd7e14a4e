/*
 * Fetches one line of text from the update address and returns it as the version. Every network
 * failure reaches the caller as an IOException.
 */
package edu.talnolix.moodlexmlbuilder.view;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

/**
 * Reads the latest version published by the update server. The address is the system property
 * moodlexmlbuilder.updateUrl, by default the version file on the download host.
 */
public class Updater {

    private static final String DEFAULT_URL = "http://www.riverside-tech.example/moodlexmlbuilder/version.txt";

    /**
     * Returns the first line of the version file, trimmed.
     */
    public static String getLatestVersion() throws IOException {
        URLConnection connection = new URL(System.getProperty("moodlexmlbuilder.updateUrl", DEFAULT_URL)).openConnection();
        // A five-second limit for connecting and another for reading make an unreachable server
        // end the call with an IOException instead of hanging.
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        // The reply is decoded as UTF-8, and only its first line is read.
        BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
        try {
            return in.readLine().trim();
        } finally {
            in.close();
        }
    }
}
