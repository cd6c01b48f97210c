/*
 * Runs a Solr node for HTTP tests: startNode starts a ReadAccessService on a free port from a
 * rights file, then a Jetty node whose repository URL points at that port, and stopNode shuts both
 * after the test class. Subclasses call startNode in their own @BeforeClass before any helper,
 * since get, update and ids all read the static node field. Requests share one HttpClient, and
 * every response body is parsed into a map by one shared ObjectMapper.
 */
package org.daltalia.solr;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.solr.embedded.JettySolrRunner;
import org.daltalia.stubs.NodeLauncher;
import org.daltalia.stubs.ReadAccessService;
import org.junit.AfterClass;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * A Solr node on a copy of the shipped Solr home, with the read-access stand-in on a free port.
 */
public abstract class SolrNodeTestCase
{
    protected static ReadAccessService readAccess;
    protected static JettySolrRunner node;

    private static final HttpClient __CLIENT = HttpClient.newHttpClient();
    private static final ObjectMapper __MAPPER = new ObjectMapper();

    protected static void startNode(String name, Path rightsFile) throws Exception
    {
        // The service starts first because the node's URL needs the port it was given.
        readAccess = new ReadAccessService(0, rightsFile);
        // Each test class names its own home under target/test-homes, so classes do not share
        // cores or config sets.
        node = NodeLauncher.startNode(Path.of("target", "test-homes", name), 0, "http://localhost:" + readAccess.getPort() + "/Daltalia");
    }

    @AfterClass
    public static void stopNode() throws Exception
    {
        node.stop();
        readAccess.stop();
    }

    /** GET a Solr path with name/value parameters, as JSON */
    protected static Map<String, Object> get(String path, String... params) throws Exception
    {
        StringBuilder query = new StringBuilder("wt=json");
        // Parameters come as name, value pairs, so i steps by two; only values are URL-encoded,
        // and the count must be even.
        for (int i = 0; i < params.length; i += 2)
        {
            query.append('&').append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], StandardCharsets.UTF_8));
        }
        return _send(HttpRequest.newBuilder(URI.create(node.getBaseUrl() + path + "?" + query)).build());
    }

    /** POST JSON documents to an update path, such as /frontoffice/update?commit=true */
    protected static Map<String, Object> update(String pathAndQuery, String json) throws Exception
    {
        return _send(HttpRequest.newBuilder(URI.create(node.getBaseUrl() + pathAndQuery))
            .header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(json)).build());
    }

    /** The sorted ids found by a select on the core */
    @SuppressWarnings("unchecked")
    protected static List<String> ids(String... params) throws Exception
    {
        // The six fixed entries fl=id, sort=id asc and rows=100 follow the caller's pairs, so ids
        // come sorted and at most 100 are returned; two caller params become eight.
        String[] all = new String[params.length + 6];
        System.arraycopy(params, 0, all, 0, params.length);
        System.arraycopy(new String[] {"fl", "id", "sort", "id asc", "rows", "100"}, 0, all, params.length, 6);
        Map<String, Object> response = (Map<String, Object>) get("/frontoffice/select", all).get("response");
        return ((List<Map<String, Object>>) response.get("docs")).stream().map(d -> (String) d.get("id")).collect(Collectors.toList());
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> _send(HttpRequest request) throws Exception
    {
        return __MAPPER.readValue(__CLIENT.send(request, HttpResponse.BodyHandlers.ofString()).body(), Map.class);
    }

    /** The error message of a response, or null */
    @SuppressWarnings("unchecked")
    protected static String error(Map<String, Object> response)
    {
        Map<String, Object> error = (Map<String, Object>) response.get("error");
        // For code 400 and msg x this gives "400 x", the form the tests compare against.
        return error == null ? null : error.get("code") + " " + error.get("msg");
    }
}
