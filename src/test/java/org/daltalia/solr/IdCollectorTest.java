/*
 * Checks that IdCollector, run on a term query over a two-segment index, maps each hit's value of
 * a chosen field to the hit's score, and that this map equals the ids and scores of a plain
 * top-docs search. It then shows that a hit without the field is left out, as is a whole segment
 * where the field never occurs.
 */
package org.daltalia.solr;

import static org.junit.Assert.assertEquals;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;
import org.apache.solr.core.SolrCore;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 10: the ids and scores of a query's hits.
 */
public class IdCollectorTest extends SolrNodeTestCase
{
    @BeforeClass
    public static void startAndIndex() throws Exception
    {
        // Each update commits, so d1 and d2 form one segment and d3 and d4 another; tag_s only
        // appears in the second.
        startNode("id-collector", Path.of("stubs", "rights.json"));
        update("/frontoffice/update?commit=true", "[{\"id\":\"d1\",\"title_txt\":\"cat\",\"label_s\":\"one\"},{\"id\":\"d2\",\"title_txt\":\"cat cat dog\"}]");
        update("/frontoffice/update?commit=true", "[{\"id\":\"d3\",\"title_txt\":\"cat and many other words\",\"label_s\":\"three\",\"tag_s\":\"t3\"},{\"id\":\"d4\",\"title_txt\":\"dog\"}]");
    }

    @Test
    public void idCollectorGathersIdsAndScores() throws Exception
    {
        Map<String, Float> expected = new HashMap<>();
        Query query = new TermQuery(new Term("title_txt", "cat"));
        try (SolrCore core = node.getCoreContainer().getCore("frontoffice"))
        {
            Map<String, Float> collected = core.withSearcher(searcher -> {
                // The two leaves confirm the segment split that the tag_s case relies on.
                assertEquals(2, searcher.getTopReaderContext().leaves().size());
                // A cap of 10 exceeds the hits, so d1, d2 and d3, the documents holding cat, all
                // reach the expected map.
                for (ScoreDoc hit : searcher.search(query, 10).scoreDocs)
                {
                    expected.put(searcher.getDocFetcher().doc(hit.doc).get("id"), hit.score);
                }
                IdCollector collector = new IdCollector("id_dv");
                searcher.search(query, collector);
                return collector.getCollectedIds();
            });
            assertEquals(3, expected.size());
            assertEquals(expected, collected);

            // d2 has no label_s: left out
            Map<String, Float> labels = core.withSearcher(searcher -> {
                IdCollector collector = new IdCollector("label_s");
                searcher.search(query, collector);
                return collector.getCollectedIds();
            });
            // Keys are label_s values, but the scores are those of d1 and d3 from the reference
            // search.
            assertEquals(Map.of("one", expected.get("d1"), "three", expected.get("d3")), labels);

            // the first segment has no tag_s at all: it gives nothing
            Map<String, Float> tags = core.withSearcher(searcher -> {
                IdCollector collector = new IdCollector("tag_s");
                searcher.search(query, collector);
                return collector.getCollectedIds();
            });
            assertEquals(Map.of("t3", expected.get("d3")), tags);
        }
    }
}
