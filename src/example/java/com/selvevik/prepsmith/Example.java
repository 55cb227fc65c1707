/*
 * Runs a scripted session as a JUnit test. It starts the stub server, launches the app through
 * Host, then passes each line of the file named by the calls system property to Host.run and
 * prints that line with the results it produced. The server is stopped in the finally block even
 * when a step throws.
 */
package com.selvevik.prepsmith;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;

import stubserver.AppServer;

/**
 * The start: the server replacement, then the app launched from its launcher under Robolectric,
 * then each line of the calls file (-Dcalls=FILE) with what came back.
 */
@RunWith(AppRunner.class)
public class Example {
    @Test
    public void play() throws Exception {
        AppServer server = Host.startServer();
        try {
            Host host = new Host(server);
            print("(launch)", host.launch());
            for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
                // Blank lines and lines starting with # are comments in the calls file and are
                // neither run nor printed.
                if (!line.isBlank() && !line.startsWith("#")) {
                    print(line, host.run(line));
                }
            }
        } finally {
            server.stop();
        }
    }

    private static void print(String line, List<String> out) {
        System.out.println("> " + line);
        for (String result : out) {
            System.out.println("  " + result);
        }
    }
}
