/*
 * Checks how JoinParamParser splits a join path on '->' into field names and the queries held in
 * square brackets, and the SyntaxError messages it raises, each closing with a caret under the
 * offending character.
 */
package org.daltalia.solr.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.Arrays;
import java.util.List;

import org.apache.solr.search.SyntaxError;
import org.junit.Test;

/**
 * The join path syntax of JoinParamParser.
 */
public class JoinParamParserTest
{
    @Test
    public void nestedQueriesKeepTheirBracketsArrowsAndEscapes() throws Exception
    {
        // Brackets and arrows inside a part's brackets belong to its query; bare names gain _s_dv
        // while id_dv stays as given.
        _assertParsed("a[x:[1 TO 2]]->b", List.of("a_s_dv", "b_s_dv"), Arrays.asList("x:[1 TO 2]", null));
        _assertParsed("a[x->y]->id_dv", List.of("a_s_dv", "id_dv"), Arrays.asList("x->y", null));
        // Escaped brackets keep their backslash: 'a\[b' is one name and '\]' does not close c's
        // query.
        _assertParsed("a\\[b->c[q:x\\]]", List.of("a\\[b_s_dv", "c_s_dv"), Arrays.asList(null, "q:x\\]"));
    }

    @Test
    public void syntaxErrorsPointAtTheFault()
    {
        _assertError("a]->b", "Syntax error with a join part. The ']' character was encountered whereas it is forbidden for a field name. Perhaps a '[' is missing:\nin join a]->b\n         ^");
        _assertError("a[x]b->c", "Syntax error with join. The ']' character must be followed by either the join separator '->', either the end of the whole join path:\nin join a[x]b->c\n           ^");
        _assertError("a->b[x", "Syntax error with join. Missing a closing square bracket:\nin join a->b[x\n            ^");
        _assertError("->a", "Syntax error, a join part is empty:\nin join ->a\n        ^");
    }

    /**
     * parse runs before the collect calls; nested queries come one per part, null where a part has
     * none.
     */
    private static void _assertParsed(String join, List<String> parts, List<String> nestedQueries) throws SyntaxError
    {
        JoinParamParser parser = new JoinParamParser(join);
        parser.parse();
        assertEquals(parts, parser.collectJoinParts(true, true));
        assertEquals(nestedQueries, parser.collectNestedQueries());
    }

    private static void _assertError(String join, String message)
    {
        assertEquals(message, assertThrows(SyntaxError.class, () -> new JoinParamParser(join).parse()).getMessage());
    }
}
