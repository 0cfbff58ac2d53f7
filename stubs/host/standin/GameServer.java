// Stands in for the game & billing server that the TV SDK (NetHander), TordedexInterface and the pay
// screens talk to: users (one id per mac), player data slots, prop records, pay orders and their QR
// images, all in memory, over plain HTTP on the loopback address that serverUrl in
// src/main/assets/netconfig.properties names. Every order stays unpaid until a test calls markPaid.
//
// Protocol: POST serverUrl + action, form fields, plus sign = md5(values in order + KEY);
// answer JSON {"code":0,...}, or {"code":1,"msg":...} when refused. GET serverUrl + "qr?order=X" gives the QR PNG.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

public class GameServer {
    /** The key the games sign their requests with. */
    public static final String KEY = "tennis-key";
    /** The catalog: productId, billing product id, price in hundredths, name, info. */
    static final String[][] PRODUCTS = {
        {"600Coins", "b600", "600", "600金币", "600个金币"},
        {"VIP", "bvip", "1990", "会员", "一个月会员"},
    };

    private static GameServer instance;

    private final String base;
    private final byte[] qrPng;
    private final Map<String, Integer> counts = new HashMap<>();
    private final Map<String, String> users = new HashMap<>();      // mac -> userId
    private final Set<String> online = new HashSet<>();
    private final Map<String, String> data = new HashMap<>();       // platform/game/account/slot -> text
    private final List<String> props = new ArrayList<>();
    private final Map<String, Boolean> orders = new LinkedHashMap<>(); // billing order code -> paid

    public static synchronized GameServer start() {
        if (instance == null) {
            try (InputStream in = new FileInputStream("src/main/assets/netconfig.properties")) {
                Properties p = new Properties();
                p.load(in);
                instance = new GameServer(URI.create(p.getProperty("serverUrl")));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return instance;
    }

    private GameServer(URI url) throws IOException {
        base = url.toString();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(180, 180, BufferedImage.TYPE_INT_RGB), "png", png); // a black square
        qrPng = png.toByteArray();
        HttpServer server = HttpServer.create(new InetSocketAddress(url.getHost(), url.getPort()), 0);
        server.createContext(url.getPath(), this::handle);
        server.start();
    }

    /** The billing side is told the player paid this order. */
    public synchronized void markPaid(String orderCode) {
        orders.replace(orderCode, true);
    }

    /** How many requests of that action arrived (signed or not). */
    public synchronized int count(String action) {
        return counts.getOrDefault(action, 0);
    }

    public synchronized boolean online(String userId) {
        return online.contains(userId);
    }

    public synchronized List<String> props() {
        return new ArrayList<>(props);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String action = ex.getRequestURI().getPath().substring(URI.create(base).getPath().length());
        counts.merge(action, 1, Integer::sum);
        if (action.equals("qr")) {
            String order = ex.getRequestURI().getQuery().replace("order=", "");
            boolean known = orders.containsKey(order);
            ex.getResponseHeaders().set("Content-Type", "image/png");
            ex.sendResponseHeaders(known ? 200 : 404, known ? qrPng.length : -1);
            if (known) {
                ex.getResponseBody().write(qrPng);
            }
            ex.close();
            return;
        }
        Map<String, String> p = new LinkedHashMap<>();
        StringBuilder values = new StringBuilder();
        for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                String value = URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                p.put(pair.substring(0, eq), value);
                if (!pair.startsWith("sign=")) {
                    values.append(value);
                }
            }
        }
        JSONObject out = new JSONObject();
        try {
            out.put("code", 0);
            if (!md5(values + KEY).equals(p.get("sign"))) {
                out.put("code", 1).put("msg", "bad sign");
            } else {
                answer(action, p, out);
            }
        } catch (Exception e) {
            out = new JSONObject(Map.of("code", 1, "msg", String.valueOf(e)));
        }
        byte[] body = out.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    private void answer(String action, Map<String, String> p, JSONObject out) throws Exception {
        String slot = p.get("platformId") + "/" + p.get("gameId") + "/" + p.get("account") + "/" + p.get("type");
        switch (action) {
            case "getUserId":
                out.put("userId", users.computeIfAbsent(p.get("mac"), m -> String.valueOf(10001 + users.size())));
                break;
            case "login":
                online.add(p.get("userId"));
                break;
            case "heartBeat":
                break;
            case "logOut":
                online.remove(p.get("userId"));
                break;
            case "get3rdConfig": {
                JSONArray products = new JSONArray();
                for (String[] pr : PRODUCTS) {
                    products.put(new JSONObject().put("productId", pr[0]).put("threeRdProductId", pr[1])
                            .put("price", Integer.parseInt(pr[2])).put("name", pr[3]).put("info", pr[4]));
                }
                out.put("gameName", "Tennis").put("notifyUrl", base + "notify")
                        .put("threeRdCpId", "b" + p.get("cpId")).put("threeRdGameId", "b" + p.get("gameId"))
                        .put("products", products);
                break;
            }
            case "toupOrder": {
                String[] product = null;
                for (String[] pr : PRODUCTS) {
                    if (pr[1].equals(p.get("threeRdProductId")) && pr[2].equals(p.get("price"))) {
                        product = pr;
                    }
                }
                if (product == null) {
                    throw new IllegalArgumentException("no such product and price");
                }
                String code = "B" + System.currentTimeMillis() + orders.size();
                orders.put(code, false);
                out.put("threeRdOrderCode", code);
                break;
            }
            case "qrCode":
                order(p);
                out.put("url", base + "qr?order=" + p.get("threeRdOrderCode"));
                break;
            case "orderResult":
                out.put("paid", order(p));
                break;
            case "topupResult":
                order(p);
                break;
            case "orderStatus": {
                JSONArray status = new JSONArray();
                JSONArray asked = new JSONArray(p.get("orders"));
                for (int i = 0; i < asked.length(); i++) {
                    Boolean paid = orders.get(asked.getString(i));
                    status.put(new JSONObject().put("orderCode", asked.getString(i))
                            .put("status", paid == null ? "unknown" : paid ? "paid" : "unpaid"));
                }
                out.put("status", status.toString());
                break;
            }
            case "saveGameData":
                data.put(slot, p.get("data"));
                break;
            case "loadGameData":
                out.put("data", data.getOrDefault(slot, ""));
                break;
            case "savePropConsume":
                props.add(p.get("data"));
                break;
            default:
                throw new IllegalArgumentException("unknown action " + action);
        }
    }

    private boolean order(Map<String, String> p) {
        Boolean paid = orders.get(p.get("threeRdOrderCode"));
        if (paid == null) {
            throw new IllegalArgumentException("no such order");
        }
        return paid;
    }

    private static String md5(String text) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
