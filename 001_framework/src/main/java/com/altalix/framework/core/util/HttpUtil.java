package com.altalix.framework.core.util;

import com.altalix.framework.data.bean.DaoResult;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLContextBuilder;
import org.apache.http.conn.ssl.TrustStrategy;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class HttpUtil {
    
    /**
     * Selector values for execute: HTTP uses the default client, HTTPS uses the client from
     * createSSLClientDefault, and any other value falls back to the default client.
     */
    public static final int HTTP = 1;
    public static final int HTTPS = 2;

    /**
     * 模拟表单方式提交数据
     * @param url 远程服务器接收数据的地址
     * @param params form表单提交的字段名和字段值构成的Map
     */
    public static DaoResult post(String url,Map<String,String> params){
        DaoResult daoResult = new DaoResult();
        
        HttpPost httpPost = new HttpPost(url);
        
        List<NameValuePair> formParams = new ArrayList<NameValuePair>();
        
        //将要提交的表单key与参数按格式放到方法参数中
        for (String key : params.keySet()) {
            formParams.add(new BasicNameValuePair(key, params.get(key)));
        }
        
        try {
            httpPost.setEntity(new UrlEncodedFormEntity(formParams, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            daoResult.setFlag(-1L);
            daoResult.setMessage("设置请求内容字符集出错，请检查！");
            return daoResult;
        }
        
        //发送http请求
        daoResult = execute(url.startsWith("https://")?HTTPS:HTTP,httpPost);

        return daoResult;
    }
    
    /**
     * 以字符串body方式提交数据
     * @param url 远程服务器接收数据的地址
     * @param body 提交的body字符串
     */
    public static DaoResult post(String url,String body){
        HttpPost httpPost = new HttpPost(url);
        
        // The body is sent as given in UTF-8, with no form encoding.
        StringEntity reqEntity = new StringEntity(body, "UTF-8");
        httpPost.setEntity(reqEntity);
        
        //发送http请求
        DaoResult daoResult = execute(url.startsWith("https://")?HTTPS:HTTP,httpPost);

        return daoResult;
    }
    
    /**
     * 通过get方式访问http
     * @param url get访问的地址
     */
    public static DaoResult get(String url){
        HttpGet httpGet = new HttpGet(url);
        DaoResult daoResult = execute(url.startsWith("https://")?HTTPS:HTTP,httpGet);

        return daoResult;
    }
    
    /**
     * 执行http请求
     * @param httpType http请求类型
     * @param method 请求方式与内容
     */
    private static DaoResult execute(int httpType,HttpUriRequest method){
        DaoResult daoResult = new DaoResult();
        
        //http的建立
        CloseableHttpClient httpClient = null;
        switch (httpType) {
        case HTTP:
            httpClient = HttpClients.createDefault();
            break;
        case HTTPS:
            httpClient = createSSLClientDefault();
            break;
        default:
            httpClient = HttpClients.createDefault();
            break;
        }
        
        //http的发送请求过程
        try {
            //发送请求
            HttpResponse httpResponse = httpClient.execute(method);
            
            //获取响应内容
            HttpEntity entity = httpResponse.getEntity();

            // toString reads the whole entity and consume then releases its stream; trimming means
            // leading and trailing whitespace in the response is lost.
            if (entity != null) {
                String body = EntityUtils.toString(entity,"UTF-8");
                body = (body==null)?body:body.trim();
                EntityUtils.consume(entity);
                daoResult.setFlag(1L);
                daoResult.setMessage(body);
            } else {
                daoResult.setFlag(-1L);
                daoResult.setMessage("没有返回任何内容!");
            }
        } catch (Exception e) {
            daoResult.setFlag(-1L);
            daoResult.setMessage("访问http发生异常，原因可能是："+e.toString());
            return daoResult;
        } finally {
            // This block also runs after the return in the catch; if closing fails, its return
            // replaces any result already built, a success included.
            try {
                //关闭请求
                method.abort();
                httpClient.close();
            } catch (IOException e) {
                daoResult.setFlag(-1L);
                daoResult.setMessage("关闭http链接发生错误!");
                return daoResult;
            }
        }

        return daoResult;
    }
    
    
    private static CloseableHttpClient createSSLClientDefault(){

        try {
            // A null key store makes the builder load the platform's default trusted certificates,
            // so with this strategy certificates are checked as the default client would check
            // them.
            SSLContext sslContext = new SSLContextBuilder().loadTrustMaterial(null, new TrustStrategy() {
                
                // 返回false时交由默认的信任管理器校验证书
                @Override
                public boolean isTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    return false;
                }
            }).build();
            SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(sslContext);

            return HttpClients.custom().setSSLSocketFactory(sslsf).build();

        } catch (KeyManagementException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        }
        
        // Reached only when building the SSL context fails; the stack trace is printed and a
        // default client is returned, so callers always get a client.
        return HttpClients.createDefault();
    }    
}
