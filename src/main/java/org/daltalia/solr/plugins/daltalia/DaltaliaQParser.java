package org.daltalia.solr.plugins.daltalia;

import java.io.IOException;

import org.daltalia.solr.helper.JoinHelper;
import org.apache.commons.lang3.StringUtils;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.join.JoinUtil;
import org.apache.lucene.search.join.ScoreMode;
import org.apache.solr.common.params.SolrParams;
import org.apache.solr.request.SolrQueryRequest;
import org.apache.solr.search.QParser;
import org.apache.solr.search.SyntaxError;

/**
 * Extension for the {@link QParserPlugin} defining join and query parameters,
 * used to create a multi-join query.
 */
public class DaltaliaQParser extends QParser 
{
    /** Local declared parameter for the joins */
    public static final String JOIN_PARAM = "join";
    
    /** Parameter for the query string */
    public static final String QUERY_PARAM = "q";
    
    /**
     * Default constructor
     * @param q The query string
     * @param localParameters The local params
     * @param parameters The params
     * @param request The query request
     */
    public DaltaliaQParser(String q, SolrParams localParameters, SolrParams parameters, SolrQueryRequest request)
    {
        super(q, localParameters, parameters, request);
    }
    
    @Override
    public Query parse() throws SyntaxError
    {
        Query subQuery = _subQuery();
        String joinParam = localParams.get(JOIN_PARAM);

        // At least one of a join spec or a sub query is required. Without a join spec, the sub
        // query is returned unchanged.
        if (StringUtils.isEmpty(joinParam) && subQuery == null)
        {
            throw new SyntaxError("Both " + JOIN_PARAM + " and " + QUERY_PARAM + " parameters are not present.");
        }
        else if (StringUtils.isEmpty(joinParam))
        {
            return subQuery;
        }
        
        JoinKey[] joins = JoinHelper.getFinalKeys(joinParam, req, subQuery);
        
        try
        {
            // joins is sorted from document to join to join to root query
            // construction of queries must follow the other order
            Query result = null;
            // Joins run from the target document toward the root query, so they are built in
            // reverse. Each step joins on join.key() into joinField, with multiple values per
            // document allowed and averaged scores. If joins is empty, the loop never runs and
            // null is returned.
            for (int i = joins.length - 1; i >= 0; i--)
            {
                JoinKey join = joins[i];
                Query nestedQuery = join.nestedQuery();
                
                Query currentQuery = null;
                if (result == null)
                {
                    // result query (descendant)
                    currentQuery = nestedQuery;
                }
                else if (nestedQuery instanceof MatchAllDocsQuery)
                {
                    // ascendant of the result since the query of parent is avoided
                    currentQuery = result;
                }
                else
                {
                    // query of parent MUST match
                    currentQuery = new BooleanQuery.Builder()
                        .add(result, BooleanClause.Occur.MUST) // query of ascendant
                        .add(nestedQuery, BooleanClause.Occur.MUST) // query of parent
                        .build();
                }
                
                // query parent with join field
                result = JoinUtil.createJoinQuery(join.joinField(), true, join.key(), currentQuery, req.getSearcher(), ScoreMode.Avg);
            }
            
            return result;
        }
        catch (IOException e)
        {
            // An IOException while reading the index during join construction is reported as a
            // parse failure.
            throw new SyntaxError("Unable to create Join Query", e);
        }
    }

    private Query _subQuery() throws SyntaxError
    {
        // The main query string takes precedence over the local q parameter.
        String queryString = StringUtils.isNotEmpty(qstr) ? qstr : localParams.get(QUERY_PARAM);
        
        // Run sub query
        if (StringUtils.isNotEmpty(queryString))
        {
            QParser subParser = subQuery(queryString, null);
            return subParser.getQuery();
        }
        else
        {
            return null;
        }
    }
    
    /**
     * Compound for key, join field and nested query.
     * @param key The key field value to join on
     * @param joinField The join field used for join
     * @param nestedQuery The query used on parent
     */
    public record JoinKey(String key, String joinField, Query nestedQuery)
    {
    }
}
