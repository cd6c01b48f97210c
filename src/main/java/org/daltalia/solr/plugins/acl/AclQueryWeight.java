package org.daltalia.solr.plugins.acl;

import java.io.IOException;
import java.util.Set;

import org.daltalia.solr.helper.AclCacheManager;
import org.daltalia.solr.helper.DaltaliaIOException;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.search.Explanation;
import org.apache.lucene.search.Scorer;
import org.apache.lucene.search.Weight;
import org.apache.lucene.util.BitSetIterator;
import org.apache.lucene.util.FixedBitSet;
import org.apache.solr.search.SolrIndexSearcher;
import org.slf4j.LoggerFactory;

/**
 * The AclQuery weight to filter content a user can see.
 */
public class AclQueryWeight extends Weight
{
    private SolrIndexSearcher _searcher;
    private String _daltaliaUrl;
    private boolean _anonymous;
    private String _population;
    private String _login;
    private Set<String> _groups;

    /**
     * Default constructor
     * @param searcher The current searcher
     * @param query The query to which the weight is applied
     * @param daltaliaUrl The Daltalia repository URL
     * @param anonymous True if the request comes from an anonymous user
     * @param population Population of the user
     * @param login Login of the user
     * @param groups Groups of the user
     */
    public AclQueryWeight(SolrIndexSearcher searcher, AclQuery query, String daltaliaUrl, boolean anonymous, String population, String login, Set<String> groups)
    {
        super(query);
        _searcher = searcher;
        _daltaliaUrl = daltaliaUrl;
        _anonymous = anonymous;
        _population = population;
        _login = login;
        _groups = groups;
    }

    @Override
    public boolean isCacheable(LeafReaderContext ctx)
    {
        // Matches depend on rights held outside the index
        return false;
    }

    @Override
    public Scorer scorer(LeafReaderContext context) throws IOException
    {
        FixedBitSet bitSet;
        try
        {
            bitSet = AclCacheManager.getOrComputeBitSet(_searcher, context.reader(), _anonymous, _population, _login, _groups, _daltaliaUrl);
        }
        catch (DaltaliaIOException e)
        {
            LoggerFactory.getLogger(AclQueryWeight.class).error("An error occured when communicating with Daltalia application. The query could not be executed correctly. All contents will be marked as not allowed.", e);
            AclCacheManager.putNoAllowedUserInCache(_searcher);
            bitSet = new FixedBitSet(0);
        }
        return new AclQueryScorer(this, new BitSetIterator(bitSet, 1));
    }

    @Override
    public Explanation explain(LeafReaderContext context, int doc) throws IOException
    {
        Scorer scorer = scorer(context);
        if (scorer.iterator().advance(doc) == doc)
        {
            return Explanation.match(scorer.score(), "Acl match", new Explanation[0]);
        }
        return Explanation.noMatch("No Acl match", new Explanation[0]);
    }
}
