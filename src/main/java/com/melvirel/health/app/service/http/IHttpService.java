package com.melvirel.health.app.service.http;

import com.melvirel.health.app.service.entity.UpdateBean;

/**
 * http访问接口
 *
 */
public interface IHttpService {

	/**
	 * 检查版本
	 * 
	 * @param callback
	 * @param appId
	 */
	@HttpRequest(arguments = { "appId", "appVerCode", "channel" }, refreshMethod = "refreshCheckUpgrade", resultClass = UpdateBean.class)
	void checkUpgrade(Object callback, String appId, String appVerCode, String channel);

	/**
	 * 检查补丁包
	 * 
	 * @param callback
	 * @param appId
	 */
	@HttpRequest(arguments = { "appId", "appVerCode" }, refreshMethod = "refreshHotUpgrade", resultClass = UpdateBean.class)
	void hotUpgrade(Object callback, String appId, String appVerCode);
}
