/*
 * Keeps string settings and a list of saved accounts together in one JSON object, stored in a file
 * under the config directory. Each public method is synchronized and does a full
 * read-modify-write: read() parses the whole file, the change is applied to that object, and
 * write() rewrites the file and restricts it to the owner. Because accounts sit under their own
 * key in the same object, a settings write keeps the accounts and an accounts write keeps the
 * settings. I/O and parse failures are swallowed, so callers see empty results or an unchanged
 * file.
 */
package dev.musicplayer.config;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.musicplayer.Env;
import dev.musicplayer.util.T;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.List;

public final class TokenStore {

    private static final String ACCOUNTS = "yandexAccounts";
    private static final int MAX_ACCOUNTS = 12;

    private TokenStore() {}

    /** A saved Yandex account. {@code uid} may be null. */
    public record Account(String uid, String name, String token) {
        public String displayName() {
            if (name != null && !name.isBlank()) return name;
            // A blank name counts as missing, so the label falls back to the uid and then to a
            // plain label.
            return uid != null && !uid.isBlank() ? T.get("account.named", uid) : T.get("account.plain");
        }
    }

    private static Path file() {
        return Env.configDir().resolve("lunifymusic.json");
    }

    private static JsonObject read() {
        try {
            if (Files.exists(file()))
                return JsonParser.parseString(Files.readString(file())).getAsJsonObject();
        } catch (Exception ignored) {}
        // A missing file, unparsable text or a non-object root all yield an empty object, so the
        // next write replaces such a file entirely.
        return new JsonObject();
    }

    private static void write(JsonObject o) {
        try {
            Files.createDirectories(file().getParent());
            Files.writeString(file(), o.toString());
            // Permissions are reapplied after every write, so a file created by this call is
            // restricted as well.
            restrictToOwner(file());
        } catch (Exception ignored) {}
    }

    /** Tokens are stored here — owner-readable only (POSIX). */
    private static void restrictToOwner(Path p) {
        try {
            // On file systems without POSIX attributes the exception is ignored and the default
            // permissions stay.
            Files.setPosixFilePermissions(p, PosixFilePermissions.fromString("rw-------"));
        } catch (UnsupportedOperationException | IOException ignored) {}
    }

    public static synchronized String get(String key) {
        JsonObject o = read();
        // Both an absent key and a JSON null give null.
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    public static synchronized void set(String key, String value) {
        JsonObject o = read();
        // A null value deletes the key rather than storing a JSON null.
        if (value == null) o.remove(key); else o.addProperty(key, value);
        write(o);
    }

    /** All saved accounts, most-recently-used first. */
    public static synchronized List<Account> accounts() {
        return readAccounts(read());
    }

    private static List<Account> readAccounts(JsonObject o) {
        List<Account> out = new ArrayList<>();
        try {
            // If an exception occurs partway through, the accounts collected so far are returned.
            if (!o.has(ACCOUNTS) || !o.get(ACCOUNTS).isJsonArray()) return out;
            for (JsonElement e : o.getAsJsonArray(ACCOUNTS)) {
                if (!e.isJsonObject()) continue;
                JsonObject a = e.getAsJsonObject();
                String token = str(a, "token");
                // Entries without a non-blank token are silently dropped, so they vanish on the
                // next account write.
                if (token == null || token.isBlank()) continue;
                out.add(new Account(str(a, "uid"), str(a, "name"), token));
            }
        } catch (Exception ignored) {}
        return out;
    }

    private static String str(JsonObject o, String k) {
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : null;
    }

    private static void writeAccounts(JsonObject o, List<Account> list) {
        JsonArray arr = new JsonArray();
        for (Account a : list) {
            JsonObject j = new JsonObject();
            // A null uid or name is omitted rather than written as JSON null.
            if (a.uid() != null) j.addProperty("uid", a.uid());
            if (a.name() != null) j.addProperty("name", a.name());
            j.addProperty("token", a.token());
            arr.add(j);
        }
        o.add(ACCOUNTS, arr);
        write(o);
    }

    /** Insert/update an account (most-recently-used first), evicting past {@link #MAX_ACCOUNTS}. */
    public static synchronized void putAccount(String uid, String name, String token) {
        if (token == null || token.isBlank()) return;
        JsonObject o = read();
        List<Account> list = readAccounts(o);
        // dedupe by uid (when known) or by token
        list.removeIf(a -> (uid != null && uid.equals(a.uid())) || token.equals(a.token()));
        list.add(0, new Account(uid, name, token));
        while (list.size() > MAX_ACCOUNTS) list.remove(list.size() - 1);
        writeAccounts(o, list);
    }

    public static synchronized void removeAccountByUid(String uid) {
        if (uid == null) return;
        JsonObject o = read();
        List<Account> list = readAccounts(o);
        // The file is rewritten only if something matched. Accounts without a uid can't be removed
        // here.
        if (list.removeIf(a -> uid.equals(a.uid()))) writeAccounts(o, list);
    }

    /** Remove the saved account that holds this token. */
    public static synchronized void removeAccountByToken(String token) {
        if (token == null) return;
        JsonObject o = read();
        List<Account> list = readAccounts(o);
        // Every account holding this token is removed, and a write happens only on a match.
        if (list.removeIf(a -> token.equals(a.token()))) writeAccounts(o, list);
    }
}
