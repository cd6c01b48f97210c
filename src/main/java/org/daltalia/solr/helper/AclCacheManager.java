package org.daltalia.solr.helper;

import java.io.IOException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.LeafReader;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.PostingsEnum;
import org.apache.lucene.index.SortedDocValues;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.DocIdSetIterator;
import org.apache.lucene.util.Bits;
import org.apache.lucene.util.FixedBitSet;
import org.apache.solr.search.SolrIndexSearcher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cache manager for Acl.
 * The goal here is to avoid calling back Daltalia for each segment (each modification will insert a new one).
 * It uses a map per segment instance, that way when a segment it removed, so are its ACL cache informations.
 * Thread safe, because of lock qnd use synchronized for changes in treatment that can not be done twice by thread (see _removeSameUserIgnoringGroupsInCache).
 */
public final class AclCacheManager
{
    /** Name of the cache */
    public static final String CACHE_NAME = "aclCache";

    /** Key used in the cache map for the cache by user */
    private static final String __CACHE_BISET_KEY = "bitSet";

    /** Key used in the cache map for the cache by doc index */
    private static final String __CACHE_ALLOWEDUSERS_KEY = "allowedUsers";

    /** Logger */
    private static final Logger __LOGGER = LoggerFactory.getLogger(AclCacheManager.class);

    /** The locks used to interact with AllowedUsers cache of the segment. Not one would create an immutable object */
    private static final ConcurrentMap<IndexReader.CacheKey, Lock> __ALLOWEDUSERS_LOCKS_BY_SEGMENT = new ConcurrentHashMap<>();

    /** The locks used to interact with BitSet cache of the segment and the user. Not one would create an immutable object */
    private static final ConcurrentMap<Pair<IndexReader.CacheKey, UserCacheKey>, Lock> __BITSET_LOCKS_BY_SEGMENT = new ConcurrentHashMap<>();

    /**
     * Only static methods use the shared caches and locks, so the class is never instantiated.
     */
    private AclCacheManager()
    {
        // Prevent instanciation, only static methods
    }

    /**
     * Retreive the bitset corresponding to the given user, possibly binded to the segment in cache.
     * If no bitset is bound to this user, then it will be computed from AllowedUsers bound to the segment and the result is cached
     * The AllowedUsers will be computed and possibly cached if it is not already.
     * If it is no possible to compute it, then an empty bitset will be returned
     * @param searcher SolrIndexSearcher of the index
     * @param reader LeafReader of the segment the BitSet needs to be calculated for
     * @param anonymous True if the request comes from an anonymous user
     * @param population Population of the user
     * @param login Login of the login
     * @param groups Groups of the user
     * @param daltaliaUrl The URL to query Daltalia
     * @return a non null bitset
     * @throws IOException if a low level IO problems arises
     * @throws DaltaliaIOException If a problem occurs when calling Daltalia
     */
    public static FixedBitSet getOrComputeBitSet(
            SolrIndexSearcher searcher,
            LeafReader reader,
            boolean anonymous,
            String population,
            String login,
            Set<String> groups,
            String daltaliaUrl
    ) throws IOException, DaltaliaIOException
    {
        // Every anonymous request maps to one shared key, so all anonymous requests share one
        // BitSet per segment whatever login or groups are passed.
        UserCacheKey userKey = userKeyForCache(anonymous, population, login, groups);

        // The core cache key is shared by all readers of the same segment core. Cache entries
        // therefore live exactly as long as that segment stays in the searcher cache.
        IndexReader.CacheKey segmentKey = reader.getCoreCacheHelper().getKey();
        String segmentName = DebugMessageHelper.segmentNameFromReader(reader, __LOGGER);

        // This fast path takes no lock. A hit is returned even while another thread may be
        // rebuilding the entry for the same user.
        FixedBitSet bitSet = _getBitSetInCache(searcher, segmentKey, userKey);
        if (bitSet != null)
        {
            __LOGGER.debug("Found in ACL cache for segment '{}' and user '{}'", segmentName, userKey);
        }
        else
        {
            __LOGGER.debug("Was not found in ACL BitSet cache for segment '{}' and user '{}'. It will now be computed from ACL AllowedUsers cache", segmentName, userKey);

            bitSet = _computeBitSetAndPutInCache(reader, searcher, segmentKey, userKey, daltaliaUrl);
            if (bitSet != null)
            {
                __LOGGER.debug("Successfully computed the BitSet for segment '{}' and user '{}' from the ACL AllowedUsers cache", segmentName, userKey);
            }
            else
            {
                // A zero-length BitSet has no bits set, so no document of this segment matches.
                // Callers always get a non-null value and never see null.
                bitSet = new FixedBitSet(0);
                __LOGGER.error("An unexpected error occured, the BitSet object could not be retrieved from Daltalia application for segment '{}' and user '{}'.", SegmentHelper.getSegmentReader(reader), userKey);
            }
        }

        return bitSet;
    }

    /**
     * Compute a UserCacheKey object from user information
     * @param anonymous True if the request comes from an anonymous user
     * @param population Population of the user
     * @param login Login of the login
     * @param groups Groups of the user
     * @return the UserCacheKey
     */
    public static UserCacheKey userKeyForCache(
            boolean anonymous,
            String population,
            String login,
            Set<String> groups
    )
    {
        // The login, population and groups are ignored for anonymous requests.
        return anonymous ? UserCacheKey.ANONYMOUS_CACHE_KEY : new UserCacheKey(login, population, groups);
    }

    /**
     * Compute the BitSet and puts it in cache.
     * Locks will be used to only do it once per segment/user pair, other calls will be waiting before using cache
     * AllowedUsers will be used from the cache and computed if needed
     * @param reader LeafReader of the segment the BitSet needs to be calculated for
     * @param segmentKey Key of the segment reader
     * @param userKey Key of the user
     * @param searcher SolrIndexSearcher of the index
     * @param daltaliaUrl The URL to query Daltalia
     * @return The new current computed BitSet, can be null if an error occured, the call needs to handle null returns
     * @throws DaltaliaIOException If a problem occurs when calling Daltalia
     * @throws IOException If a low level IO exception occurs
     */
    protected static FixedBitSet _computeBitSetAndPutInCache(
            LeafReader reader,
            SolrIndexSearcher searcher,
            IndexReader.CacheKey segmentKey,
            UserCacheKey userKey,
            String daltaliaUrl
    ) throws IOException, DaltaliaIOException
    {
        FixedBitSet bitSet;

        // First, get AllowedUsers object for that segment from cache
        Map<Integer, AllowedUsers> allowedUsersByDocIndex = getOrComputeAllowedUsers(reader, searcher, segmentKey, daltaliaUrl);
        if (allowedUsersByDocIndex == null)
        {
            __LOGGER.error("An unexpected error occured, allowed users could not be retrieved from Daltalia application for segment '{}'.", SegmentHelper.getSegmentReader(reader));
            // A null here becomes an empty BitSet in getOrComputeBitSet.
            return null;
        }

        // Then used locks to check if we are the only ones to compute the bitset
        Lock writeLock = getBitSetLock(segmentKey, userKey);

        String segmentName = DebugMessageHelper.segmentNameFromReader(reader, __LOGGER);

        // The thread that wins tryLock computes the BitSet. Every other thread blocks on lock() in
        // the else branch and then reads the winner's result, so the work is done once per
        // segment/user pair.
        if (writeLock.tryLock()) // Here, we try to acquire the lock to be the only one working on that segment/user
        {
            try
            {
                // Clears any entry for this exact key before rebuilding, so the only entry left
                // afterwards is the one written by putInCache below.
                _removeBitSetInCache(searcher, segmentKey, userKey);

                // Carefully read this block: we are entering in very critic actions.
                // Indeed, from here, we need to be aware that we can not do it twice for this segment and user
                // We are supposed to be the only one for this specific segment in this part of code.

                __LOGGER.debug("This thread will effectively compute BitSet for segment '{}' and user '{}'...", segmentName, userKey);

                // Doc indexes are segment-local, so each one is below maxDoc and fits this BitSet.
                // Documents missing from the map stay unset, which means denied.
                bitSet = new FixedBitSet(reader.maxDoc());
                for (Integer docIndex : allowedUsersByDocIndex.keySet())
                {
                    AllowedUsers allowedUsers = allowedUsersByDocIndex.get(docIndex);
                    boolean allowed = _isUserAllowed(userKey, allowedUsers);
                    if (allowed)
                    {
                        bitSet.set(docIndex);
                    }
                }

                // Delete any previous cache entry with the same login/population. This can happen if the groups of the user have changed
                _removeSameUserIgnoringGroupsInCache(searcher, segmentKey, userKey);

                putInCache(searcher, segmentKey, userKey, bitSet);

                // End of the block
                __LOGGER.debug("This thread has finished to effectively compute BitSet for segment '{}' and user '{}'...", segmentName, userKey);
            }
            finally
            {
                writeLock.unlock();
            }
        }
        else
        {
            // Reached when another thread holds this segment/user lock.
            __LOGGER.debug("Waiting for another thread ({}) to finish to compute BitSet for segment '{}' and user '{}'...", writeLock, segmentName, userKey);

            // Blocks until the computing thread releases the lock. Its result is then read from
            // the cache instead of being recomputed.
            writeLock.lock();
            try
            {
                // Weird thing, but go back to cache does helps: not everyone previously waiting will recompute anything.
                bitSet = _getBitSetInCache(searcher, segmentKey, userKey);
            }
            finally
            {
                writeLock.unlock();
            }

            __LOGGER.debug("The other thread has finished to compute BitSet for segment '{}' and user '{}'...", segmentName, userKey);
        }

        // This can be null on the waiting branch when nothing was put in the cache, for example
        // when the computing thread threw before putInCache.
        return bitSet;
    }

    /**
     * Retreive the AllowedUsers map from cache.
     * If no map is bound to this segment, then it will be computed and cached
     * @param reader LeafReader of the segment the BitSet needs to be calculated for
     * @param searcher SolrIndexSearcher of the index
     * @param segmentKey Key of the segment reader
     * @param daltaliaUrl The URL to query Daltalia
     * @return the AllowedUsers map, using doc index in key
     * @throws IOException If a low level IO exception occurs
     * @throws DaltaliaIOException If a problem occurs when calling Daltalia
     */
    public static Map<Integer, AllowedUsers> getOrComputeAllowedUsers(LeafReader reader, SolrIndexSearcher searcher, IndexReader.CacheKey segmentKey, String daltaliaUrl) throws IOException, DaltaliaIOException
    {
        Map<Integer, AllowedUsers> allowedUsersByDocIndex = getAllowedUsersInCache(searcher, segmentKey);
        // A null map means the Daltalia read-access call has not yet completed for this segment. An
        // empty map is a real answer and is not recomputed.
        if (allowedUsersByDocIndex == null) // Maybe null because it was not in cache
        {
            String coreName = searcher.getCore().getName();

            // The ACL cache is empty: we were the first to query it.
            computeAllowedUsers(reader, searcher, segmentKey, daltaliaUrl, coreName);
            // Re-read rather than using a return value: whichever thread computed the map, the
            // result is only published through the cache. This can still be null if that
            // computation threw.
            allowedUsersByDocIndex = getAllowedUsersInCache(searcher, segmentKey);
        }

        return allowedUsersByDocIndex;
    }

    /**
     * Retreive the bits of all the documents from DaltaliaObjects of the segment and then create, and insert in cache, the {@link AllowedUsers} objects.
     * No cache is needed, we check if the AllowedUsers cache is empty before calling this method.
     * @param reader LeafReader of the segment
     * @param segmentKey Key of the segment reader
     * @param searcher SolrIndexSearcher of the index
     * @param daltaliaUrl The URL to query Daltalia
     * @param coreName Name of the Solr core
     * @throws IOException If a low level IO exception occurs
     * @throws DaltaliaIOException If a problem occurs when calling Daltalia
     */
    public static void computeAllowedUsers(LeafReader reader, SolrIndexSearcher searcher, IndexReader.CacheKey segmentKey, String daltaliaUrl, String coreName) throws IOException, DaltaliaIOException
    {
        // One lock per segment. The Daltalia read-access call for a segment is issued by one thread
        // at a time.
        Lock writeLock = getAllowedUsersLock(segmentKey);

        String segmentName = DebugMessageHelper.segmentNameFromReader(reader, __LOGGER);

        // The tryLock winner calls Daltalia. Losers wait on lock() in the else branch and reuse the
        // cached result through the caller's re-read.
        if (writeLock.tryLock()) // Here, we try to acquire the lock to be the only one working on that segment
        {
            try
            {
                // Carefully read this block: we are entering in very critic actions.
                // Indeed, from here, we need to be aware that we can not do it twice for this segment
                // We are supposed to be the only one for this specific segment in this part of code.

                Map<String, Object> values = _cacheUnderSegmentKey(searcher, segmentKey);

                // Delete any previous cache entry (user and AllowedUsers)
                values.remove(__CACHE_ALLOWEDUSERS_KEY);
                // BitSets are derived from the AllowedUsers map. When the map is rebuilt, every
                // user's BitSet for this segment must go too, or they would reflect the old
                // rights.
                values.remove(__CACHE_BISET_KEY);

                __LOGGER.debug("This thread will effectively compute AllowedUsers object for segment '{}'...", segmentName);

                // Get all the objects of the segment
                // Only the object being Daltalia Object are kept
                SortedDocValues idValues = reader.getSortedDocValues(IndexingConstants.ID_DOCVALUES_FIELD);
                // Only live documents carrying the daltaliaObject marker and an id_dv value are sent
                // to Daltalia.
                List<DaltaliaObjectDocumentInfo> daltaliaObjectDocuments = getDocuments(reader, idValues);
                // Collectors.toMap throws IllegalStateException on a duplicate key, so each id
                // must appear once within the segment.
                Map<String, Integer> documentsMap = daltaliaObjectDocuments.stream().collect(Collectors.toMap(DaltaliaObjectDocumentInfo::getId, DaltaliaObjectDocumentInfo::getIndex));

                // Compute the map from the Daltalia response
                Map<String, AllowedUsers> response = DaltaliaReadAccessHelper.readAccessForDocuments(daltaliaUrl, coreName, daltaliaObjectDocuments, segmentName);

                // Even an empty answer must leave a non-null map in the cache. Otherwise
                // getOrComputeAllowedUsers would call Daltalia again on every request for this
                // segment.
                if (response.isEmpty())
                {
                    // Instanciate the cache object for the segment
                    _getAllowedUsersByDocIndexInCache(searcher, segmentKey);
                }
                else
                {
                    _processDaltaliaResponse(response, searcher, segmentKey, documentsMap);
                }

                // End of the block
                __LOGGER.debug("This thread has finished to effectively compute AllowedUsers object for segment '{}'...", segmentName);
            }
            finally
            {
                writeLock.unlock();
            }
        }
        else
        {
            __LOGGER.debug("Waiting for another thread ({}) to finish to compute AllowedUsers object for segment '{}'...", writeLock, segmentName);

            writeLock.lock();
            // The lock is used only as a barrier here. Acquiring it means the computing thread has
            // finished or failed.
            writeLock.unlock(); // Only wait for the other thread, nothing to do under the lock

            __LOGGER.debug("The other thread has finished to compute AllowedUsers object for segment '{}'...", segmentName);
        }
    }

    /**
     * Fill the ACL cache map by doc index for a specific segment
     * @param response The response got from Daltalia
     * @param searcher SolrIndexSearcher of the index
     * @param segmentKey Key of the segment reader
     * @param documentsMap Map of the documents to compute information from
     */
    private static void _processDaltaliaResponse(Map<String, AllowedUsers> response, SolrIndexSearcher searcher, IndexReader.CacheKey segmentKey, Map<String, Integer> documentsMap)
    {
        // Each id in the response is expected to be one of the requested ids. Unboxing a missing
        // documentsMap value throws NullPointerException. Example: response id "a" with
        // documentsMap {"a"=5} stores its AllowedUsers under doc 5. The map is put in the cache
        // once complete, so other threads never read it half filled.
        Map<Integer, AllowedUsers> allowedUsersByDocIndex = new ConcurrentHashMap<>();
        for (String daltaliaObjectId : response.keySet())
        {
            int docIndex = documentsMap.get(daltaliaObjectId);
            AllowedUsers allowedUsers = response.get(daltaliaObjectId);
            allowedUsersByDocIndex.put(docIndex, allowedUsers);
        }
        _cacheUnderSegmentKey(searcher, segmentKey).put(__CACHE_ALLOWEDUSERS_KEY, allowedUsersByDocIndex);
    }

    /**
     * Is the user allowed to access the allowedUsers information
     * @param userKey UserCacheKey to check
     * @param allowedUsersObj Allowed users object for the document
     * @return True if user allowed, false otherwise
     */
    private static boolean _isUserAllowed(UserCacheKey userKey, AllowedUsers allowedUsersObj)
    {
        // Groups are matched by set intersection, and users by their combined login/population
        // string.
        String loginAndPopulation = userKey.getLoginAndPopulation();
        Set<String> groupKeys = userKey.getGroups();

        // Allowed anonymous access opens the document to everyone, connected or not. It overrides
        // every deny list.
        if (allowedUsersObj.isAnonymousAllowed())
        {
            return true;
        }

        // Identity comparison works because userKeyForCache returns this single shared instance
        // for every anonymous request.
        if (UserCacheKey.ANONYMOUS_CACHE_KEY == userKey)
        {
            // No user login, on a deny permitted only basis for anonymous
            return false;
        }
        else if (allowedUsersObj.isAnyConnectedUserAllowed())
        {
            // In this branch the allowedGroups list is not consulted. A user is denied if listed
            // in deniedUsers. Membership in a denied group also denies, unless the user is named
            // in allowedUsers. Example: a user in a denied group who also appears in allowedUsers
            // stays allowed.
            List<String> deniedGroups = allowedUsersObj.getDeniedGroups();
            List<String> allowedUsers = allowedUsersObj.getAllowedUsers();
            List<String> deniedUsers = allowedUsersObj.getDeniedUsers();

            boolean isUserDenied =
                deniedUsers.contains(loginAndPopulation) ||
                CollectionUtils.containsAny(deniedGroups, groupKeys) && !allowedUsers.contains(loginAndPopulation);

            return !isUserDenied;
        }
        else
        {
            // This is not needed, but seperate each block for each case
            List<String> allowedGroups = allowedUsersObj.getAllowedGroups();
            // A named, non-denied user is allowed. Otherwise access needs an allowed group, no
            // denied group and no user-level deny. Example: groups {g1, g2} with allowed [g1] and
            // denied [g2] are refused unless the user is named in allowedUsers.
            List<String> deniedGroups = allowedUsersObj.getDeniedGroups();
            List<String> allowedUsers = allowedUsersObj.getAllowedUsers();
            List<String> deniedUsers = allowedUsersObj.getDeniedUsers();

            return (
                allowedUsers.contains(loginAndPopulation) && !deniedUsers.contains(loginAndPopulation) ||
                CollectionUtils.containsAny(allowedGroups, groupKeys) && !CollectionUtils.containsAny(deniedGroups, groupKeys) && !deniedUsers.contains(loginAndPopulation)
            );
        }
    }

    /**
     * Get the documents (with their indexes) for this segment (LeafReader)
     * @param reader LeafReader to treat
     * @param idValues Id values
     * @return a list containing, for each live Daltalia object document of the segment, its daltaliaId and its index.
     * @throws IOException if low level IO exception
     */
    public static List<DaltaliaObjectDocumentInfo> getDocuments(LeafReader reader, SortedDocValues idValues) throws IOException
    {
        List<DaltaliaObjectDocumentInfo> result = new ArrayList<>();

        // Only documents indexed with the term "T" in the daltaliaObject field are visited. A null
        // result means the term is absent from this segment.
        PostingsEnum pe = reader.postings(new Term("daltaliaObject", "T"), 0);

        // If either the id doc values or the postings are missing, the segment yields an empty
        // list.
        if (!(idValues == null || pe == null))
        {
            // Lucene returns null liveDocs when the segment has no deletions, so every posting is
            // then live.
            Bits liveDocs = reader.getLiveDocs();

            for (int index = pe.nextDoc(); index != DocIdSetIterator.NO_MORE_DOCS; index = pe.nextDoc())
            {
                if (liveDocs != null && !liveDocs.get(index))
                {
                    continue; // Doc is dead / removed
                }

                // advanceExact needs increasing doc ids, which the postings iteration provides.
                // Documents with no id_dv value are skipped.
                if (idValues.advanceExact(index))
                {
                    String id = idValues.lookupOrd(idValues.ordValue()).utf8ToString();
                    result.add(new DaltaliaObjectDocumentInfo(id, index));
                }
            }
        }

        return result;
    }

    /**
     * Get the BitSet corresponding to the given user, possibly binded to the segment in cache.
     * Null is returned if such an entry is not found in the cache.
     * @param searcher SolrIndexSearcher to work on the cache
     * @param segmentKey Key of the segment reader
     * @param userKey Key of the user
     * @return The cache BitSet
     */
    protected static FixedBitSet _getBitSetInCache(SolrIndexSearcher searcher, IndexReader.CacheKey segmentKey, UserCacheKey userKey)
    {
        Map<String, Object> values = _cacheUnderSegmentKey(searcher, segmentKey);

        @SuppressWarnings(value="unchecked")
        Map<UserCacheKey, FixedBitSet> cacheByUser = (Map<UserCacheKey, FixedBitSet>) values.get(__CACHE_BISET_KEY);

        // Null covers both "no BitSet for any user yet" and "no BitSet for this user".
        if (cacheByUser == null)
        {
            return null;
        }
        else
        {
            return cacheByUser.get(userKey);
        }
    }

    /**
     * Get the ACL cache map by doc index for a specific segment
     * @param searcher SolrIndexSearcher to work on the cache
     * @param segmentKey Key of the segment reader
     * @return map by doc index, possibly null
     */
    public static Map<Integer, AllowedUsers> getAllowedUsersInCache(SolrIndexSearcher searcher, IndexReader.CacheKey segmentKey)
    {
        Map<String, Object> values = _cacheUnderSegmentKey(searcher, segmentKey);

        @SuppressWarnings(value="unchecked")
        Map<Integer, AllowedUsers> cacheByDocIndex = (Map<Integer, AllowedUsers>) values.get(__CACHE_ALLOWEDUSERS_KEY);

        return cacheByDocIndex;
    }

    /**
     * Put in cache the given entry
     * @param searcher SolrIndexSearcher to work on the cache
     * @param segmentKey Key of the segment reader
     * @param userKey Key of the user
     * @param bitSet The bitset to cache
     */
    public static void putInCache(SolrIndexSearcher searcher, IndexReader.CacheKey segmentKey, UserCacheKey userKey, FixedBitSet bitSet)
    {
        Map<String, Object> values = _cacheUnderSegmentKey(searcher, segmentKey);
        // computeIfAbsent on the per-segment ConcurrentHashMap makes concurrent first puts from
        // different users share one user map.
        Map<UserCacheKey, FixedBitSet> cacheByUser = (Map<UserCacheKey, FixedBitSet>) values.computeIfAbsent(__CACHE_BISET_KEY, k -> new ConcurrentHashMap<>());
        cacheByUser.put(userKey, bitSet);
    }

    /**
     * Remove BitSets for a specific segment from cache
     * @param searcher SolrIndexSearcher to work on the cache
     * @param segmentKey Key of the segment reader
     */
    public static void removeBitSetsInCache(SolrIndexSearcher searcher, IndexReader.CacheKey segmentKey)
    {
        Map<String, Object> values = _cacheUnderSegmentKey(searcher, segmentKey);
        values.remove(__CACHE_BISET_KEY);
    }

    /**
     * Remove in cache the given user entry
     * @param searcher SolrIndexSearcher to work on the cache
     * @param segmentKey Key of the segment reader
     * @param userKey Key of the user
     */
    private static void _removeBitSetInCache(SolrIndexSearcher searcher, IndexReader.CacheKey segmentKey, UserCacheKey userKey)
    {
        Map<String, Object> values = _cacheUnderSegmentKey(searcher, segmentKey);

        @SuppressWarnings(value="unchecked")
        Map<UserCacheKey, FixedBitSet> cacheByUser = (Map<UserCacheKey, FixedBitSet>) values.get(__CACHE_BISET_KEY);
        if (cacheByUser != null)
        {
            cacheByUser.remove(userKey);
        }
    }

    /**
     * Remove any previous cache entry with the same login/population. This can happen if the groups of the user have changed
     * @param searcher SolrIndexSearcher to work on the cache
     * @param segmentKey Key of the segment reader
     * @param userKey Key of the user
     */
    private static synchronized void _removeSameUserIgnoringGroupsInCache(SolrIndexSearcher searcher, IndexReader.CacheKey segmentKey, UserCacheKey userKey)
    {
        Map<String, Object> values = _cacheUnderSegmentKey(searcher, segmentKey);

        @SuppressWarnings(value="unchecked")
        Map<UserCacheKey, FixedBitSet> cacheByUser = (Map<UserCacheKey, FixedBitSet>) values.get(__CACHE_BISET_KEY);
        if (cacheByUser != null)
        {
            Iterator<UserCacheKey> it = cacheByUser.keySet().iterator();
            while (it.hasNext())
            {
                UserCacheKey userKeyInCache = it.next();
                if (userKey.hasSameLoginAndPopulation(userKeyInCache))
                {
                    it.remove();
                }
            }
        }
    }

    /**
     * Puts the cache entry to not allow any user to display documents of au of the index
     * @param searcher SolrIndexSearcher of the index
     */
    public static void putNoAllowedUserInCache(SolrIndexSearcher searcher)
    {
        // Each leaf gets a non-null empty AllowedUsers map. Daltalia is then not queried, and every
        // BitSet later computed from that map is empty.
        List<LeafReaderContext> leaves = searcher.getTopReaderContext().leaves();
        for (LeafReaderContext context : leaves)
        {
            LeafReader reader = context.reader();
            IndexReader.CacheKey segmentKey = reader.getCoreCacheHelper().getKey();

            Map<String, Object> values = _cacheUnderSegmentKey(searcher, segmentKey);
            values.put(__CACHE_ALLOWEDUSERS_KEY, new ConcurrentHashMap<Integer, AllowedUsers>());
        }
    }

    /**
     * Put in cache the given AllowedUsers entry, for a specific doc index
     * @param searcher SolrIndexSearcher to work on the cache
     * @param segmentKey Key of the segment reader
     * @param docIndex Index of the document
     * @param allowedUsers The AllowedUsers entry to cache
     */
    public static void putInCache(SolrIndexSearcher searcher, IndexReader.CacheKey segmentKey, Integer docIndex, AllowedUsers allowedUsers)
    {
        Map<Integer, AllowedUsers> cacheByDocIndex = _getAllowedUsersByDocIndexInCache(searcher, segmentKey);

        cacheByDocIndex.put(docIndex, allowedUsers);
    }

    /**
     * Get the ACL cache map by doc index for a specific segment
     * @param searcher SolrIndexSearcher to work on the cache
     * @param segmentKey Key of the segment reader
     * @return map by doc index
     */
    private static Map<Integer, AllowedUsers> _getAllowedUsersByDocIndexInCache(SolrIndexSearcher searcher, IndexReader.CacheKey segmentKey)
    {
        Map<String, Object> values = _cacheUnderSegmentKey(searcher, segmentKey);

        @SuppressWarnings(value="unchecked")
        Map<Integer, AllowedUsers> cacheByDocIndex = (Map<Integer, AllowedUsers>) values.computeIfAbsent(__CACHE_ALLOWEDUSERS_KEY, k -> new ConcurrentHashMap<>());

        return cacheByDocIndex;
    }

    /**
     * Get the cache map (generic) for the given segment.
     * If not found in cache, then it will be created.
     * @param searcher SolrIndexSearcher to work on the cache
     * @param segmentKey Segment key
     * @return The cache entry
     */
    private static Map<String, Object> _cacheUnderSegmentKey(SolrIndexSearcher searcher, IndexReader.CacheKey segmentKey)
    {
        try
        {
            // SolrCache.computeIfAbsent declares IOException. It is rethrown unchecked so every
            // cache accessor can call this without a throws clause. The per-segment map is
            // concurrent because threads for different users write to it together.
            return (Map<String, Object>) searcher.getCache(CACHE_NAME).computeIfAbsent(segmentKey, k -> new ConcurrentHashMap<>());
        }
        catch (IOException e)
        {
            throw new RuntimeException("Unable to create the cache entry for key "+ segmentKey, e);
        }
    }

    /**
     * Retreive (creating if needed) the lock to be used for this segment for putting in cache the AllowedUsers
     * @param segmentKey Segment key
     * @return The lock to be used
     */
    protected static Lock getAllowedUsersLock(IndexReader.CacheKey segmentKey)
    {
        return __ALLOWEDUSERS_LOCKS_BY_SEGMENT.computeIfAbsent(segmentKey, sk -> new ReentrantLock());
    }

    /**
     * Remove the lock to be used for this segment for putting in cache the AllowedUsers (will be recomputed one day maybe but could take a while)
     * @param segmentKey Segment key
     */
    public static void removeAllowedUsersLock(IndexReader.CacheKey segmentKey)
    {
        __ALLOWEDUSERS_LOCKS_BY_SEGMENT.remove(segmentKey);
    }

    /**
     * Retreive (creating if needed) the lock to be used for this couple segment/user for putting in cache the BitSet
     * @param segmentKey Segment key
     * @param userKey User key
     * @return The lock to be used
     */
    protected static Lock getBitSetLock(IndexReader.CacheKey segmentKey, UserCacheKey userKey)
    {
        Pair<IndexReader.CacheKey, UserCacheKey> segmentUserPair = new Pair<>(segmentKey, userKey);
        return __BITSET_LOCKS_BY_SEGMENT.computeIfAbsent(segmentUserPair, sup -> new ReentrantLock());
    }

    /**
     * Remove the lock to be used for this segment for putting in cache the BitSet (will be recomputed one day maybe but could take a while)
     * @param segmentKey Segment key
     */
    public static void removeBitSetLocks(IndexReader.CacheKey segmentKey)
    {
        // The key set of a ConcurrentHashMap allows removal during iteration. All segment/user
        // pairs are scanned because the key is a pair.
        for (Pair<IndexReader.CacheKey, UserCacheKey> segmentUserPair : __BITSET_LOCKS_BY_SEGMENT.keySet())
        {
            if (segmentKey.equals(segmentUserPair.getLeftEl()))
            {
                __BITSET_LOCKS_BY_SEGMENT.remove(segmentUserPair);
            }
        }
    }

    /**
     * SimpleEntry supplies equals and hashCode over both elements. Two pairs built from equal keys
     * find the same lock.
     */
    private static final class Pair<A, B> extends AbstractMap.SimpleEntry<A, B>
    {
        public Pair(A left, B right)
        {
            super (left, right);
        }
        public A getLeftEl()
        {
            return this.getKey();
        }
        public B getRightEl()
        {
            return this.getValue();
        }

        @Override
        public String toString()
        {
            return "Pair<" + this.getKey() +", " + this.getValue() + ">";
        }
    }
}
