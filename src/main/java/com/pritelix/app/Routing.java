/*
 * Loads a named Xray routing profile as JSON, preferring the site and falling back to a copy per
 * name in the app's files dir. A successful download overwrites that copy, so the cache holds the
 * last reply that parsed.
 */
package com.pritelix.app;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;

// Профиль маршрутизации Xray с сайта, с копией в файлах приложения.
final class Routing {

    private static final String DEFAULT = "default";

    private Routing() {}

    static String current(Context c) {
        // Without a saved choice, the profile "default" is used.
        return c.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("routing", DEFAULT);
    }

    // Онлайн — с сайта (и в кэш); офлайн или при ошибке сайта — из кэша; без кэша бросает.
    static JSONObject load(Context c, String name, boolean online) throws Exception {
        File cache = new File(c.getFilesDir(), "routing-" + name + ".json");
        if (online) {
            try {
                Http.Reply r = Http.send(Account.SITE + "/api/public/routing/" + name,
                        null, 15000, null, null);
                if (r.code != 200) throw new Exception("HTTP " + r.code);
                // The reply is parsed before it is written, so unparseable text never replaces the
                // cache.
                JSONObject routing = new JSONObject(r.text);
                Files.write(cache.toPath(), r.text.getBytes(StandardCharsets.UTF_8));
                return routing;
            } catch (Exception e) {
                // Any online failure, including a non-200 status, falls through to the cache read.
                Log.w("Eclipse", "routing " + name + " not loaded, using the cache", e);
            }
        }
        // Reached when offline or after an online failure. A missing file makes readAllBytes
        // throw, and that is how "no cache" reaches the caller.
        return new JSONObject(new String(Files.readAllBytes(cache.toPath()), StandardCharsets.UTF_8));
    }
}
