package msh.zr.web.demo;

import lombok.experimental.UtilityClass;

/** Demo mode state of this zr instance, set while the application context starts. */
@UtilityClass
public class DemoMode {

    /** User name and password of the public demo site. */
    public final String LOGIN_USERNAME = "admin";
    public final String LOGIN_PASSWORD = "admin";

    /**
     * Volatile, so a value set while the context starts is seen by request threads that call
     * enabled().
     */
    private volatile boolean enabled;

    /** Returns whether this zr instance is the public demo site. */
    public boolean enabled() {
        return enabled;
    }

    /** Stores whether demo mode is on. */
    public void setEnabled(boolean enabled) {
        DemoMode.enabled = enabled;
    }
}
