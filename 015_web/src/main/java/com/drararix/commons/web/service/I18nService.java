/*
 * Looks up localized messages through a MessageSource that must be a
 * LoadResourceBundleMessageSource, since every method casts it and any other type throws
 * ClassCastException. The tenant-scoped methods substitute defaultLanguage for an empty language.
 * The key-based methods use tenant 0, take the locale from the argument or from
 * LocaleContextHolder, which CookieInterceptor sets per request, and fall back to the key itself
 * when no text is found.
 */
package com.drararix.commons.web.service;

import com.drararix.commons.util.StringUtil;
import com.drararix.commons.web.message.LoadResourceBundleMessageSource;

import java.io.Serializable;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.MessageSource;
import org.springframework.context.NoSuchMessageException;
import org.springframework.context.i18n.LocaleContextHolder;

public class I18nService implements Serializable {

	private static final Logger log = LoggerFactory.getLogger(I18nService.class);

	private static final long serialVersionUID = 7852745507837633202L;

	private MessageSource messageSource;

	private String defaultLanguage;

	public Map<String,String> getMsgs(long cid, Map<String,String> keys, String language){
		if (StringUtil.isEmpty(language)){
			language = defaultLanguage;
			log.warn("language is null; use default language:"+ defaultLanguage);
		}

		// Each key in the map is resolved for this tenant and language.
		return ((LoadResourceBundleMessageSource)messageSource).messageSource(cid, keys,language);
	}

	public Map<String, String> getMsgs(long cid, List<String> keys, String language) {
		if (StringUtil.isEmpty(language)){
			language = defaultLanguage;
			log.warn("language is null; use default language:"+ defaultLanguage);
		}

		return ((LoadResourceBundleMessageSource)messageSource).messageSource(cid, keys,language);
	}

	public String getMsg(long cid, String key, String language, String defaultValue) {
		if (StringUtil.isEmpty(language)){
			language = defaultLanguage;
			log.warn("language is null; use default language:"+ defaultLanguage);
		}
		// defaultValue is handed to the message source, which decides when it applies.
		return ((LoadResourceBundleMessageSource)messageSource).messageSource(cid, key,language, defaultValue);
	}

	public String getMsg(String key, Object[] params, Locale locale) {
		String msg = null;
		try {
			// locale.toString() turns Locale("zh", "CN") into "zh_CN"; a null locale throws
			// NullPointerException here, which the catch does not handle.
			msg = ((LoadResourceBundleMessageSource)messageSource).messageSource(0L,key,locale.toString(),null, null, params);
			// A blank or missing message returns the key, so a lookup of "order.title" with no
			// entry yields "order.title".
			if (StringUtils.isBlank(msg)) {
				msg = key;
			}
		} catch (NoSuchMessageException e) {
			msg = key;
		}
		return msg;
	}

	public String getMsg(String key, Object[] params) {
		return getMsg(key, params, LocaleContextHolder.getLocale());
	}

	public String getMsg(String key) {
		return getMsg(key, null, LocaleContextHolder.getLocale());
	}

	public void setMessageSource(MessageSource messageSource) {
		this.messageSource = messageSource;
	}

	public void setDefaultLanguage(String defaultLanguage) {
		this.defaultLanguage = defaultLanguage;
	}
}
