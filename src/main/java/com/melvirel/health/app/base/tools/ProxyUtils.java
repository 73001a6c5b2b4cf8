/*
 * Builds one shared dynamic proxy for IHttpService that turns each interface call into an
 * asynchronous GET. The HttpRequest annotation supplies the base URL, the query names, the result
 * class and the success method. The call's first argument receives the outcome. OkHttp answers on
 * its own thread, and callBack moves to the main looper before it reflectively calls either the
 * success method with the parsed result or showErrorMessage with an error code and message.
 */
package com.melvirel.health.app.base.tools;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;
import com.melvirel.health.app.base.constant.ErrorCode;
import com.melvirel.health.app.service.http.HttpRequest;
import com.melvirel.health.app.service.http.IHttpService;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * http代理: 按接口方法的@HttpRequest注解发起请求, 结果在主线程按方法名回调给第一个参数
 */
public class ProxyUtils {

    private static final OkHttpClient client = new OkHttpClient();
    private static final Gson gson = new Gson();
    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static final String ERROR_METHOD = "showErrorMessage";

    private static IHttpService httpService;

    private ProxyUtils() {
    }

    /**
     * Built lazily once under the class lock, so concurrent first calls share one proxy.
     */
    public static synchronized IHttpService getHttpProxy() {
        if (httpService == null) {
            httpService = (IHttpService) Proxy.newProxyInstance(IHttpService.class.getClassLoader(),
                    new Class<?>[]{IHttpService.class}, new HttpInvocationHandler());
        }
        return httpService;
    }

    private static class HttpInvocationHandler implements InvocationHandler {
        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            // Every proxied method needs the HttpRequest annotation and takes the callback target
            // as its first argument.
            final HttpRequest request = method.getAnnotation(HttpRequest.class);
            final Object callback = args[0];
            HttpUrl.Builder url = HttpUrl.get(request.baseURL() + method.getName()).newBuilder();
            String[] names = request.arguments();
            // The remaining arguments pair positionally with the annotation's names: names
            // {"id","page"} with arguments (target, 7, 2) give id=7 and page=2; each value goes
            // through String.valueOf, so null is sent as the text null.
            for (int i = 0; i < names.length; i++) {
                url.addQueryParameter(names[i], String.valueOf(args[i + 1]));
            }
            client.newCall(new Request.Builder().url(url.build()).build()).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    callBack(callback, ERROR_METHOD, ErrorCode.ERROR_CODE_9999, e.getMessage());
                }

                @Override
                public void onResponse(Call call, Response response) {
                    try {
                        // The body is read before the status check; string() drains and closes it
                        // on every path.
                        String body = response.body().string();
                        // Outcomes split three ways: a non-2xx status, a network failure or any
                        // exception give ERROR_CODE_9999, a blank body gives ERROR_CODE_6000, and
                        // only otherwise does parsing run.
                        if (!response.isSuccessful()) {
                            callBack(callback, ERROR_METHOD, ErrorCode.ERROR_CODE_9999, "HTTP " + response.code());
                        } else if (body.trim().isEmpty()) {
                            callBack(callback, ERROR_METHOD, ErrorCode.ERROR_CODE_6000, "response is empty");
                        } else {
                            // Gson parses the body into the annotation's result class, which
                            // becomes the single argument of the success method.
                            callBack(callback, request.refreshMethod(), gson.fromJson(body, request.resultClass()));
                        }
                    } catch (Exception e) {
                        callBack(callback, ERROR_METHOD, ErrorCode.ERROR_CODE_9999, e.getMessage());
                    }
                }
            });
            // The caller gets null at once; results arrive only through the callback target.
            return null;
        }
    }

    /**
     * 在主线程调用target及其父类中名为name的方法
     */
    private static void callBack(final Object target, final String name, final Object... values) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The search climbs from the target's class through its superclasses, so a method
                // declared in a base class such as BaseActivity is found; the first match on name
                // and argument count wins even if private, and with no match nothing happens.
                for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
                    for (Method m : c.getDeclaredMethods()) {
                        if (m.getName().equals(name) && m.getParameterTypes().length == values.length) {
                            try {
                                m.setAccessible(true);
                                m.invoke(target, values);
                            } catch (Exception e) {
                                // Exceptions thrown by the invoked method are logged here rather
                                // than propagated on the main thread.
                                Log.e("ProxyUtils", name, e);
                            }
                            return;
                        }
                    }
                }
            }
        });
    }
}
