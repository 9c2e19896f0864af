/*
 * Builds a new Apache HTTP client for Office 365 Graph calls each time the object is invoked. One
 * timeout in seconds, taken from MsOffice365Api.timeout, is applied to connecting, reading and
 * waiting for a pooled connection. Two interceptors share the HTTP context to time each request:
 * the request side stores a start timestamp, and the response side reads it back, logs the request
 * at trace level and warns when it took over two seconds.
 */
package jetbrains.youtrack.mailbox.source.office365

import java.util.concurrent.TimeUnit

import jetbrains.youtrack.core.ssl.createSSLContext
import jetbrains.youtrack.core.transactionalReadonly

import org.apache.http.HttpRequestInterceptor
import org.apache.http.HttpResponseInterceptor
import org.apache.http.client.config.RequestConfig
import org.apache.http.client.protocol.HttpClientContext
import org.apache.http.impl.client.CloseableHttpClient
import org.apache.http.impl.client.HttpClientBuilder

internal object MsOffice365ApiHttpClientClosure : () -> CloseableHttpClient {

    override fun invoke(): CloseableHttpClient {
        // Converts seconds to milliseconds and narrows to Int, since RequestConfig takes int
        // milliseconds; for example, 30 s becomes 30000.
        val timeout = TimeUnit.SECONDS.toMillis(MsOffice365Api.timeout).toInt()
        val config = RequestConfig.custom()
            .setConnectTimeout(timeout)
            .setSocketTimeout(timeout)
            .setConnectionRequestTimeout(timeout)
            .build()

        // Remembers the start time so the response interceptor can log slow requests
        val requestInterceptor = HttpRequestInterceptor { _, context ->
            context.setAttribute("request_start_time", System.currentTimeMillis())
        }

        // Relies on the request interceptor having already stored the start time in this same
        // context.
        val responseInterceptor = HttpResponseInterceptor { _, context ->
            val reqTime = System.currentTimeMillis() - (context?.getAttribute("request_start_time") as Long)
            val clientContext = HttpClientContext.adapt(context)
            MsOffice365Api.logger.trace("Request to office365 graph api: ${clientContext.request}")
            // Only requests slower than 2000 ms get a warning; for example, 2500 ms is warned
            // about but exactly 2000 ms is not.
            if (reqTime > 2000) {
                MsOffice365Api.logger.warn("Request to office365 graph api ${clientContext.request}took $reqTime ms")
            }
        }

        // The pool allows 100 connections in total and 20 per route. The SSL context is created
        // inside a read-only transaction, and JVM system properties are also applied.
        return HttpClientBuilder.create()
            .setMaxConnTotal(100)
            .setMaxConnPerRoute(20)
            .setDefaultRequestConfig(config)
            .setSSLContext(transactionalReadonly { createSSLContext() })
            .useSystemProperties()
            .addInterceptorFirst(requestInterceptor)
            .addInterceptorFirst(responseInterceptor)
            .build()
    }
}
