package org.daltalia.solr.plugins.daltalia;

import java.util.Optional;

import org.apache.lucene.search.Query;

/**
 * A key structure representing a join key, i.e. the identifier of the Solr document to return and an optional nested query to
 * filter the parent document.
 */
public class JoinKey
{
    /**
     * The identifier of the Solr document to return.
     */
    private String _key;
    
    /**
     * An optional nested query.
     */
    private Optional<Query> _nestedQuery;

    /**
     * Initializes the join key.
     *
     * @param key The identifier of the Solr document to return.
     * @param nestedQuery An optional nested query.
     */
    public JoinKey(String key, Query nestedQuery)
    {
        // This is checked only when assertions are enabled.
        assert key != null;

        _key = key;
        // A null nested query becomes an empty Optional, so equals, hashCode and toString never
        // handle null.
        _nestedQuery = Optional.ofNullable(nestedQuery);
    }

    /**
     * Returns the identifier of the Solr document to return.
     *
     * @return The identifier.
     */
    public String getKey()
    {
        return _key;
    }

    /**
     * Returns optional nested query.
     *
     * @return The nested query if any.
     */
    public Optional<Query> getNestedQuery()
    {
        return _nestedQuery;
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder(_key);
        // The result is key[query], or the bare key when there is no nested query.
        _nestedQuery.ifPresent(nq -> sb.append("[").append(nq).append("]"));
        
        return sb.toString();
    }

    @Override
    public int hashCode()
    {
        // An empty Optional hashes to 0, so a key without a nested query hashes like the key
        // alone.
        return _key.hashCode() + 31 * _nestedQuery.hashCode();
    }

    @Override
    public boolean equals(Object obj)
    {
        return obj instanceof JoinKey other && _key.equals(other.getKey()) && _nestedQuery.equals(other.getNestedQuery());
    }
}
