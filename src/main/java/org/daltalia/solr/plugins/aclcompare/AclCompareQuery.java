package org.daltalia.solr.plugins.aclcompare;

import org.daltalia.solr.helper.AllowedUsers;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.QueryVisitor;
import org.apache.lucene.search.ScoreMode;
import org.apache.lucene.search.Weight;
import org.apache.solr.search.SolrIndexSearcher;

/**
 * Query matching the documents whose rights match the given rights.
 * Equal only to itself: its matches depend on rights held outside the index.
 */
public class AclCompareQuery extends Query
{
    private SolrIndexSearcher _searcher;
    private String _daltaliaUrl;
    private AllowedUsers _allowedUsersToCompare;

    /**
     * Constructor
     * @param searcher The current searcher
     * @param daltaliaUrl The Daltalia repository URL
     * @param allowedUsersToCompare The rights to compare with
     */
    public AclCompareQuery(SolrIndexSearcher searcher, String daltaliaUrl, AllowedUsers allowedUsersToCompare)
    {
        _searcher = searcher;
        _daltaliaUrl = daltaliaUrl;
        _allowedUsersToCompare = allowedUsersToCompare;
    }

    @Override
    public Weight createWeight(IndexSearcher searcher, ScoreMode scoreMode, float boost)
    {
        // The weight gets the searcher given at construction, not the one passed here; score mode
        // and boost are not passed on.
        return new AclCompareQueryWeight(_searcher, this, _daltaliaUrl, _allowedUsersToCompare);
    }

    @Override
    public void visit(QueryVisitor visitor)
    {
        visitor.visitLeaf(this);
    }

    @Override
    public String toString(String field)
    {
        // Shows only the compared rights, so two distinct queries may print alike.
        return "AclCompareQuery<" + _allowedUsersToCompare + ">";
    }

    @Override
    public boolean equals(Object obj)
    {
        // Identity equality with an identity hash: equal rights to compare still make different
        // queries, never reused from a query cache.
        return this == obj;
    }

    @Override
    public int hashCode()
    {
        return System.identityHashCode(this);
    }
}
