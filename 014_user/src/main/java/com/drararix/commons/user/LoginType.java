/*
 * Lists three login channels as enum constants: APP, WEIXIN and WEB.
 */
package com.drararix.commons.user;

public enum  LoginType {
	APP,
	WEIXIN,
	WEB
}
