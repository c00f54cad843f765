/*
 * Sends form-encoded or XML POST requests and reports each outcome as a returned string, through a
 * ResponseCallback, or both. The public map-taking methods turn String-valued maps into name/value
 * pairs and pass them to private workers. The form workers share one lazily built, pooled client
 * from getClient, which has 12-second timeouts and a TLS socket factory, while postXml builds its
 * own default client on every call. All work runs on the calling thread, including the "Async"
 * methods, so callbacks fire before the method returns. Network and parsing failures inside the
 * workers become 400 or -1 failures or a JSON ResultModel.
 */
package app.net.http;

import android.text.TextUtils;

import dxtx.dj.pay.pay_util.bean.ResultModel;
import dxtx.dj.pay.pay_util.enums.LanguageHint;
import dxtx.dj.pay.pay_util.enums.SdkMode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

import com.google.gson.Gson;
import pay.util.SdkConfig;
import pay.util.Logger;

/**
 * 网络请求帮助类
 */
public class HttpHelper {

    /**
     * Built once by getClient and reused by every form request; it stays null if construction
     * throws, so the next getClient call tries again.
     */
    private static HttpClient httpClient;

    /**
     * Returns the body of a 200 reply only when Gson can read it as a ResultModel. Otherwise it
     * returns a Gson-serialised ResultModel with code 400 and a timeout or unknown-error message.
     * An empty url returns "" without any request, and null params send an empty form.
     */
    private static String postForm(String url, List<NameValuePair> params) {
        if (TextUtils.isEmpty(url))
            return "";
        String result = "";
        try {
            List<NameValuePair> p = params;
            if (p == null)
                p = new ArrayList<>();
            HttpPost req = new HttpPost(url);
            req.setEntity(new UrlEncodedFormEntity(p, "UTF-8"));
            HttpResponse response = getClient().execute(req);
            // Any other status leaves result as "", which then goes to the check below. Its body
            // is consumed so that the shared client's connection returns to the pool.
            if (response.getStatusLine().getStatusCode() == 200) {
                result = EntityUtils.toString(response.getEntity());
            } else {
                EntityUtils.consume(response.getEntity());
            }
            // Gson returns null for the "" left by a non-200 reply, which selects the fallback
            // below; a body that is not valid JSON throws instead and lands in the generic catch.
            ResultModel resultModel = new Gson().fromJson(result,ResultModel.class);
            if( resultModel== null)
            {
                Logger.info(LanguageHint.CHINA.Timeout_Exception.getErrorMsg() + " :");
                ResultModel model = new ResultModel(400, LanguageHint.CHINA.Unknown_Exception.getErrorMsg());
                return new Gson().toJson(model);
            }
        } catch (SocketTimeoutException e) {
            Logger.error(e, LanguageHint.CHINA.Timeout_Exception.getErrorMsg() + " :");
            ResultModel model = new ResultModel(400, LanguageHint.CHINA.Timeout_Exception.getErrorMsg());
            return new Gson().toJson(model);
        } catch (ConnectTimeoutException e) {
            Logger.error(e, LanguageHint.CHINA.Timeout_Exception.getErrorMsg() + ":");
            ResultModel model = new ResultModel(400, LanguageHint.CHINA.Timeout_Exception.getErrorMsg());
            return new Gson().toJson(model);
        } catch (Exception e) {
            Logger.error(e, LanguageHint.CHINA.Unknown_Exception.getErrorMsg() + ":");
            ResultModel model = new ResultModel(400, LanguageHint.CHINA.Unknown_Exception.getErrorMsg());
            return new Gson().toJson(model);
        }
        // The raw body is logged only outside release mode.
        if (SdkMode.RELEASE != SdkConfig.mode) {
            Logger.info("HttpHelper : " + result);
        }
        return result;
    }

    /**
     * 普通的post请求
     */
    public static String postFormMap(String url, Map<String, Object> paramMap) {
        // Each map value is cast to String, so any other type throws ClassCastException out of
        // this method before a request is made; a null map returns null with no request.
        String result = null;
        if (paramMap != null) {
            Logger.info("请求地址:" + url + "\n请求参数:" + paramMap.toString());
            List<NameValuePair> pairs = new ArrayList<>();
            Set<Map.Entry<String, Object>> entries = paramMap.entrySet();
            for (Map.Entry<String, Object> entry : entries) {
                NameValuePair pair = new BasicNameValuePair(entry.getKey(),
                        (String) entry.getValue());
                pairs.add(pair);
            }
            result = postForm(url, pairs);
        }
        return result;
    }

    /**
     * Synchronized so that concurrent first callers build only one client; later calls just return
     * the field.
     */
    private static synchronized HttpClient getClient() {
        if (httpClient == null) {
            try {
                // 超时设置
                BasicHttpParams httpParams = new BasicHttpParams();
                //从连接池获取连接的超时
                ConnManagerParams.setTimeout(httpParams, 12000L);
                //设置连接超时
                HttpConnectionParams.setConnectionTimeout(httpParams, 12000);
                //设置读取超时
                HttpConnectionParams.setSoTimeout(httpParams, 12000);
                TlsSocketFactory tlsSocketFactory = null;
                // The trust store is loaded empty and only satisfies the SSLSocketFactory
                // constructor, since TlsSocketFactory creates its sockets from its own SSLContext.
                KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
                trustStore.load(null, null);
                tlsSocketFactory = new TlsSocketFactory(trustStore);
                tlsSocketFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
                SchemeRegistry schemeRegistry = new SchemeRegistry();
                // Only http on port 80 and https on 443 are registered, so a URL with any other
                // scheme is rejected when executed.
                schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
                schemeRegistry.register(new Scheme("https", tlsSocketFactory, 443));
                // The thread-safe manager lets the single client serve concurrent requests, which
                // is why every non-200 body is consumed to release its pooled connection.
                ThreadSafeClientConnManager manager = new ThreadSafeClientConnManager(httpParams, schemeRegistry);
                httpClient = new DefaultHttpClient(manager, httpParams);
            } catch (Exception ignored) {
                // 创建失败时返回null
            }
        }

        return httpClient;
    }

    /**
     * post请求，结果通过回调返回
     */
    private static void postFormAsync(String url, List<NameValuePair> params, ResponseCallback call) {
        // This runs on the calling thread and calls onSuccess or onFailure before returning,
        // except for an empty url, which returns with neither. An exception thrown by onSuccess is
        // caught below and also reported through onFailure.
        String result = null;
        if (TextUtils.isEmpty(url)) {
            return;
        }
        try {
            //请求对象参数
            List<NameValuePair> p = params;
            if (p == null)
                p = new ArrayList<>();
            HttpPost req = new HttpPost(url);
            //设置请求参数
            req.setEntity(new UrlEncodedFormEntity(p, "UTF-8"));
            HttpResponse response = getClient().execute(req);
            // A non-200 status leaves result null, as does a body that reads as null; both go to
            // onFailure. The body of a non-200 reply is consumed to free the pooled connection.
            if (response.getStatusLine().getStatusCode() == 200) {
                result = EntityUtils.toString(response.getEntity());
            } else {
                EntityUtils.consume(response.getEntity());
            }
            if (result != null) {
                Logger.debug(result);
                call.onSuccess(result);
            } else {
                call.onFailure(400, LanguageHint.CHINA.HttpRequestFail.getErrorMsg());
            }
        } catch (ConnectTimeoutException e) {
            Logger.error(e, LanguageHint.CHINA.Timeout_Exception.getErrorMsg() + ":");
            call.onFailure(400, LanguageHint.CHINA.Timeout_Exception.getErrorMsg() + "," + e.toString());
        } catch (StackOverflowError e) {
            Logger.error(e, LanguageHint.CHINA.Unknown_Exception.getErrorMsg() + ":");
            call.onFailure(400, LanguageHint.CHINA.Unknown_Exception.getErrorMsg() + "," + e.toString());
        } catch (Exception e) {
            Logger.error(e, LanguageHint.CHINA.Unknown_Exception.getErrorMsg() + ":");
            call.onFailure(400, LanguageHint.CHINA.Unknown_Exception.getErrorMsg() + "," + e.toString());
        }
    }


    /**
     * 普通的post请求，结果通过回调返回
     */
    public static void postFormMapAsync(String url, Map<String, Object> paramMap, ResponseCallback call) {
        // Values get the same String-only conversion as in postFormMap; a null map means no
        // request and no callback.
        if (paramMap != null) {
            Logger.info("请求地址:" + url + "\n请求参数:" + paramMap.toString());
            List<NameValuePair> pairs = new ArrayList<>();
            Set<Map.Entry<String, Object>> entries = paramMap.entrySet();
            for (Map.Entry<String, Object> entry : entries) {
                NameValuePair pair = new BasicNameValuePair(entry.getKey(),
                        (String) entry.getValue());
                pairs.add(pair);
            }
            postFormAsync(url, pairs, call);
        }
    }


    /**
     * Returns the decoded body and also passes it to onSuccess. A non-200 reply or an exception
     * returns "" and reports through onFailure, with -1 in general and 400 for connect timeouts.
     */
    private static String postFormStream(String url, List<NameValuePair> params, ResponseCallback callback) {
        if (TextUtils.isEmpty(url))
            return "";
        String result = "";
        try {
            List<NameValuePair> p = params;
            if (p == null)
                p = new ArrayList<>();
            HttpPost req = new HttpPost(url);
            req.setEntity(new UrlEncodedFormEntity(p, "UTF-8"));
            HttpResponse response = getClient().execute(req);
            HttpEntity responseEntity = response.getEntity();
            if (response.getStatusLine().getStatusCode() != 200) {
                EntityUtils.consume(responseEntity);
                callback.onFailure(-1, "请求失败");
            } else {
                // The body is read into memory in 1 KB chunks and decoded as UTF-8, whatever
                // charset the response declares.
                InputStream inputStream = response.getEntity().getContent();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int len = 0;
                while ((len = inputStream.read(buffer)) != -1) {
                    baos.write(buffer, 0, len);
                }
                result = baos.toString("UTF-8");
                baos.close();
                Logger.info("请求结果:" + result);
                callback.onSuccess(result);
            }
        } catch (ConnectTimeoutException e) {
            Logger.error(e, LanguageHint.CHINA.Timeout_Exception.getErrorMsg() + ":");
            callback.onFailure(400, LanguageHint.CHINA.Timeout_Exception.getErrorMsg());
        } catch (Exception e) {
            // An exception thrown by onSuccess also lands here, so onFailure then follows a
            // success call and the already-read body is still returned.
            callback.onFailure(-1, LanguageHint.CHINA.Unknown_Exception.getErrorMsg());
            Logger.error(e, LanguageHint.CHINA.Unknown_Exception.getErrorMsg() + ":");
        }
        return result;
    }


    /**
     * 请求xml类型的数据
     */
    public static String postXmlAsync(String url, Map<String, Object> paramMap, ResponseCallback callback) {
        // A null map returns null with neither callback called; otherwise the result of postXml is
        // returned.
        String result = null;
        if (paramMap != null) {
            Logger.info("请求地址:" + url + "\n请求参数:" + paramMap.toString());
            result = postXml(url, paramMap, callback);
        }
        return result;
    }


    /**
     * Works like postFormMap but hands the pairs to postFormStream, which reports through the
     * callback and also returns the body.
     */
    public static String postFormStreamMap(String url, Map<String, Object> paramMap, ResponseCallback callback) {
        String result = null;
        if (paramMap != null) {
            Logger.info("请求地址:" + url + "\n请求参数:" + paramMap.toString());
            List<NameValuePair> pairs = new ArrayList<>();
            Set<Map.Entry<String, Object>> entries = paramMap.entrySet();
            for (Map.Entry<String, Object> entry : entries) {
                NameValuePair pair = new BasicNameValuePair(entry.getKey(),
                        (String) entry.getValue());
                pairs.add(pair);
            }
            result = postFormStream(url, pairs, callback);
        }
        return result;
    }

    /**
     * 请求xml类型的数据
     */
    private static String postXml(String url, Map<String, Object> paramMap, ResponseCallback callback) {
        // result and content end up holding the same text. content is returned, and both catches
        // reset it to result, which is "" unless the body had already been read.
        String result = "";
        String content = "";
        if (TextUtils.isEmpty(url))
            return result;
        try {
            // A new DefaultHttpClient with library default parameters is made per call, so the
            // shared client's 12-second timeouts and TlsSocketFactory do not apply here.
            DefaultHttpClient httpClient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(url);
            // Only the "xml" entry, cast to String, is sent, as a UTF-8 text/xml body; any other
            // map entries are only logged by the caller.
            String xml = (String) paramMap.get("xml");
            Logger.info("请求xml参数:" + xml);
            StringEntity stringEntity = new StringEntity(xml, "UTF-8");
            stringEntity.setContentType("text/xml");
            httpPost.setEntity(stringEntity);
            HttpResponse response = httpClient.execute(httpPost);
            HttpEntity entity = response.getEntity();

            if (response.getStatusLine().getStatusCode() == 200) {
                InputStream inputStream = entity.getContent();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int len = 0;
                while ((len = inputStream.read(buffer)) != -1) {
                    baos.write(buffer, 0, len);
                }
                result = baos.toString("UTF-8");
                content = baos.toString("UTF-8");
                baos.close();
                Logger.info("请求结果:" + content);
                callback.onSuccess(content);
            } else {
                callback.onFailure(-1, "请求失败");
            }
        } catch (ConnectTimeoutException e) {
            Logger.error(e, LanguageHint.CHINA.Timeout_Exception.getErrorMsg() + ":");
            callback.onFailure(400, LanguageHint.CHINA.Timeout_Exception.getErrorMsg());
            content = result;
        } catch (Exception e) {
            callback.onFailure(-1, LanguageHint.CHINA.Unknown_Exception.getErrorMsg());
            Logger.error(e, LanguageHint.CHINA.Unknown_Exception.getErrorMsg() + "网络请求结果异常:");
            content = result;
        }
        return content;
    }


    /**
     * Hands out sockets from its own TLS SSLContext, initialised with the platform default key and
     * trust managers, by overriding both socket-creating methods of the superclass.
     */
    private static class TlsSocketFactory extends SSLSocketFactory {
        /**
         * Created in a field initialiser, so a missing TLS provider surfaces as the constructor's
         * NoSuchAlgorithmException.
         */
        private SSLContext sslContext = SSLContext.getInstance("TLS");

        public TlsSocketFactory(KeyStore truststore) throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
            super(truststore);
            // 使用系统默认的证书校验
            this.sslContext.init(null, null, null);

        }


        /**
         * Supplies the unconnected socket that the connection manager then connects.
         */
        @Override
        public Socket createSocket() throws IOException {
            return sslContext.getSocketFactory().createSocket();
        }


        /**
         * Layers TLS over an already open socket; autoClose decides whether closing the TLS socket
         * also closes the underlying one.
         */
        @Override
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
            return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
        }


    }

}
