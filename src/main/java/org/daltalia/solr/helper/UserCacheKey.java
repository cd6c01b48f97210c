package org.daltalia.solr.helper;

import java.util.Collections;
import java.util.Objects;
import java.util.Set;

/**
 * Key of a user in the ACL cache: login, population and groups.
 */
public class UserCacheKey
{
    /** The single key shared by every anonymous request */
    public static final UserCacheKey ANONYMOUS_CACHE_KEY = new UserCacheKey(null, null, Collections.emptySet());

    /**
     * Login and population may be null, as in the anonymous key; Objects.equals and Objects.hash
     * accept null.
     */
    private final String _login;
    private final String _population;
    private final Set<String> _groups;

    /**
     * Constructor
     * @param login The login of the user
     * @param population The population of the user
     * @param groups The groups of the user
     */
    public UserCacheKey(String login, String population, Set<String> groups)
    {
        _login = login;
        _population = population;
        // The set is kept as given, not copied; changing it while the key sits in a hash map
        // changes its hash code and loses the entry.
        _groups = groups;
    }

    /**
     * Get the user in the form the read-access service lists users
     * @return login#population
     */
    public String getLoginAndPopulation()
    {
        // Login alice and population users give "alice#users".
        return _login + "#" + _population;
    }

    /**
     * Get the groups of the user
     * @return the groups
     */
    public Set<String> getGroups()
    {
        return _groups;
    }

    /**
     * Is the other key the same user, whatever its groups
     * @param other The other key
     * @return true if login and population are the same
     */
    public boolean hasSameLoginAndPopulation(UserCacheKey other)
    {
        return Objects.equals(_login, other._login) && Objects.equals(_population, other._population);
    }

    @Override
    public boolean equals(Object obj)
    {
        // Groups count too, so the same user with other groups gets another cache entry.
        return obj instanceof UserCacheKey other && hasSameLoginAndPopulation(other) && Objects.equals(_groups, other._groups);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(_login, _population, _groups);
    }

    @Override
    public String toString()
    {
        // Identity test: a key built separately with the same values prints as an ordinary key.
        return this == ANONYMOUS_CACHE_KEY ? "UserCacheKey<anonymous>" : "UserCacheKey<" + getLoginAndPopulation() + " | " + _groups + ">";
    }
}
