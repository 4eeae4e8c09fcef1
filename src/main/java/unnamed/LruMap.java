/*
 * A LinkedHashMap limited to maxSize entries. After each put, the entry at the head of the map is
 * dropped once the size goes over the limit.
 */
package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

public final class LruMap <K, V> extends LinkedHashMap<K, V> {
	private static final long serialVersionUID = 1L;
	
	private int maxSize = 100;
	/**
	 * The default superclass constructor keeps insertion order. For example, with maxSize 100 the
	 * 101st put removes the first key that was inserted.
	 */
	public LruMap(int maxSize) {
		this.maxSize = maxSize;
	}
	
	@Override
	protected final boolean removeEldestEntry(Map.Entry<K, V> eldest) {
		return size() > maxSize;
	}
}
