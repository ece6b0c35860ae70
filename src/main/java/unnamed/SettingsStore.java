package unnamed;

/**
 * The one settings object GameWorld holds (GameWorld.settings).
 */
public class SettingsStore {

    private static SettingsStore instance;

    /**
     * Created on the first call. There is no locking, so call it from one thread.
     */
    public static SettingsStore getInstance() {
        if (instance == null) {
            instance = new SettingsStore();
        }
        return instance;
    }
}
