package org.daltalia.solr.helper;

import java.util.List;
import java.util.Objects;

import org.daltalia.solr.plugins.daltalia.DaltaliaQParser;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.Query;
import org.apache.solr.request.SolrQueryRequest;
import org.apache.solr.search.SyntaxError;

/**
 * This class provides methods to help in join mechanism
 */
public final class JoinHelper
{
    /**
     * The suffix used to designate the join field
     */
    public static final String JOIN_FIELD_SUFFIX = "_s_dv";
    /**
     * The separator used to split key and join field in a signgle String when specifying a key in join parameters 
     */
    public static final String JOIN_FIELD_SEPARATOR = "%";
    
    private JoinHelper()
    {
        // nothing
    }
    
    /**
     * Parse the specified join parameter and get the join keys
     * @param join The join parameter
     * @param request The original request
     * @param subQuery The subquery. Only used to apply on the leaf field (the final k) if an implicit join is present
     * @return The array of key/join field to use in order to perform the join
     * @throws SyntaxError If the specified join parameter is not a join valid parameter 
     */
    public static DaltaliaQParser.JoinKey[] getFinalKeys(String join, SolrQueryRequest request, Query subQuery) throws SyntaxError
    {
        JoinParamParser parser = new JoinParamParser(join);
        parser.parse();
        
        // If the v is present: compute the final key with it
        DaltaliaQParser.JoinKey[] keys = parser.collect(request);
        
        // The last member is the leaf of the join path.
        Query lastNestedQuery = keys[keys.length - 1].nestedQuery();

        // The leaf can be filtered either by its own nested query or by subQuery, not both.
        // MatchAllDocsQuery here stands for "no nested query".
        if (!(lastNestedQuery instanceof MatchAllDocsQuery) && subQuery != null)
        {
            throw new SyntaxError("The last member of the join path cannot have a nested query if the q parameter is present");
        }
        
        // subQuery takes the place of the leaf's placeholder. If subQuery is also null, the leaf
        // matches all documents.
        Query finalNestedQuery = (lastNestedQuery instanceof MatchAllDocsQuery ? subQuery : lastNestedQuery);
        if (finalNestedQuery == null)
        {
            finalNestedQuery = new MatchAllDocsQuery();
        }
        
        DaltaliaQParser.JoinKey lastKey = keys[keys.length - 1];
        // The array returned by collect is changed in place. Only the nested query of the last key
        // is replaced.
        keys[keys.length - 1] = new DaltaliaQParser.JoinKey(lastKey.key(), lastKey.joinField(), finalNestedQuery);
        
        return keys;
    }
    
    /**
     * Parse the specified join parameter and get the join keys
     * @param join The join parameter
     * @return The join keys (including implicit key)
     * @throws SyntaxError If the specified join parameter is not a join valid parameter 
     */
    public static String[] getFinalKeys(String join) throws SyntaxError
    {
        JoinParamParser parser = new JoinParamParser(join);
        parser.parse();
        // Keys are trimmed and suffixed like in collect. An id_dv key is kept as is.
        List<String> keys = parser.collectJoinParts(true, true);
        // Any member with a nested query is rejected, not only the last one.
        if (parser.collectNestedQueries().stream().anyMatch(Objects::nonNull))
        {
            throw new SyntaxError("No nested query is allowed in the join path '" + join + "'");
        }
        return keys.toArray(new String[keys.size()]);
    }
}
