/*
 * Contract for loading localized messages by type and language, for one tenant, or for several
 * keys at once.
 */
package com.drararix.commons.web.message;

import java.util.List;
import java.util.Map;

public interface ILoadResourceBundle {

	public Map<String,Object> load(String type, String language);

	/**
	 * 加载指定租户多语言信息
	 */
	public Map<String,String> loadSingle(Long cid, String type, String language);

	/**
	 * 批量加载多语言信息
	 */
	public Map<String,Map<String,String>> loadBatch(Long cid, List<String> keys, String language);
}
