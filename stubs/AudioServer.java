/*
 * Stand-in for the app's audio server: a small static file server on 127.0.0.1 that serves the files in
 * stubs/audio/ (an .mp3 as audio/mpeg). "/" answers an HTML list of the files and a missing file answers 404.
 * Run it from the project's root with `java stubs/AudioServer.java [port]`; tests call ensureStarted().
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class AudioServer
{
    /** The port the app's track arrays name. */
    public static final int PORT = 8765;
    private static final File DIRECTORY = new File("stubs/audio");
    private static HttpServer server;

    /** Starts the server on PORT unless this process already did; a server already bound there is used as it is. */
    public static synchronized void ensureStarted() throws IOException
    {
        if (server == null)
        {
            try
            {
                server = start(PORT);
            }
            catch (BindException e)
            {
                // served already, by another instance of this class
            }
        }
    }

    static HttpServer start(int port) throws IOException
    {
        HttpServer httpServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        httpServer.createContext("/", AudioServer::handle);
        httpServer.start();
        return httpServer;
    }

    private static void handle(HttpExchange exchange) throws IOException
    {
        String name = exchange.getRequestURI().getPath().substring(1);
        File file = new File(DIRECTORY, name);
        int code = 200;
        String type = "audio/mpeg";
        byte[] body;
        if (name.isEmpty())
        {
            StringBuilder html = new StringBuilder("<html><body>");
            for (String child : DIRECTORY.list())
                html.append("<a href=\"").append(child).append("\">").append(child).append("</a><br>");
            body = html.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8);
            type = "text/html";
        }
        else if (!name.contains("/") && file.isFile())
            body = Files.readAllBytes(file.toPath());
        else
        {
            code = 404;
            type = "text/plain";
            body = ("Not found: " + name).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
        start(port);
        System.out.println("Serving " + DIRECTORY + " on http://127.0.0.1:" + port + "/");
    }
}
