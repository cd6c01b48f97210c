/*
 * Checks the daltalia join query parser and the facet.daltalia join facets on books, authors and
 * countries linked by id-valued fields. Each batch is committed on its own, so values spread over
 * several segments. The last batch adds a country that has none of the counted fields. Queries
 * return the documents whose link path reaches what the inner query matches. Facets go from the
 * matched books along the path and count a field of the documents reached.
 */
package org.daltalia.solr.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.daltalia.solr.SolrNodeTestCase;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Jobs 3 and 4: the daltalia join parser and the facet.daltalia join facets, over several segments.
 */
public class JoinTest extends SolrNodeTestCase
{
    /**
     * The first three books: between them they reach France twice and the United Kingdom twice,
     * while b4 and b5 stay out.
     */
    private static final String BOOKS = "id:(b1 b2 b3)";

    @BeforeClass
    public static void startAndIndex() throws Exception
    {
        startNode("join", Path.of("stubs", "rights.json"));
        // One commit each, so that a field's values stand in several segments
        update("/frontoffice/update?commit=true", "[{\"id\":\"fr\",\"label_s\":\"France\",\"life_d\":67.5,\"rate_f\":1.5,\"eu_b\":true}]");
        update("/frontoffice/update?commit=true", "[{\"id\":\"uk\",\"label_s\":\"United Kingdom\",\"life_d\":68.3,\"rate_f\":2.25,\"eu_b\":false}]");
        update("/frontoffice/update?commit=true", "[{\"id\":\"a1\",\"name_txt\":\"Victor Hugo\",\"country_s_dv\":\"fr\"},{\"id\":\"a2\",\"name_txt\":\"Jane Austen\",\"country_s_dv\":\"uk\"},"
            + "{\"id\":\"a3\",\"name_txt\":\"Emile Zola\",\"country_s_dv\":\"fr\"}]");
        update("/frontoffice/update?commit=true", "[{\"id\":\"b1\",\"author_s_dv\":\"a1\"},{\"id\":\"b2\",\"author_s_dv\":\"a2\"},{\"id\":\"b3\",\"author_s_dv\":[\"a1\",\"a2\"]},"
            + "{\"id\":\"b4\",\"author_s_dv\":[\"a1\",\"a3\"]}]");
        // A segment where no document has the counted fields
        update("/frontoffice/update?commit=true", "[{\"id\":\"ie\"},{\"id\":\"a4\",\"country_s_dv\":\"ie\"},{\"id\":\"b5\",\"author_s_dv\":\"a4\"}]");
    }

    @Test
    public void joinQueryFollowsThePath() throws Exception
    {
        // France matches fr, whose authors are a1 and a3. The books naming either are b1, b3 and
        // b4, and the filter drops b4.
        assertEquals(List.of("b1", "b3"), ids("q", "{!daltalia join=\"author->country\"}label_s:France", "fq", BOOKS));
    }

    @Test
    public void joinQueryRules() throws Exception
    {
        // hugo matches a1 only, and b1, b3 and b4 each list a1 among their authors.
        assertEquals(List.of("b1", "b3", "b4"), ids("q", "{!daltalia join=author}name_txt:hugo"));
        // The bracket narrows the authors to a2, whose country is uk, so no book reaches France.
        // With United Kingdom instead, b2 and b3 both name a2.
        assertEquals(List.of(), ids("q", "{!daltalia join=\"author[name_txt:austen]->country\"}label_s:France"));
        assertEquals(List.of("b2", "b3"), ids("q", "{!daltalia join=\"author[name_txt:austen]->country\"}label_s:\"United Kingdom\""));
        assertEquals(List.of("b2"), ids("q", "{!daltalia}id:b2"));
    }

    @Test
    public void joinQueryErrors() throws Exception
    {
        assertEquals("400 org.apache.solr.search.SyntaxError: Both join and q parameters are not present.", error(get("/frontoffice/select", "q", "{!daltalia}")));
        // The caret in each expected message sits under the point in the join text where parsing
        // stopped.
        assertEquals("400 org.apache.solr.search.SyntaxError: Syntax error with join. Missing a closing square bracket:\nin join author[name_txt:hugo\n              ^",
            error(get("/frontoffice/select", "q", "{!daltalia join=\"author[name_txt:hugo\"}")));
        assertEquals("400 org.apache.solr.search.SyntaxError: Syntax error, a join part is empty:\nin join author->->country\n               ^",
            error(get("/frontoffice/select", "q", "{!daltalia join=\"author->->country\"}label_s:France")));
        assertEquals("400 org.apache.solr.search.SyntaxError: The last member of the join path cannot have a nested query if the q parameter is present",
            error(get("/frontoffice/select", "q", "{!daltalia join=\"author->country[label_s:France]\"}id:fr")));
    }

    @Test
    public void joinFacetCountsValuesPerQueryDocument() throws Exception
    {
        // b1 reaches fr, b2 reaches uk, and b3 reaches both through a1 and a2. So each country
        // counts two books.
        assertEquals(Map.of("fr", 2, "uk", 2), _facet(BOOKS, "{!key=countries}author,country_s_dv").get("countries"));
    }

    @Test
    public void joinFacetRules() throws Exception
    {
        // Without several segments, the checks below would not cover values read across segments.
        assertTrue(((Map<?, ?>) get("/frontoffice/admin/segments").get("segments")).size() > 1);
        // Values of several segments, of string, double and boolean fields, two hops away; b5's
        // country stands in a segment without label_s and life_d
        assertEquals(Map.of("France", 2, "United Kingdom", 2), _facet("id:(b1 b2 b3 b5)", "{!key=labels}author->country,label_s").get("labels"));
        assertEquals(Map.of("67.5", 2, "68.3", 2), _facet("id:(b1 b2 b3 b5)", "{!key=life}author->country,life_d").get("life"));
        // Boolean and float fields are counted the same way, over the three books only.
        assertEquals(Map.of("true", 2, "false", 2), _facet(BOOKS, "{!key=eu}author->country,eu_b").get("eu"));
        assertEquals(Map.of("1.5", 2, "2.25", 2), _facet(BOOKS, "{!key=rate}author->country,rate_f").get("rate"));
        // b4 reaches France through both of its authors: counted once
        assertEquals(Map.of("France", 1), _facet("id:b4", "{!key=labels}author->country,label_s").get("labels"));
        // With no matching book, the key holds an empty list rather than a map of zero counts.
        assertEquals(List.of(), _facet("id:none", "{!key=countries}author,country_s_dv").get("countries"));
        // A plain field facet in the same request
        assertEquals(List.of("a1", 2, "a2", 2), _facet(BOOKS, "{!key=countries}author,country_s_dv", "facet.field", "author_s_dv", "facet.mincount", "1").get("author_s_dv"));
        // Facet paths refuse a bracketed query, here on the first member, where the query parser
        // accepts one.
        assertEquals("400 org.apache.solr.search.SyntaxError: No nested query is allowed in the join path 'author[name_txt:hugo]->country'",
            error(get("/frontoffice/select", "q", BOOKS, "facet", "true", "facet.daltalia", "{!key=labels}author[name_txt:hugo]->country,label_s")));
    }

    /**
     * Asks for rows=0 so that only counts come back, and adds any extra pairs, given as name then
     * value, after the eight fixed entries. Returns the facet_fields section, where each facet
     * sits under its key.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> _facet(String q, String facetDaltalia, String... params) throws Exception
    {
        String[] all = new String[params.length + 8];
        System.arraycopy(new String[] {"q", q, "rows", "0", "facet", "true", "facet.daltalia", facetDaltalia}, 0, all, 0, 8);
        System.arraycopy(params, 0, all, 8, params.length);
        return (Map<String, Object>) ((Map<String, Object>) get("/frontoffice/select", all).get("facet_counts")).get("facet_fields");
    }
}
