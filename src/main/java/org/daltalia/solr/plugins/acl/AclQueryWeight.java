package org.daltalia.solr.plugins.acl;

import java.io.IOException;
import org.daltalia.solr.helper.AclCacheManager;
import org.daltalia.solr.helper.DaltaliaIOException;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.search.Explanation;
import org.apache.lucene.search.Scorer;
import org.apache.lucene.search.Weight;
import org.apache.lucene.util.BitSetIterator;
import org.apache.lucene.util.FixedBitSet;
import org.slf4j.LoggerFactory;

/**
 * The AclQuery weight to filter content a user can see.
 */
public class AclQueryWeight extends Weight
{
    /** The query holding the user, the searcher and the Daltalia URL */
    private AclQuery _query;

    /**
     * Default constructor
     * @param query The query to which the weight is applied
     */
    public AclQueryWeight(AclQuery query)
    {
        super(query);
        _query = query;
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
            bitSet = AclCacheManager.getOrComputeBitSet(_query._searcher, context.reader(), _query._anonymous, _query._population, _query._login, _query._groups, _query._daltaliaUrl);
        }
        catch (DaltaliaIOException e)
        {
            // The query still succeeds: this segment matches nothing and the response carries no
            // error.
            LoggerFactory.getLogger(AclQueryWeight.class).error("An error occured when communicating with Daltalia application. The query could not be executed correctly. All contents will be marked as not allowed.", e);
            // Marking the searcher makes its other segments match nothing too, as AclTest expects,
            // rather than giving a partial answer.
            AclCacheManager.putNoAllowedUserInCache(_query._searcher);
            // A zero-length bit set: the iterator ends at once, so no document of this segment
            // matches.
            bitSet = new FixedBitSet(0);
        }
        return new AclQueryScorer(this, new BitSetIterator(bitSet, 1));
    }

    @Override
    public Explanation explain(LeafReaderContext context, int doc) throws IOException
    {
        // A fresh scorer, so explain asks the cache again. advance gives the first allowed
        // document at or after doc, and only equality means doc is allowed.
        Scorer scorer = scorer(context);
        if (scorer.iterator().advance(doc) == doc)
        {
            return Explanation.match(scorer.score(), "Acl match", new Explanation[0]);
        }
        return Explanation.noMatch("No Acl match", new Explanation[0]);
    }
}
