package com.pritelix.app;

import android.content.Context;

// Kill Switch: без живого сервера трафик блокируется, пока идут повторы.
final class KillSwitch {

    private KillSwitch() {}

    static boolean enabled(Context c) {
        return c.getSharedPreferences("settings", Context.MODE_PRIVATE)
                .getBoolean("kill_switch", false);
    }

    static void setEnabled(Context c, boolean on) {
        c.getSharedPreferences("settings", Context.MODE_PRIVATE)
                .edit().putBoolean("kill_switch", on).apply();
    }
}
