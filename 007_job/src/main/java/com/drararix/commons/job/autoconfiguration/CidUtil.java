/*
 * Keeps the canary host, environment and fixed company id in static fields filled by
 * ActuatorAutoConfiguration, and from them decides which company ids this environment serves.
 * isCheckCanary reports whether env is prod or canary. get and getCids fetch a JSON array from the
 * gray host through HttpUtil and filter it by version. getCids skips the request when a nonzero
 * cid is set and turns failures into a partial list, while get lets exceptions reach the caller.
 */
package com.drararix.commons.job.autoconfiguration;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drararix.commons.job.autoconfiguration.util.HttpUtil;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Configuration;

@Configuration
public class CidUtil {

	private static Logger logger = LoggerFactory.getLogger(CidUtil.class);

	/**
	 * The setters are protected, so only same-package code such as ActuatorAutoConfiguration
	 * writes these fields, and every caller reads them.
	 */
	private static String grayHost;
	private static String env;
	private static long cid;

	protected static void setGrayHost(String grayHost) {
		CidUtil.grayHost = grayHost;
	}

	protected static void setEnv(String env) {
		CidUtil.env = env;
	}

	protected static void setCid(long cid) {
		CidUtil.cid = cid;
	}

	public static boolean isCheckCanary() {
		logger.info(String.format("当前环境：%s", env));
		// The match ignores case, so "PROD" or "Canary" also return true.
		if (env.equalsIgnoreCase("prod") || env.equalsIgnoreCase("canary")) {
			return true;
		} else {
			return false;
		}
	}

	public static List<String> get() {

		logger.info(String.format("灰度host: %s", grayHost));
		// flagGray 0 (prod) keeps entries with version "A", 1 (canary) keeps "B", and -1 for any
		// other env keeps every entry.
		int flagGray = -1;
		if (env.equalsIgnoreCase("prod")) {
			flagGray = 0;
		} else if (env.equalsIgnoreCase("canary")) {
			flagGray = 1;
		} else {
			flagGray = -1;
		}
		String url = grayHost + "/aone/gray-config/getCids";
		String strGrayData = HttpUtil.doGet(url);
		// Each element must be an object with string fields version and cid, and cid is returned
		// as text.
		JSONArray jsonArray = JSON.parseArray(strGrayData);
		List<String> list = new ArrayList<>();
		for (int i = 0; i < jsonArray.size(); i++) {
			JSONObject obj = (JSONObject) jsonArray.get(i);
			if (flagGray == 1) {
				if (obj.getString("version").equals("B")) {
					list.add(obj.getString("cid"));
				}
			} else if (flagGray == 0) {
				if (obj.getString("version").equals("A")) {
					list.add(obj.getString("cid"));
				}
			} else {
				list.add(obj.getString("cid"));
			}
		}
		logger.info("公司ID: {}", list.toString());
		return list;
	}


	/**
	 * 返回公司IDs
	 * 		1. 当cid不为0即私有云下,直接返回该公司ID
	 * 		2. 否则获取灰度配置中心表数据
	 * 		3. 报错时,返回已获取到的数据(可能为空list)
	 */
	public static List<Long> getCids() {
		List<Long> list = new ArrayList<>();
		// With cid 42 the result is [42] and no HTTP call is made.
		if (cid != 0) {
			//私有云 cid不为0时,直接返回公司ID
			logger.info("私有云, cid:" + cid);
			list.add(cid);
		} else {
			logger.info(String.format("Current host: %s", grayHost));
			int flagGray = -1;
			if (env.equalsIgnoreCase("prod")) {
				flagGray = 0;
			} else if (env.equalsIgnoreCase("canary")) {
				flagGray = 1;
			} else {
				flagGray = -1;
			}
			try {
				// This uses a different endpoint from get, and here cid is read as a long.
				String url = grayHost + "/aone/gray-config/getCids4Tasks";
				String strGrayData = HttpUtil.doGet(url);
				JSONArray jsonArray = JSON.parseArray(strGrayData);
				for (int i = 0; i < jsonArray.size(); i++) {
					JSONObject obj = (JSONObject) jsonArray.get(i);
					if (flagGray == 1) {
						if (obj.getString("version").equals("B")) {
							list.add(obj.getLong("cid"));
						}
					} else if (flagGray == 0) {
						if (obj.getString("version").equals("A")) {
							list.add(obj.getLong("cid"));
						}
					} else {
						list.add(obj.getLong("cid"));
					}
				}
			} catch (Exception ex) {
				// Any failure, such as a request, parse or cast error, is only logged, and the ids
				// gathered before it are returned, possibly as an empty list.
				logger.error("getCids ERROR:" + ex.getMessage());
			}

			logger.info("Companies ID: {}", list.toString());
		}

		return list;
	}
}
