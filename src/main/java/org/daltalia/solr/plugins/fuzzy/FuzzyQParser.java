package org.daltalia.solr.plugins.fuzzy;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.FuzzyQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.solr.common.params.SolrParams;
import org.apache.solr.request.SolrQueryRequest;
import org.apache.solr.search.QParser;
import org.apache.solr.search.SyntaxError;

/**
 * Extension for the {@link QParserPlugin} for fuzzy parser
 */
public class FuzzyQParser extends QParser 
{
    /** Minimum term length for fuzzy */
    public static final int MIN_TERM_LENGTH = 3;
    
    /** Maximum term length for which only one character edit is allowed */
    public static final int LOW_EDIT_THRESHOLD = 5;
    
    /**
     * Default constructor
     * @param q The query string
     * @param localParameters The local params
     * @param parameters The params
     * @param request The query request
     */
    public FuzzyQParser(String q, SolrParams localParameters, SolrParams parameters, SolrQueryRequest request)
    {
        super(q, localParameters, parameters, request);
    }
    
    @Override
    public Query parse() throws SyntaxError
    {
        // The string is first parsed by the default sub parser, and only the resulting term
        // queries are made fuzzy.
        QParser subQuery = subQuery(qstr, null);
        Query q = subQuery.parse();
        return _transform(q);
    }

    private Query _transform(Query q)
    {
        if (q instanceof TermQuery termQuery)
        {
            Term term = termQuery.getTerm();
            // Length is counted in UTF-16 chars of the analyzed term text.
            int termLength = term.text().length();
            
            // Terms of 3 chars or fewer stay exact. Terms of 4-5 chars allow 1 edit, and longer
            // terms allow 2. Example: "cats" gets 1 edit, "kitten" gets 2.
            if (termLength <= MIN_TERM_LENGTH)
            {
                return q;
            }
            else
            {
                int maxEdits = termLength <= LOW_EDIT_THRESHOLD ? 1 : 2;
                return new FuzzyQuery(term, maxEdits);
            }
        }
        else if (q instanceof BooleanQuery booleanQuery)
        {
            BooleanQuery.Builder builder = new BooleanQuery.Builder();
            // Clauses are transformed recursively, so nested boolean queries are rewritten at
            // every depth, and each clause keeps its occur.
            booleanQuery.clauses().stream()
                .map(c -> new BooleanClause(_transform(c.getQuery()), c.getOccur()))
                .forEach(builder::add);
            return builder.build();
        }
        else
        {
            // Phrase, range and other query types pass through unchanged.
            return q;
        }
    }
}
