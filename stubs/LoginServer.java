// Stand-in for the app's sign-in server: answers GET /gzrest/weixin/login?app_id=A&code=C
// with the user {"app_id":"A","code":"C"}. Run: java stubs/LoginServer.java (port 8080)

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

public class LoginServer {

    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 8080), 0);
        server.createContext("/gzrest/weixin/login", exchange -> {
            String query = String.valueOf(exchange.getRequestURI().getQuery()).replaceAll("[^\\w=&.-]", "");
            byte[] body = ("{\"" + query.replace("=", "\":\"").replace("&", "\",\"") + "\"}").getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }
}
