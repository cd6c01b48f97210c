/*
 * Runs the acl and aclCompare filters on a node whose read-access service serves a rights file
 * built at class start. Seven sample documents share one segment, and 10001 big documents, each
 * with pub's rights, fill a second. SAMPLE and RULES select the documents under test, and
 * expectations are the sorted ids returned. The last two tests give a new core a service that is
 * closed or that answers an error, and expect zero hits with no request error.
 */
package org.daltalia.solr.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.atomic.AtomicInteger;

import org.daltalia.solr.SolrNodeTestCase;
import org.junit.BeforeClass;
import org.junit.Test;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

/**
 * Jobs 1 and 2: the acl and aclCompare parsers against the read-access stand-in.
 */
public class AclTest extends SolrNodeTestCase
{
    /**
     * plain has no daltaliaObject flag and is never among the expected ids, whatever the filter.
     */
    private static final String SAMPLE = "id:(pub members editors alice mixed plain)";
    /**
     * A negative query: every document but the big ones, which brings staff in where SAMPLE leaves
     * it out.
     */
    private static final String RULES = "-id:big*";
    /**
     * All big documents are in one segment; the numFound check expects every one of them.
     */
    private static final int BIG = 10001;

    @BeforeClass
    @SuppressWarnings("unchecked")
    public static void startAndIndex() throws Exception
    {
        // The sample rights, one more document open to connected users but a denied group, and BIG documents open to anonymous
        ObjectMapper mapper = new ObjectMapper();
        Map<String, Object> rights = mapper.readValue(Path.of("stubs", "rights.json").toFile(), Map.class);
        // staff is open to connected users, names carol#users and denies the interns group, the
        // case where a named user meets a denied group.
        rights.put("staff", Map.of("anonymous", false, "anyConnected", true, "allowedUsers", List.of("carol#users"), "deniedUsers", List.of(), "allowedGroups", List.of(), "deniedGroups", List.of("interns")));
        StringJoiner big = new StringJoiner(",", "[", "]");
        for (int i = 0; i < BIG; i++)
        {
            // Each big entry reuses pub's rights, which the anonymous cases show are open to
            // anonymous users.
            rights.put("big" + i, rights.get("pub"));
            big.add("{\"id\":\"big" + i + "\",\"daltaliaObject\":true}");
        }
        // The extended rights are written under target and handed to startNode in place of the
        // plain rights.json.
        Path rightsFile = Files.createDirectories(Path.of("target")).resolve("acl-rights.json");
        mapper.writeValue(rightsFile.toFile(), rights);
        startNode("acl", rightsFile);

        update("/frontoffice/update?commit=true", "[{\"id\":\"pub\",\"daltaliaObject\":true},{\"id\":\"members\",\"daltaliaObject\":true},{\"id\":\"editors\",\"daltaliaObject\":true},"
            + "{\"id\":\"alice\",\"daltaliaObject\":true},{\"id\":\"mixed\",\"daltaliaObject\":true},{\"id\":\"staff\",\"daltaliaObject\":true},{\"id\":\"plain\"}]");
        // A separate commit, so the big documents form their own segment apart from the seven
        // samples.
        update("/frontoffice/update?commit=true", big.toString());
    }

    @Test
    public void aclFiltersWhatAUserMayRead() throws Exception
    {
        assertEquals(List.of("pub"), ids("q", SAMPLE, "fq", "{!acl anonymous=true}"));
        // bob reads only pub, no more than an anonymous user.
        assertEquals(List.of("pub"), ids("q", SAMPLE, "fq", "{!acl login=bob population=users}"));
        assertEquals(List.of("alice", "members", "pub"), ids("q", SAMPLE, "fq", "{!acl login=alice population=users}"));
        assertEquals(List.of("editors", "members", "mixed", "pub"), ids("q", SAMPLE, "fq", "{!acl login=dave population=users groups=editors}"));
        // Adding interns to editors drops mixed compared with dave, while carol with the same
        // groups keeps it.
        assertEquals(List.of("editors", "members", "pub"), ids("q", SAMPLE, "fq", "{!acl login=erin population=users groups=editors,interns}"));
        assertEquals(List.of("editors", "members", "mixed", "pub"), ids("q", SAMPLE, "fq", "{!acl login=carol population=users groups=editors,interns}"));
    }

    @Test
    public void aclCompareFindsDocumentsWithMatchingRights() throws Exception
    {
        assertEquals(List.of("alice", "members", "pub"), ids("q", SAMPLE, "fq", "{!aclCompare allowedUsers=alice#users}"));
        assertEquals(List.of("members", "pub"), ids("q", SAMPLE, "fq", "{!aclCompare anyConnected=true deniedUsers=bob#users}"));
        assertEquals(List.of("pub"), ids("q", SAMPLE, "fq", "{!aclCompare anonymous=true}"));
    }

    @Test
    public void userRules() throws Exception
    {
        // A denied group shuts out a connected user unless the user is named; anonymous users only read anonymous documents
        assertEquals(List.of("pub"), ids("q", RULES, "fq", "{!acl anonymous=true login=dave population=users groups=editors}"));
        assertEquals(List.of("members", "pub", "staff"), ids("q", RULES, "fq", "{!acl login=erin population=users}"));
        // Population other makes a different user from erin#users, and with interns staff is lost.
        assertEquals(List.of("members", "pub"), ids("q", RULES, "fq", "{!acl login=erin population=other groups=interns}"));
        // carol is named in staff's allowed users, so interns being denied there does not shut her
        // out.
        assertEquals(List.of("members", "mixed", "pub", "staff"), ids("q", RULES, "fq", "{!acl login=carol population=users groups=interns}"));
        // The same user with other groups is not answered from the cache of the former groups
        assertEquals(List.of("editors", "members", "mixed", "pub", "staff"), ids("q", RULES, "fq", "{!acl login=erin population=users groups=editors}"));
        // With interns beside editors, erin loses both mixed and staff.
        assertEquals(List.of("editors", "members", "pub"), ids("q", RULES, "fq", "{!acl login=erin population=users groups=editors,interns}"));
    }

    @Test
    public void aclCompareRules() throws Exception
    {
        // Connected-user documents: other denied groups, a denied compared user, a compared group against denied users
        assertEquals(List.of("alice", "members", "pub"), ids("q", RULES, "fq", "{!aclCompare allowedUsers=alice#users}"));
        assertEquals(List.of("pub"), ids("q", RULES, "fq", "{!aclCompare allowedUsers=bob#users}"));
        // Allowed editors with denied interns match mixed and staff too, besides editors and pub.
        assertEquals(List.of("editors", "mixed", "pub", "staff"), ids("q", RULES, "fq", "{!aclCompare allowedGroups=editors deniedGroups=interns}"));
        // Both sides open to connected users: the document's denials must all be compared denials
        assertEquals(List.of("members", "pub"), ids("q", RULES, "fq", "{!aclCompare anyConnected=true deniedUsers=bob#users}"));
        // Rights shaped like staff's own, with connected users, carol named and interns denied,
        // match staff; members no longer matches.
        assertEquals(List.of("pub", "staff"), ids("q", RULES, "fq", "{!aclCompare anyConnected=true allowedUsers=carol#users deniedGroups=interns}"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void moreThanAPageOfDocumentsInOneSegmentAreAllAnswered() throws Exception
    {
        // rows=0 asks only for numFound, which must count all BIG documents in their segment.
        Map<String, Object> response = (Map<String, Object>) get("/frontoffice/select", "q", "id:big*", "fq", "{!acl anonymous=true}", "rows", "0").get("response");
        assertEquals(BIG, ((Number) response.get("numFound")).intValue());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void unreachableServiceGivesNoDocument() throws Exception
    {
        int closedPort;
        // Binding port 0 then closing the socket yields a port that was just free and now has no
        // listener.
        try (ServerSocket socket = new ServerSocket(0))
        {
            closedPort = socket.getLocalPort();
        }
        // A new core from the daltalia-standard config set whose repository URL is that closed
        // port; creation itself must succeed.
        assertNull(error(get("/admin/cores", "action", "CREATE", "name", "unreachable", "instanceDir", "unreachable", "configSet", "daltalia-standard",
            "property.daltalia.url", "http://localhost:" + closedPort + "/Daltalia")));
        // Both parsers are tried on the same core, aclCompare first.
        for (String fq : List.of("{!aclCompare anonymous=true}", "{!acl anonymous=true}"))
        {
            // A new searcher each time, so that the service is asked again
            update("/unreachable/update?commit=true", "[{\"id\":\"pub\",\"daltaliaObject\":true}]");
            Map<String, Object> response = get("/unreachable/select", "q", "*:*", "fq", fq);
            // The unreachable service must not surface as an error; the filter just matches
            // nothing.
            assertNull(error(response));
            assertEquals(0, ((Number) ((Map<String, Object>) response.get("response")).get("numFound")).intValue());
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void serviceErrorAnswerGivesNoDocument() throws Exception
    {
        // Two segments: the service answers an error for the first one, then that pub2 is open to anonymous users
        AtomicInteger calls = new AtomicInteger();
        HttpServer service = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        service.createContext("/", exchange -> {
            byte[] body = (calls.getAndIncrement() == 0 ? "{\"error\":\"busy\"}" : "{\"response\":{\"pub2\":{\"anonymous\":true,\"anyConnected\":false}}}").getBytes(StandardCharsets.UTF_8);
            // Status 200 both times, so only the body tells the error apart.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream os = exchange.getResponseBody())
            {
                os.write(body);
            }
        });
        service.start();
        assertNull(error(get("/admin/cores", "action", "CREATE", "name", "failing", "instanceDir", "failing", "configSet", "daltalia-standard",
            "property.daltalia.url", "http://localhost:" + service.getAddress().getPort() + "/Daltalia")));
        update("/failing/update?commit=true", "[{\"id\":\"pub1\",\"daltaliaObject\":true}]");
        // A second commit puts pub2 in its own segment.
        update("/failing/update?commit=true", "[{\"id\":\"pub2\",\"daltaliaObject\":true}]");
        // The error fails the query as an unreachable service does, and is not taken as an answer without rights
        Map<String, Object> response = get("/failing/select", "q", "*:*", "fq", "{!acl anonymous=true}");
        // Zero even though pub2 is granted by the later answer.
        assertEquals(0, ((Number) ((Map<String, Object>) response.get("response")).get("numFound")).intValue());
        service.stop(0);
    }
}
