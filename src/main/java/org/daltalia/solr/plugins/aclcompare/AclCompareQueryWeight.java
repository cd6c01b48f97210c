package org.daltalia.solr.plugins.aclcompare;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.daltalia.solr.helper.AclCacheManager;
import org.daltalia.solr.helper.AllowedUsers;
import org.daltalia.solr.helper.DaltaliaIOException;
import org.daltalia.solr.plugins.acl.AclQueryScorer;
import org.daltalia.solr.plugins.acl.AclQueryWeight;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.lucene.index.LeafReader;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.search.Explanation;
import org.apache.lucene.search.Scorer;
import org.apache.lucene.search.Weight;
import org.apache.lucene.util.BitSetIterator;
import org.apache.lucene.util.FixedBitSet;
import org.apache.solr.search.SolrIndexSearcher;
import org.slf4j.LoggerFactory;

/**
 * The AclCompareQuery weight to filter content a user can see.
 * 
 * The query search for allowed users and groups on the document that match the allowed users and/or groups for the user.
 */
public class AclCompareQueryWeight extends Weight
{
    
    /** The current searcher */
    private SolrIndexSearcher _searcher;
    
    /** The Daltalia repository URL */
    private String _daltaliaUrl;
    
    /** The users Daltalia informations */
    private AllowedUsers _allowedUsersToCompare;
    
    /**
     * Default contstructor
     * @param searcher The current searcher
     * @param query The query to which the weight is applied
     * @param daltaliaUrl The Daltalia repository URL
     * @param allowedUsersToCompare The allowedUsersParam for users details
     */
    public AclCompareQueryWeight(SolrIndexSearcher searcher, AclCompareQuery query, String daltaliaUrl, AllowedUsers allowedUsersToCompare)
    {
        super(query);
        _searcher = searcher;
        _daltaliaUrl = daltaliaUrl;
        _allowedUsersToCompare = allowedUsersToCompare;
    }

    @Override
    public boolean isCacheable(LeafReaderContext ctx)
    {
        // Matches depend on the rights passed with each query and on rights data fetched outside
        // the index, not only on segment contents, so per-segment caching is refused.
        return false;
    }

    @Override
    public Scorer scorer(LeafReaderContext context) throws IOException
    {
        LeafReader reader = context.reader();
        Map<Integer, AllowedUsers> allowedUsersByDocIndex;
        try
        {
            // Per-document rights are looked up by the segment's core cache key, so they are
            // computed once per segment core rather than once per query.
            allowedUsersByDocIndex = AclCacheManager.getOrComputeAllowedUsers(reader, _searcher, reader.getCoreCacheHelper().getKey(), _daltaliaUrl);
        }
        catch (DaltaliaIOException e)
        {
            // On any failure to reach Daltalia, no document matches: the scorer iterates an empty
            // bit set.
            LoggerFactory.getLogger(AclQueryWeight.class).error("An error occured when communicating with Daltalia application. The query could not be executed correctly. All contents will be marked as not allowed.", e);
            AclCacheManager.putNoAllowedUserInCache(_searcher);
            return new AclQueryScorer(this, new BitSetIterator(new FixedBitSet(0), 1));
        }
        FixedBitSet bitSet = _computeBitSet(allowedUsersByDocIndex, reader);
        return new AclQueryScorer(this, new BitSetIterator(bitSet, 1));
    }

    private FixedBitSet _computeBitSet(Map<Integer, AllowedUsers> allowedUsersByDocIndex, LeafReader reader)
    {
        // Sized to maxDoc, so map keys must be segment-local doc ids; documents absent from the
        // map stay unset and never match.
        FixedBitSet bitSet = new FixedBitSet(reader.maxDoc());
        for (Integer docIndex : allowedUsersByDocIndex.keySet())
        {
            AllowedUsers documentAllowedUsers = allowedUsersByDocIndex.get(docIndex);
            if (_documentIsAllowed(documentAllowedUsers))
            {
                bitSet.set(docIndex);
            }
        }
        return bitSet;
    }

    private boolean _documentIsAllowed(AllowedUsers documentAllowedUsers)
    {
        // Order matters: a document open to anonymous matches any compared rights. The next test
        // reads as (anonymous) or (anyConnected and doc not anyConnected), since && binds tighter
        // than ||.
        if (documentAllowedUsers.isAnonymousAllowed()) // the document is shown to anonymous user, so allowed to anyone
        {
            return true;
        }
        else if (_allowedUsersToCompare.isAnonymousAllowed() || _allowedUsersToCompare.isAnyConnectedUserAllowed() && !documentAllowedUsers.isAnyConnectedUserAllowed()) // the document is not shown to anonymous user, or not shown to any connected user while the given rights are
        {
            return false;
        }
        else if (!_allowedUsersToCompare.isAnyConnectedUserAllowed() && documentAllowedUsers.isAnyConnectedUserAllowed()) // the document is allowed anyConnected user but the given rights are not
        {
            // Check that the denied users and groups of the document still allow the given rights
            return _docIsAllowedWhenCompareIsNotAnyConnectedAndDocIsAnyConnected(documentAllowedUsers);
        }
        else 
        {
            // Both sides are restricted lists, or both allow any connected user. The document must
            // allow every compared user and group and deny none that the compared rights do not
            // also deny. Example: compared allowed [a], doc allowed [a, b] matches; doc denied [c]
            // with compared denied [] does not.
            return documentAllowedUsers.getAllowedUsers().containsAll(_allowedUsersToCompare.getAllowedUsers())
              && _allowedUsersToCompare.getDeniedUsers().containsAll(documentAllowedUsers.getDeniedUsers())
              && documentAllowedUsers.getAllowedGroups().containsAll(_allowedUsersToCompare.getAllowedGroups())
              && _allowedUsersToCompare.getDeniedGroups().containsAll(documentAllowedUsers.getDeniedGroups());
        }
    }

    /**
     * The document is open to every connected user except its denied users and groups. The
     * compared rights are a restricted list, so only the document's denials can exclude them.
     */
    private boolean _docIsAllowedWhenCompareIsNotAnyConnectedAndDocIsAnyConnected(
        AllowedUsers documentAllowedUsers)
    {
        List<String> docDeniedUsers = documentAllowedUsers.getDeniedUsers();
        List<String> docDeniedGroups = documentAllowedUsers.getDeniedGroups();
        
        List<String> compAllowdUsers = _allowedUsersToCompare.getAllowedUsers();
        List<String> compAllowdGroups = _allowedUsersToCompare.getAllowedGroups();
        List<String> compDeniedGroups = _allowedUsersToCompare.getDeniedGroups();
        
        // List.equals is order-sensitive, so the same denied groups in a different order fail.
        // With no document denied groups, this test passes.
        if (!docDeniedGroups.isEmpty() && !docDeniedGroups.equals(compDeniedGroups))
        {
            // Can't be allowed when denied groups are not equal
            return false;
        }
        
        // Any compared user or group that the document denies rules the document out.
        if (CollectionUtils.containsAny(compAllowdUsers, docDeniedUsers)
         || CollectionUtils.containsAny(compAllowdGroups, docDeniedGroups))
        {
            // User/groups are denied
            return false;
        }
        
        // Users and groups are plain names here, so group membership is unknown. A document deny
        // list cannot be checked against compared entries of the other kind, and any such mix is
        // rejected.
        if (!compAllowdUsers.isEmpty() && !docDeniedGroups.isEmpty()
         || !compAllowdGroups.isEmpty() && !docDeniedUsers.isEmpty())
        {
            // Document not allowed for AllowedUsersToCompare
            return false;
        }

        return true;
    }
    
    @Override
    public Explanation explain(LeafReaderContext context, int doc) throws IOException
    {
        // The scorer is rebuilt for the whole segment, so explaining one document costs as much as
        // scoring the segment.
        Scorer scorer = scorer(context);
        if (scorer != null)
        {
            // advance returns the first match at or after doc, so equality means doc itself
            // matches.
            int newDoc = scorer.iterator().advance(doc);
            if (newDoc == doc)
            {
                return Explanation.match(scorer.score(), "AclCompare match", new Explanation[0]);
            }
        }

        return Explanation.noMatch("No AclCompare match", new Explanation[0]);
    }

}
