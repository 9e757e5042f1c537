// Stand-in of the PLM server's session context: the database is a plain text file (see README.md).
package matrix.db;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Context {

    private final String databaseFile;
    private final Map<String, String> settings;
    // physicalid -> the object's fields in the order read, physicalid first
    final Map<String, Map<String, String>> objects;
    private boolean active = false;
    private boolean update = false;

    public Context(String databaseFile) throws IOException {
        this(databaseFile, new LinkedHashMap<>(), new LinkedHashMap<>());
        read();
    }

    private Context(String databaseFile, Map<String, String> settings, Map<String, Map<String, String>> objects) {
        this.databaseFile = databaseFile;
        this.settings = settings;
        this.objects = objects;
    }

    /** A new context on the same data. */
    public Context getFrameContext(String name) {
        return new Context(databaseFile, settings, objects);
    }

    public void start(boolean update) {
        this.active = true;
        this.update = update;
    }

    public boolean isTransactionActive() {
        return active;
    }

    /** Ends the transaction; an update transaction saves the database file. */
    public void commit() throws IOException {
        end();
        if (update) {
            List<String> lines = new ArrayList<>();
            settings.forEach((key, value) -> lines.add(key + "=" + value));
            for (Map<String, String> fields : objects.values()) {
                lines.add("");
                fields.forEach((key, value) -> lines.add(key + "=" + value));
            }
            Files.write(Paths.get(databaseFile), lines, StandardCharsets.UTF_8);
        }
    }

    /** Ends the transaction; an update transaction drops its changes by reading the file again. */
    public void abort() throws IOException {
        end();
        if (update) {
            read();
        }
    }

    public void close() {
        // nothing is held open between transactions
    }

    public void shutdown() {
        // nothing is held open between transactions
    }

    /** Stand-in plumbing for the platform services' stand-ins: physicalid -> fields. */
    public Map<String, Map<String, String>> getObjects() {
        return objects;
    }

    /** Stand-in plumbing: a setting of the database file, null when absent. */
    public String getSetting(String name) {
        return settings.get(name);
    }

    private void end() {
        if (!active) {
            throw new IllegalStateException("No transaction is active");
        }
        active = false;
    }

    private void read() throws IOException {
        settings.clear();
        objects.clear();
        Map<String, String> fields = null;
        for (String line : Files.readAllLines(Paths.get(databaseFile), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }
            int equals = line.indexOf('=');
            if (equals < 0) {
                throw new IOException("Not a key=value line in " + databaseFile + ": " + line);
            }
            String key = line.substring(0, equals);
            String value = line.substring(equals + 1);
            if (key.equals("physicalid")) {
                fields = new LinkedHashMap<>();
                objects.put(value, fields);
            }
            (fields == null ? settings : fields).put(key, value);
        }
    }
}
