/*
 * Checks that a segment built by merging records, in its diagnostics under mergedSegments, the
 * names of its source segments joined by semicolons. Three single-document commits make three
 * segments, whose names are read before a forced merge down to one.
 */
package org.daltalia.solr.update;

import static org.junit.Assert.assertEquals;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.daltalia.solr.SolrNodeTestCase;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 7: a merged segment records its source segments.
 */
public class SegmentsAwareMergePolicyTest extends SolrNodeTestCase
{
    @BeforeClass
    public static void start() throws Exception
    {
        startNode("merge-policy", Path.of("stubs", "rights.json"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void mergedSegmentListsItsSources() throws Exception
    {
        for (String id : List.of("1", "2", "3"))
        {
            update("/frontoffice/update?commit=true", "[{\"id\":\"" + id + "\"}]");
        }
        // The names are taken before the merge, while all three segments still exist.
        Set<String> sources = ((Map<String, Object>) get("/frontoffice/admin/segments").get("segments")).keySet();

        update("/frontoffice/update?optimize=true&maxSegments=1", "[]");

        Map<String, Object> segments = (Map<String, Object>) get("/frontoffice/admin/segments").get("segments");
        assertEquals(1, segments.size());
        Map<String, Object> diagnostics = (Map<String, Object>) ((Map<String, Object>) segments.values().iterator().next()).get("diagnostics");
        assertEquals(3, sources.size());
        // Set.of throws on a repeated element, so a name listed twice fails with an exception
        // rather than an assertion mismatch.
        assertEquals(sources, Set.of(((String) diagnostics.get("mergedSegments")).split(";")));
    }
}
