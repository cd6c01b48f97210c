package org.daltalia.solr.helper;

import java.util.List;

/**
 * Interface the allowed users for each document, by document index
 */
public class AllowedUsers
{
    /**
     * Access rights of one document, as returned by Daltalia.
     */
    private boolean _anonymousAllowed;
    private boolean _anyConnectedUserAllowed;
    /**
     * The lists are stored and returned as given. Permission checks call contains on them, so they
     * must not be null.
     */
    private List<String> _allowedUsers;
    private List<String> _deniedUsers;
    private List<String> _allowedGroups;
    private List<String> _deniedGroups;

    /**
     * Create the AllowedUsers object
     * @param anonymousAllowed If anonymous allowed
     * @param anyConnectedUserAllowed If any connected user allowed
     * @param allowedUsers List of allowed users
     * @param deniedUsers List of denied users
     * @param allowedGroups List of allowed groups
     * @param deniedGroups List of denied groups
     */
    public AllowedUsers(
            boolean anonymousAllowed,
            boolean anyConnectedUserAllowed,
            List<String> allowedUsers,
            List<String> deniedUsers,
            List<String> allowedGroups,
            List<String> deniedGroups
    )
    {
        _anonymousAllowed = anonymousAllowed;
        _anyConnectedUserAllowed = anyConnectedUserAllowed;
        _allowedUsers = allowedUsers;
        _deniedUsers = deniedUsers;
        _allowedGroups = allowedGroups;
        _deniedGroups = deniedGroups;
    }

    /**
     * Is anonymous allowed to read access
     * @return true if anonymous is allowed
     */
    public boolean isAnonymousAllowed()
    {
        return _anonymousAllowed;
    }

    /**
     * is any connected user allowed to read access
     * @return True if any connected user allowed
     */
    public boolean isAnyConnectedUserAllowed()
    {
        // The two flags are made exclusive: when anonymous access is allowed, this reports false,
        // and the anonymous rule applies instead.
        return !_anonymousAllowed && _anyConnectedUserAllowed;
    }

    /**
     * Get the list of all allowed users.
     * @return the list of all allowed users
     */
    public List<String> getAllowedUsers()
    {
        return _allowedUsers;
    }

    /**
     * Get the list of all denied users
     * @return the list of all denied users
     */
    public List<String> getDeniedUsers()
    {
        return _deniedUsers;
    }

    /**
     * Get the list of all allowed groups
     * @return the list of all allowed groups
     */
    public List<String> getAllowedGroups()
    {
        return _allowedGroups;
    }

    /**
     * Get the list of all denied groups
     * @return the list of all denied groups
     */
    public List<String> getDeniedGroups()
    {
        return _deniedGroups;
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder("AllowedUsers<");

        // The fields are printed in constructor order, separated by " | ".
        Object[] fields = {_anonymousAllowed, _anyConnectedUserAllowed, _allowedUsers, _deniedUsers, _allowedGroups, _deniedGroups};

        for (int i=0; i<fields.length; i++)
        {
            Object field = fields[i];
            if (i != 0)
            {
                sb.append(" | ");
            }

            sb.append(field);
        }

        sb.append(">");

        return sb.toString();
    }
}
