/**
 * The billing settings the shop starts with: the settings file, the sections of it that are
 * loaded, and whether they are in force.
 */
public final class Settings {

    static String source;
    static int loaded;
    static boolean applied;

    Settings(String config) {
        // The fields are static, so each new Settings clears the state all users share.
        source = config;
        loaded = 0;
        applied = false;
    }

    static void load(int section) {
        // Each section sets its own bit, so a section from 0 to 31 is kept apart.
        loaded |= 1 << section;
    }

    static void apply() {
        // In force once at least one section is loaded.
        applied = loaded != 0;
    }
}
