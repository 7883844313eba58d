package com.britenia.sunday.main;

import com.britenia.sunday.driver.AppDriver.Host;
import com.britenia.sunday.helper.CacheHelper;
import com.britenia.sunday.helper.IndexUrlHelper;
import com.britenia.sunday.ibus.EventListener;
import com.britenia.sunday.ibus.LightEventBus;
import com.britenia.sunday.net.NetworkScanner;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * The network scanner's check of the index server after a connect event: a second connect event
 * while the first check still waits for the server leaves the newer check to report the server
 * as available (event 10009).
 */
@RunWith(RobolectricTestRunner.class)
public class ReconnectCheckTest {

    @Test
    public void secondConnectDuringCheckStillReportsServer() throws Exception {
        HttpServer slowIndex = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        slowIndex.createContext("/", exchange -> {
            try {
                Thread.sleep(1_000);
            } catch (InterruptedException ignored) {
            }
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        slowIndex.start();
        try {
            Host host = new Host();
            CacheHelper.cache(IndexUrlHelper.KEY_ENTRANCE_URL, "http://127.0.0.1:" + slowIndex.getAddress().getPort() + "/ott/main");
            List<Object> reports = new ArrayList<>();
            LightEventBus.register(new EventListener(10009) {
                @Override
                protected void onEvent(Object data) {
                    reports.add(data);
                }
            });
            NetworkScanner.i().init();
            LightEventBus.post(10008, true);
            host.step(300);
            LightEventBus.post(10008, true);
            host.runUntil(() -> !reports.isEmpty(), 20_000);
            assertEquals(Arrays.asList(true), reports);
        } finally {
            slowIndex.stop(0);
        }
    }
}
