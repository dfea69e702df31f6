/*
 * Checks the Settings sources and how Aggregate merges them. Arguments, JSON files and properties
 * files are read through one typed interface. In an Aggregate a later component wins, and a set
 * writes to a file and notifies the onUpdate listeners. The typed getters convert strings to
 * lists, enums, maps, booleans and numbers.
 */
package cattura.utils.settings;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SettingsTest {

    @TempDir
    File _dir;

    /**
     * Writes the JSON as UTF-8 into the temporary directory and returns the file.
     */
    private File write(String $name, String $json) throws Exception {
        File file = new File(_dir, $name);
        Files.write(file.toPath(), $json.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @Test
    void laterComponentsWinAndArgumentsParsedAgainComeFirst() throws Exception {
        // The three forms key value, key=value and key:value are all read; stray has no dashes and
        // is dropped, and a trailing --name with no value gives nothing.
        String[] args = {"--ipc-port", "7000", "--root=/opt/a", "--mode:fast", "stray", "--name"};
        Settings.Aggregate settings = new Settings.Aggregate();
        // The order the configuration agent loads them in: arguments, system file, user file,
        // arguments again.
        settings.add(new Settings.Arguments(args));
        settings.add(new Settings.JSONFile(write("system.json", "{\"ipc-port\": 1, \"retention\": 30, \"mode\": \"slow\"}")));
        settings.add(new Settings.JSONFile(write("user.json", "{\"retention\": 7, \"debug\": \"false\"}")));
        // Added again last, the arguments win over both files: ipc-port reads 7000 instead of 1.
        settings.add(new Settings.Arguments(args));

        assertEquals(Optional.of(7000), settings.getInteger("ipc-port"));
        assertEquals(Optional.of("/opt/a"), settings.getString("root"));
        assertEquals(Optional.of("fast"), settings.getString("mode"));
        assertEquals(Optional.of(7), settings.getInteger("retention"));
        // The string false from the user file is read as a boolean.
        assertEquals(Optional.of(false), settings.getBoolean("debug"));
        assertFalse(settings.get("name").isPresent());
        assertFalse(settings.keys().contains("stray"));
    }

    @Test
    void newKeysAreSavedToTheNewestWritableFileAndReloaded() throws Exception {
        // Neither the file nor its folders exist yet; a set creates them.
        File user = new File(_dir, "conf/user/settings.json");
        Settings.Aggregate settings = new Settings.Aggregate();
        settings.add(new Settings.JSONFile(write("system.json", "{\"a\": 1}")));
        settings.add(new Settings.JSONFile(user));
        settings.add(new Settings.Arguments("--b", "2"));
        int[] updates = {0};
        settings.onUpdate(updated -> updates[0]++);

        assertTrue(settings.set("c", Map.of("x", List.of(1, 2))));
        assertTrue(settings.set("a", 5));

        // The listener is called once per successful set.
        assertEquals(2, updates[0]);
        // The new key c went to the user file, not to the arguments added after it.
        assertEquals(Map.of("c", Map.of("x", List.of(1, 2))), new Settings.JSONFile(user).toMap());
        // The existing key a was rewritten in system.json, where it was defined.
        assertEquals(Map.of("a", 5), new Settings.JSONFile(new File(_dir, "system.json")).toMap());

        File properties = new File(_dir, "conf/properties/settings.properties");
        assertTrue(new Settings.PropertiesFile(properties).set("d", 3));
        assertEquals(Optional.of(3), new Settings.PropertiesFile(properties).getInteger("d"));
    }

    private enum Unit { FAST, SLOW }

    @Test
    void typedReadsConvertStrings() {
        Settings settings = new Settings.Arguments(
            "--paths", "a, b ,c", "--unit", "slow", "--size", "{\"width\": 2}", "--on", "0", "--big", "3.5");

        // The list is split on commas and each item trimmed.
        assertEquals(Optional.of(List.of("a", "b", "c")), settings.getAs("paths", List.class));
        // The lower-case slow still matches the constant SLOW.
        assertEquals(Optional.of(Unit.SLOW), settings.getAs("unit", Unit.class));
        assertEquals(Optional.of(Map.of("width", 2)), settings.getAs("size", Map.class));
        // 0 is read as false.
        assertEquals(Optional.of(false), settings.getBoolean("on"));
        // 3.5 is not a whole number, so the integer read gives empty rather than a truncated 3.
        assertEquals(Optional.empty(), settings.getInteger("big"));
        assertEquals(Optional.of(3.5), settings.getDouble("big"));
    }
}
