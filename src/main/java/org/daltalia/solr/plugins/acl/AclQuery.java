package org.daltalia.solr.plugins.acl;

import java.util.Set;

import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.QueryVisitor;
import org.apache.lucene.search.ScoreMode;
import org.apache.lucene.search.Weight;
import org.apache.solr.search.SolrIndexSearcher;

/**
 * Query matching the documents a user may read.
 * Equal only to itself: its matches depend on rights held outside the index.
 */
public class AclQuery extends Query
{
    // Read by AclQueryWeight
    final SolrIndexSearcher _searcher;
    final String _daltaliaUrl;
    final boolean _anonymous;
    final String _population;
    final String _login;
    final Set<String> _groups;

    /**
     * Constructor
     * @param searcher The current searcher
     * @param daltaliaUrl The Daltalia repository URL
     * @param anonymous True if the request comes from an anonymous user
     * @param population Population of the user
     * @param login Login of the user
     * @param groups Groups of the user
     */
    public AclQuery(SolrIndexSearcher searcher, String daltaliaUrl, boolean anonymous, String population, String login, Set<String> groups)
    {
        _searcher = searcher;
        _daltaliaUrl = daltaliaUrl;
        _anonymous = anonymous;
        _population = population;
        _login = login;
        _groups = groups;
    }

    @Override
    public Weight createWeight(IndexSearcher searcher, ScoreMode scoreMode, float boost)
    {
        // The weight uses the searcher captured at parse time, not the one passed here; score mode
        // and boost are ignored, so every match scores 1.
        return new AclQueryWeight(this);
    }

    @Override
    public void visit(QueryVisitor visitor)
    {
        visitor.visitLeaf(this);
    }

    @Override
    public String toString(String field)
    {
        // An anonymous query prints only "anonymous", whatever login or groups it also holds.
        return "AclQuery<" + (_anonymous ? "anonymous" : _login + "#" + _population + " | " + _groups) + ">";
    }

    @Override
    public boolean equals(Object obj)
    {
        // Identity equality, with an identity hash to match: two parses for the same user are
        // different queries, so a query result cache never reuses one.
        return this == obj;
    }

    @Override
    public int hashCode()
    {
        return System.identityHashCode(this);
    }
}
