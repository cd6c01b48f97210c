package org.daltalia.solr.plugins.acl;

import org.apache.lucene.search.DocIdSetIterator;
import org.apache.lucene.search.Scorer;
import org.apache.lucene.search.Weight;

/**
 * Constant score scorer over the documents an ACL weight allows.
 */
public class AclQueryScorer extends Scorer
{
    private DocIdSetIterator _iterator;

    /**
     * Constructor
     * @param weight The weight of the scorer
     * @param iterator The allowed documents
     */
    public AclQueryScorer(Weight weight, DocIdSetIterator iterator)
    {
        super(weight);
        _iterator = iterator;
    }

    @Override
    public DocIdSetIterator iterator()
    {
        return _iterator;
    }

    @Override
    public int docID()
    {
        // Follows the iterator, so it is -1 before the first advance.
        return _iterator.docID();
    }

    @Override
    public float score()
    {
        // Constant score: the filter only says allowed or not, so the maximum score is 1 as well.
        return 1f;
    }

    @Override
    public float getMaxScore(int upTo)
    {
        return 1f;
    }
}
