/*
 * Checks that AsyncHttpTask reports a bodiless 204 answer as a failure carrying that status. A JDK
 * HttpServer on a loopback port chosen by the system answers every path with 204. After
 * Host.onWifi, a PUT is sent through the task, and the test polls until onFailure has recorded the
 * code. The server is stopped in finally whether or not the wait succeeds.
 */
package com.cydefen.network;

import android.os.Bundle;

import com.cydefen.App;
import com.sun.net.httpserver.HttpServer;

import org.apache.http.client.methods.HttpPut;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class AsyncHttpTaskTest {

    @Test
    public void anAnswerWithNoBodyIsReportedWithItsStatus() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // A length of -1 tells HttpServer that the response has no body at all.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        try {
            Host.onWifi();
            // An AtomicInteger lets the callback write the code and the waitFor lambda read it,
            // possibly from different threads, through one effectively final reference.
            AtomicInteger failedWith = new AtomicInteger();
            new AsyncHttpTask(HttpPut.METHOD_NAME, "http://127.0.0.1:" + server.getAddress().getPort() + "/client/task",
                    new HttpResponseListener(false) {
                        @Override
                        public void onSuccess(int statusCode, Bundle response) {
                        }

                        @Override
                        public void onFailure(int statusCode, String errorMsg, Bundle response) {
                            failedWith.set(statusCode);
                        }
                    }, new RequestParams(), App.context).execute();
            // only 200 and 201 are successes here
            Host.waitFor(() -> failedWith.get() == 204);
        } finally {
            server.stop(0);
        }
    }
}
