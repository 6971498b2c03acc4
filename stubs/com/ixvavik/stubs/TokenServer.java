// Stand-in for the game's bailout-token server (asked by FragmentGame.validateBailoutToken through the
// bailout_token_url setting), which can't be had. A small HTTP server on the loopback address:
// GET /bailout?token=T answers "valid" for a token it knows and marks it used, "already_used" for a
// used one and "not_found" for any other. It knows no token until a caller adds one with addToken.
package com.ixvavik.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class TokenServer {

    public static final String PATH = "/bailout";

    private static final String RESPONSE_VALID = "valid";
    private static final String RESPONSE_USED = "already_used";
    private static final String RESPONSE_NOT_FOUND = "not_found";

    private final int mPort;
    private final Map<String, Boolean> mTokens = new HashMap<String, Boolean>(); //!< token to whether it was used
    private HttpServer mServer;

    public TokenServer(int port) {
        mPort = port;
    }

    public synchronized void addToken(String token) {
        mTokens.put(token, false);
    }

    public void start() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), mPort), 0);
        mServer.createContext(PATH, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = redeem(getToken(exchange.getRequestURI().getRawQuery())).getBytes("UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        mServer.start();
    }

    public void stop() {
        if (mServer != null) {
            mServer.stop(0);
            mServer = null;
        }
    }

    private synchronized String redeem(String token) {
        Boolean used = mTokens.get(token);
        if (used == null) {
            return RESPONSE_NOT_FOUND;
        }
        if (used) {
            return RESPONSE_USED;
        }
        mTokens.put(token, true);
        return RESPONSE_VALID;
    }

    private static String getToken(String rawQuery) throws UnsupportedEncodingException {
        if (rawQuery != null) {
            for (String param : rawQuery.split("&")) {
                if (param.startsWith("token=")) {
                    return URLDecoder.decode(param.substring("token=".length()), "UTF-8");
                }
            }
        }
        return null;
    }
}
