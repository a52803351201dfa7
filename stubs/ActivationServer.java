// Stand-in for the activation server, the maker's licence server, which can't be had here. It
// always refuses: every POST to /v1/activation/status gets HTTP 403; it signs nothing and holds no
// key. Run: java stubs/ActivationServer.java PORT (binds 127.0.0.1); it prints each request's vin.
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.util.regex.Pattern;

public class ActivationServer {
    public static void main(String[] args)throws Exception{var server=HttpServer.create(new InetSocketAddress("127.0.0.1",Integer.parseInt(args[0])),0); server.createContext("/v1/activation/status",x->{var m=Pattern.compile("\"vin\"\\s*:\\s*\"([^\"]*)\"").matcher(new String(x.getRequestBody().readAllBytes())); System.out.println("refused vin "+(m.find()?m.group(1):"?")); x.sendResponseHeaders(403,-1); x.close();}); server.start();}
}
