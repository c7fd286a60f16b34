package io.dcloud.host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

/**
 * Starts the program as the uni-app runtime would, under Robolectric: the stand-in servers first,
 * then each line of the calls file (-Dcalls=FILE) through {@link UniRuntime}. Not part of the
 * normal test run: mvn -q test -Dtest=UniHost -Dcalls=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class UniHost {
    @Test
    public void run() throws Exception {
        Map<String, String> urls = StandInServers.start();
        urls.forEach((name, url) -> System.out.println("server " + name + " " + url));
        UniRuntime runtime = new UniRuntime();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            System.out.println("> " + line);
            try {
                runtime.runScriptLine(line, urls);
            } catch (Exception e) {
                System.out.println("error " + e);
            }
        }
    }
}
