/*
 * Checks the fuzzy query parser against three one-word titles, kitten, cats and dog, indexed and
 * committed once before the tests run.
 */
package org.daltalia.solr.plugins;

import static org.junit.Assert.assertEquals;

import java.nio.file.Path;
import java.util.List;

import org.daltalia.solr.SolrNodeTestCase;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 5: the fuzzy parser.
 */
public class FuzzyTest extends SolrNodeTestCase
{
    @BeforeClass
    public static void startAndIndex() throws Exception
    {
        startNode("fuzzy", Path.of("stubs", "rights.json"));
        update("/frontoffice/update?commit=true", "[{\"id\":\"kitten\",\"title_txt\":\"kitten\"},{\"id\":\"cats\",\"title_txt\":\"cats\"},{\"id\":\"dog\",\"title_txt\":\"dog\"}]");
    }

    @Test
    public void fuzzyFindsTermsWithEdits() throws Exception
    {
        assertEquals(List.of("kitten"), ids("q", "{!fuzzy}title_txt:sitten"));
    }

    @Test
    public void editsDependOnTermLength() throws Exception
    {
        // Taken together, the expected results imply an edit budget set by term length. Six
        // letters or more allow two edits (sittem) but not three (sitteml). Four or five letters
        // allow one edit (catz) but not two (catzz). Three letters allow none, so dig misses dog
        // while dog still matches itself.
        assertEquals(List.of("kitten"), ids("q", "{!fuzzy}title_txt:sittem"));
        assertEquals(List.of(), ids("q", "{!fuzzy}title_txt:sitteml"));
        assertEquals(List.of("cats"), ids("q", "{!fuzzy}title_txt:catz"));
        assertEquals(List.of(), ids("q", "{!fuzzy}title_txt:catzz"));
        assertEquals(List.of(), ids("q", "{!fuzzy}title_txt:dig"));
        assertEquals(List.of("dog"), ids("q", "{!fuzzy}title_txt:dog"));
    }

    @Test
    public void booleanClausesAreEachMadeFuzzy() throws Exception
    {
        // Each term uses the default field df and gets its own edits: sitten reaches kitten and
        // catz reaches cats.
        assertEquals(List.of("cats", "kitten"), ids("q", "{!fuzzy}sitten OR catz", "df", "title_txt"));
        assertEquals(List.of("kitten"), ids("q", "{!fuzzy}sitten AND NOT (catz OR dog)", "df", "title_txt"));
    }
}
