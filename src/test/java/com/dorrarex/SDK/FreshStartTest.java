/*
 * The first test starts the server and the SDK, waits for a playable ad, and then saves the uDID
 * and a copy of the app's data directory in JVM system properties. The second test copies that
 * directory back into its own sandbox before starting, so it sees the first process's files.
 * NAME_ASCENDING keeps the a_/b_ order the second test depends on.
 */
package com.dorrarex.SDK;

import static org.junit.Assert.assertEquals;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

/**
 * Two processes of one app: the second test runs in a new sandbox (other instrumentation, so
 * fresh classes and singletons) on the first one's files and against the same ad server.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FreshStartTest {

    @Test
    public void a_firstProcessActivates() throws Exception {
        SdkHost.startServer();
        SdkHost.startSdk();
        SdkHost.await("preload", () -> SdkHost.events.contains("playable:true"));
        // System properties belong to the JVM, so they reach the second test, while static fields
        // are reloaded with the fresh classes.
        System.setProperty("test.udid", Dorrarex.sharedInstance().getStore().getPreference("uDID"));
        System.setProperty("test.saved", Files.createTempDirectory("dorrarex-fresh-start").toString());
        // Copied after preload, so the cached config and the downloaded files are on disk.
        copy(new File(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir).toPath(), saved());
    }

    @Test
    @Config(instrumentedPackages = "stubs.wechat")
    public void b_laterProcessStartsFromCachedConfig() throws Exception {
        // Restored before startSdk so the SDK finds the cached state when it starts up.
        copy(saved(), new File(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir).toPath());
        SdkHost.startSdk();
        // Reaching playable from the restored files shows a config request was enough.
        SdkHost.await("requestConfig", () -> SdkHost.events.contains("playable:true"));
        // requestConfig, not a second active: the uDID that the first process got stays.
        assertEquals(System.getProperty("test.udid"), Dorrarex.sharedInstance().getStore().getPreference("uDID"));
    }

    private static Path saved() {
        return new File(System.getProperty("test.saved")).toPath();
    }

    /**
     * Files.walk lists each directory before its contents, so target folders exist before their
     * files are copied. The start directory relativizes to an empty path and resolves to the
     * target itself. REPLACE_EXISTING overwrites files the new sandbox already has.
     */
    private static void copy(Path from, Path to) throws IOException {
        try (Stream<Path> files = Files.walk(from)) {
            // The cast lets a for-each run over the stream; try-with-resources closes the stream.
            for (Path file : (Iterable<Path>) files::iterator) {
                Path target = to.resolve(from.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
