package com.oblazo.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the app's collect-location server (insertDriver), which cannot be had here: a small
 * HTTP server on 127.0.0.1. Without an Authorization token it answers 401. It records every point
 * it accepts, with its token, and answers data.waybillDriverStatus (0 loading, 1 in transit,
 * 2 unloading) and fenceThreshold (metres, when given) from the statuses of the first listed
 * waybill it was started with; a point of no known waybill gets no data.
 */
public class CollectLocationServer {
    public static final String PATH = "/api/transport/collectLocation/insertDriver";

    public final List<JSONObject> points = new CopyOnWriteArrayList<>();
    public final List<String> tokens = new CopyOnWriteArrayList<>();

    private final Map<String, Integer> statuses;
    private final Float fenceThreshold;
    private final HttpServer server;

    public CollectLocationServer(Map<String, Integer> statuses, Float fenceThreshold) throws IOException {
        this.statuses = statuses;
        this.fenceThreshold = fenceThreshold;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(PATH, this::handle);
        server.start();
    }

    /** scheme://host:port, the value of the app's GYB_API_HOST setting. */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String token = exchange.getRequestHeaders().getFirst("Authorization");
        JSONObject reply = new JSONObject();
        int code = 200;
        if (token == null || token.isEmpty()) {
            code = 401;
            reply.put("message", "未登录");
        } else {
            JSONObject point = JSON.parseObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            for (Object waybillNo : point.getJSONArray("waybillList")) {
                Integer status = statuses.get(String.valueOf(waybillNo));
                if (status != null) {
                    JSONObject data = new JSONObject();
                    data.put("waybillDriverStatus", status);
                    data.put("fenceThreshold", fenceThreshold);
                    reply.put("data", data);
                    break;
                }
            }
            synchronized (this) {
                tokens.add(token);
                points.add(point);
            }
        }
        reply.put("code", code);
        byte[] body = reply.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
