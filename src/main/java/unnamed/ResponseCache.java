/*
 * A process-wide cache of HTTP replies, grouped by cache group and then key, with each group
 * capped at 100 entries by LruMap. Every public method is synchronized on the single instance.
 * Expired entries are removed only when get finds them, and callers always receive a copy of the
 * body, never the stored array.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

public final class ResponseCache {
	public static ResponseCache instance = new ResponseCache();
	
	/** cache[cache group][key] = pair of response object and expires */
	private Map<String, Map<String, CachedResponse>> cache = new HashMap<String, Map<String, CachedResponse>>();
	
	public synchronized CachedResponse get(String cacheGroup, String key) {
		// A null key is always a miss, whether or not anything was stored under it.
		if (key == null) {
			return null;
		}
		// Checking the group first means a lookup in an unknown group does not create an empty
		// map.
		if (!cache.containsKey(cacheGroup)) return null;
		
		Map<String, CachedResponse> map = getOrCreateMap(cacheGroup);
		
		//Hitの確認
		CachedResponse cached = map.get(key);
		
		//期限の失効していたら削除する
		if (cached != null && cached.expiresAt <= System.currentTimeMillis()) {
			map.remove(key);
			cached = null;
		}
		
		if (cached != null) {
			// The body is copied so callers cannot change the stored bytes; the headers array is
			// the same reference as the stored one.
			byte[] newBody = new byte[cached.body.length];
			System.arraycopy(cached.body, 0, newBody, 0, cached.body.length);
			return new CachedResponse(cached.statusCode, cached.headers, newBody, cached.expiresAt);
		}
		else {
			return null;
		}
	}
	
	/**
	 * レスポンスをキャッシュする
	 */
	public synchronized void put(String cacheGroup, String key, int statusCode, HttpHeader[] headers, byte[] body, long expiresAt) {
		// The body is copied so that later changes to the caller's array do not reach the cache. A
		// null body throws NullPointerException.
		byte[] newBody = new byte[body.length];
		System.arraycopy(body, 0, newBody, 0, body.length);
		
		getOrCreateMap(cacheGroup).put(key, new CachedResponse(statusCode, headers, newBody, expiresAt));
	}

	/**
	 * Drops an entire group with all of its keys.
	 */
	public synchronized void remove(String cacheGroup) {
		cache.remove(cacheGroup);
	}
	
	public synchronized void clear(){
		cache.clear();
	}
	
	private Map<String, CachedResponse> getOrCreateMap(String cacheGroup) {
		Map<String, CachedResponse> map = cache.get(cacheGroup);
		if (map == null) {
			// Each new group gets its own limit of 100 entries. When a group is full, the next put
			// drops the entry that was inserted earliest.
			map = new LruMap<String, CachedResponse>(100);
			cache.put(cacheGroup, map);
		}
		return map;
	}
}
