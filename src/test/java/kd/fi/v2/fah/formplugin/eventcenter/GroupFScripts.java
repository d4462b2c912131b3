/*
 * Loads a named JSON script from examples/group-f and hands it to Runner, so tests can run it as
 * is or edit its text first.
 */
package kd.fi.v2.fah.formplugin.eventcenter;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import kd.bos.host.Runner;

/** Runs the condition and value-setting scripts of examples/group-f, as ./run does. */
public final class GroupFScripts {
    private GroupFScripts() {
    }

    /**
     * The path is relative to the working directory, and the bytes are read as UTF-8. A read
     * failure is rethrown as UncheckedIOException, so the calling test fails with the cause.
     */
    public static String script(String name) {
        try {
            return new String(Files.readAllBytes(Paths.get("examples/group-f/" + name + ".json")), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Same as running script(name) with no edits.
     */
    public static Runner.Result run(String name) {
        return Runner.run(script(name));
    }
}
