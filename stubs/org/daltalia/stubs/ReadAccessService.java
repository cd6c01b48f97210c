/*
 * STAND-IN for the read-access web service of the Daltalia content management application,
 * which is not available. It answers what DaltaliaReadAccessHelper sends:
 * POST <daltalia.url>/_cms/read-access/<core name>/all-users with the form field "ids" (ids joined
 * by commas), with {"response": {"<id>": {rights}}} for each requested id that its rights file
 * holds. Anything else gets 404. The rights file is JSON, id to rights object, read at start.
 */
package org.daltalia.stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Read-access stand-in: a JDK HTTP server on localhost answering from a rights file.
 */
public final class ReadAccessService
{
    private static final ObjectMapper __MAPPER = new ObjectMapper();

    private final Map<String, Object> _rights;
    private final HttpServer _server;

    /**
     * Start the service on localhost
     * @param port The port, 0 for a free one
     * @param rightsFile The JSON rights file: id to rights object
     * @throws IOException if the file can't be read or the port bound
     */
    @SuppressWarnings("unchecked")
    public ReadAccessService(int port, Path rightsFile) throws IOException
    {
        _rights = __MAPPER.readValue(Files.readAllBytes(rightsFile), Map.class);
        _server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        _server.createContext("/", this::_handle);
        _server.start();
    }

    /**
     * Get the port the service listens on
     * @return the port
     */
    public int getPort()
    {
        return _server.getAddress().getPort();
    }

    /**
     * Stop the service
     */
    public void stop()
    {
        _server.stop(0);
    }

    private void _handle(HttpExchange exchange) throws IOException
    {
        byte[] body = new byte[0];
        int status = 404;
        if ("POST".equals(exchange.getRequestMethod()) && exchange.getRequestURI().getPath().matches(".*/_cms/read-access/[^/]+/all-users"))
        {
            Map<String, Object> answer = new LinkedHashMap<>();
            for (String id : _formField(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), "ids").split(","))
            {
                if (_rights.containsKey(id))
                {
                    answer.put(id, _rights.get(id));
                }
            }
            body = __MAPPER.writeValueAsBytes(Map.of("response", answer));
            status = 200;
            exchange.getResponseHeaders().set("Content-Type", "application/json");
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream os = exchange.getResponseBody())
        {
            os.write(body);
        }
    }

    private static String _formField(String form, String name)
    {
        for (String pair : form.split("&"))
        {
            String[] nameAndValue = pair.split("=", 2);
            if (nameAndValue.length == 2 && name.equals(URLDecoder.decode(nameAndValue[0], StandardCharsets.UTF_8)))
            {
                return URLDecoder.decode(nameAndValue[1], StandardCharsets.UTF_8);
            }
        }
        return "";
    }

    /**
     * Run the service until stopped
     * @param args The port and the path of the rights file
     * @throws Exception if it can't start
     */
    public static void main(String[] args) throws Exception
    {
        new ReadAccessService(Integer.parseInt(args[0]), Path.of(args[1]));
    }
}
