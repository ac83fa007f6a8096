package zendatix.android.dunemediacontroller.cache;

import java.util.HashMap;

/**
 * Process-wide store of objects by key. It lives as long as the process, so activities find their
 * entries again after they are recreated.
 */
public class AppRepository {

	private static AppRepository instance = null;

	private final HashMap<String, Object> values = new HashMap<String, Object>();

	private AppRepository() {
	}

	public static synchronized AppRepository getInstance() {
		if (instance == null) {
			instance = new AppRepository();
		}
		return instance;
	}

	/**
	 * Returns null for a key that was never put.
	 */
	public static Object get(String key) {
		AppRepository repository = getInstance();
		synchronized (repository.values) {
			return repository.values.get(key);
		}
	}

	public static void put(String key, Object value) {
		AppRepository repository = getInstance();
		synchronized (repository.values) {
			repository.values.put(key, value);
		}
	}
}
