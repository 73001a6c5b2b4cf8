/*
 * Runtime method annotation giving a remote call's result type, argument names, callback method
 * name and base URL.
 */
package com.melvirel.health.app.service.http;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * http注解
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface HttpRequest {
	Class<?> resultClass();// 返回类型

	/**
	 * Listed in the order of the method's parameters after the callback.
	 */
	String[] arguments();

	String refreshMethod();

	String baseURL() default "http://www.service.example/app/";
}
