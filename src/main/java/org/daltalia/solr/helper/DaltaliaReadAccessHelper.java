package org.daltalia.solr.helper;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper around Daltalia' "read-access" web service
 */
public final class DaltaliaReadAccessHelper
{

    /**
     * Page size for one round of calls: 25000 documents are sent as pages of 10000, 10000 and 5000
     * ids. Each page may be split further if its form body is too large.
     */
    private final static int __MAX_NB_DOC_IDS = 10000;
    /**
     * Upper bound, in bytes, for one URL-encoded POST body (2 * 1024 * 1024 = 2097152). A chunk is
     * split again while its body is at or above this size.
     */
    private final static int __MAX_NB_BYTES = 2097152; // 2MB => 2*1024*1024 bytes
    
    private static JsonFactory __jsonFactory = new JsonFactory();
    private static ObjectMapper __objectMapper = new ObjectMapper();
    private static Logger __logger = LoggerFactory.getLogger(DaltaliaReadAccessHelper.class);

    private DaltaliaReadAccessHelper()
    {
        // Nothing
    }

    /**
     * Helper method to query Daltalia JSON service to get all access rules on each document (the complete
     * set can be retrieved somewhere else).
     * <p>
     * The appropriate REST service is (for instance) : http://localhost:8081/Daltalia/_cms/read-access/frontoffice/all-users
     * Note : the target Daltalia Rest service is on the read-access one (and not on the read-access-merged one)
     * since we want to index all information
     * </p>
     * <p>
     * This REST service takes as parameter a comma separated list of ids
     * The JSON returned of this web service is a map each doc id to a list of allowed users.
     * </p>
     * 
     * @param daltaliaUrl
     *            URL of the Daltalia core.
     * @param coreName
     *            The name of the core where the verification is being done
     * @param documents
     *            the documents to get the read access of.
     * @param segmentName
     *            The name of the segment for which we retrieve read access. Only use for logging.
     * @return A map containing each users and groups who has read access to the given ids.
     * @throws DaltaliaIOException
     *            Error when trying to get the answer from Daltalia application IO error, HTTP error or
     *            error on the response of the service
     */
    public static Map<String, AllowedUsers> readAccessForDocuments(String daltaliaUrl, String coreName, List<DaltaliaObjectDocumentInfo> documents, String segmentName) throws DaltaliaIOException
    {
        _checkNotNull(daltaliaUrl);
        // A trailing slash on daltaliaUrl is not doubled. coreName is inserted into the path as it
        // is.
        String url = daltaliaUrl + (daltaliaUrl.endsWith("/") ? "" : "/") + "_cms/read-access/" + coreName + "/all-users";
        return _readAccessForAll(url, documents, segmentName);
    }

    private static void _checkNotNull(String daltaliaUrl)
    {
        if (daltaliaUrl == null)
        {
            __logger.error("Daltalia URL cannot be null.");
            throw new IllegalArgumentException("daltaliaUrl cannot be null");
        }
    }
    
    private static Map<String, AllowedUsers> _readAccessForAll(String url, List<DaltaliaObjectDocumentInfo> documents, String segmentName) throws DaltaliaIOException
    {
        // An empty list makes no HTTP call and returns an immutable empty map, so callers must not
        // add to the result in that case.
        if (documents.isEmpty())
        {
            __logger.debug("documents object is empty, no server call will be made for segment '{}'", segmentName);
            return Collections.emptyMap();
        }
        
        // Keeps the order in which the service returns ids. If the same id comes back from two
        // chunks, the later chunk's value replaces the earlier one.
        Map<String, AllowedUsers> allowedUsersByDaltaliaObject = new LinkedHashMap<>();

        // Query by page of ids in order to reduce to load on Daltalia application
        int aoDocLength = documents.size();
        for (int start = 0; start < aoDocLength; start += __MAX_NB_DOC_IDS)
        {
            // toIndex is exclusive and end is inclusive. It is used only in log messages and
            // EntityWrapper.
            int toIndex = Math.min(start + __MAX_NB_DOC_IDS, aoDocLength);
            int end = toIndex - 1; // inclusive now
            UrlEncodedFormEntity encodedDocIds = _encodeChunk(documents, start, toIndex);
            
            List<EntityWrapper> chunks = new ArrayList<>();
            chunks.add(new EntityWrapper(encodedDocIds, start, end));
            
            // Each pass of the loop below splits the same page into one more chunk than the
            // previous pass, rebuilding every chunk from scratch.
            int nextChunkCount = 1;
            // We take a POST request: cope with a max size of 2MB (this is not a standard)
            while(_maxBytesCount(chunks) >= __MAX_NB_BYTES)
            {
                nextChunkCount++;
                chunks.clear();
                
                // The chunk size is derived from __MAX_NB_DOC_IDS, not from the current page size.
                // Ceil ensures chunkSize * nextChunkCount >= 10000, so no id is dropped: 3 chunks
                // gives ceil(3333.33) = 3334. For a short last page of 5000 ids, 2 chunks still
                // gives 5000, so the page stays one chunk until the count reaches 3.
                int chunkSize = (int) Math.ceil(__MAX_NB_DOC_IDS / (float) nextChunkCount); // ceil: no lost
                __logger.debug("At least one chunk is too large for segment '{}'. Next chunk count will be {} with a chunk size of {}.", segmentName, nextChunkCount, chunkSize);
                
                // The last chunk takes whatever remains before toIndex and may be smaller than
                // chunkSize.
                for (int chunkStart = start; chunkStart < toIndex; chunkStart += chunkSize)
                {
                    int chunkToIndex = Math.min(chunkStart + chunkSize, toIndex);
                    int chunkEnd = chunkToIndex - 1; // inclusive now
                    UrlEncodedFormEntity chunkEncodedDocIds  = _encodeChunk(documents, chunkStart, chunkToIndex);
                    chunks.add(new EntityWrapper(chunkEncodedDocIds, chunkStart, chunkEnd));
                }
                
                // Break the while if the size is 1 and is still too large
                // Otherwise, an infinite loop is generated (if we don't call Daltalia, the size of the chunks[0] won't decrease)
                if (chunkSize == 1)
                {
                    // chunkSize reaches 1 only once nextChunkCount is 10000. Single ids whose body
                    // is still over the limit are then sent anyway.
                    break;
                }
            }
            
            // Chunks are sent one after another. An DaltaliaIOException from any chunk propagates,
            // and results already collected for earlier pages are not returned.
            _callDaltaliaForAll(url, chunks, allowedUsersByDaltaliaObject, segmentName);
        }
        return allowedUsersByDaltaliaObject;
    }

    private static long _maxBytesCount(List<EntityWrapper> chunks)
    {
        // getAsLong throws on an empty list. Here the list always holds at least one chunk,
        // because each page contains at least one id.
        return chunks.stream()
            .map(e -> e._encodedDocIds)
            .mapToLong(DaltaliaReadAccessHelper::_formLength)
            .max()
            .getAsLong();
    }

    private static long _formLength(UrlEncodedFormEntity entity)
    {
        // UrlEncodedFormEntity holds its encoded body in memory, so this length is the exact byte
        // count that will be posted.
        return entity.getContentLength();
    }

    /**
     * start is inclusive and toIndex exclusive, as in List.subList. Ids are joined with ','
     * without any escaping.
     */
    private static UrlEncodedFormEntity _encodeChunk(List<DaltaliaObjectDocumentInfo> documents, int start, int toIndex)
    {
        String chunkStr = documents.subList(start, toIndex).stream()
                .map(DaltaliaObjectDocumentInfo::getId)
                .collect(Collectors.joining(","));
        return _encode(chunkStr);
    }

    private static UrlEncodedFormEntity _encode(String docIds)
    {
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("ids", docIds));
        // Sent as one form field, ids=<ids joined by commas>. URL encoding turns each ',' into
        // "%2C", so every separator costs 3 bytes in the size check.
        return new UrlEncodedFormEntity(params, StandardCharsets.UTF_8);
    }
    
    private static void _callDaltaliaForAll(String url, List<EntityWrapper> chunks, Map<String, AllowedUsers> allowedUsersByDaltaliaObject, String segmentName) throws DaltaliaIOException
    {
        __logger.debug("Will try to query Daltalia ({}) about read access {} times (number of computed chunks less than 2MB) for segment '{}'.", url, chunks.size(), segmentName);
        for (EntityWrapper chunk: chunks)
        {
            // putAll overwrites any id already present from an earlier chunk.
            allowedUsersByDaltaliaObject.putAll(_callDaltaliaForAll(url, chunk._encodedDocIds, chunk._startIndex, chunk._endIndex, segmentName));
        }
    }

    /**
     * Helper method to query Daltalia JSON service to get and collect allowed users in one step
     * @return A mapping from document (in input of this method) and the list of allowed users.
     * @throws DaltaliaIOException
     *             Error when trying to get the answer from Daltalia application IO error, HTTP error or
     *             error on the response of the service
     */
    private static Map<String, AllowedUsers> _callDaltaliaForAll(String url, UrlEncodedFormEntity encodedDocIds, int startIndex, int endIndex, String segmentName) throws DaltaliaIOException
    {
        __logger.debug("Try to query Daltalia ({}) about read access on several (range {} to {} of daltalia objects) documents for all users (segment '{}')...", url, startIndex, endIndex, segmentName);
        HttpPost post = new HttpPost(url);
        post.setEntity(encodedDocIds);

        // The guard avoids computing the length and serialising the whole body when debug logging
        // is off.
        if (__logger.isDebugEnabled())
        {
            __logger.debug("POST content size (in bytes): " + _formLength(encodedDocIds) + "\nIf trace level is enabled, the content of the POST will be displayed in next log entry.");
            if (__logger.isTraceEnabled())
            {
                // The entity is repeatable, so writing it out here leaves the POST body intact.
                __logger.trace(_entityToString(encodedDocIds));
            }
        }

        HttpClientContext context = HttpClientContext.create();

        // A new client is created for each chunk and closed with the response when this block
        // ends.
        try (CloseableHttpClient httpClient = HttpClients.createDefault();
             CloseableHttpResponse response = httpClient.execute(post, context))
        {
            // Any status other than exactly 200, including other 2xx codes, is treated as a
            // failure.
            if (response.getStatusLine().getStatusCode() != 200)
            {
                final String message = "Unable to get read access from Daltalia application (" + url + "). Response is: " + response.getStatusLine();
                __logger.error(message);
                throw new DaltaliaIOException(message);
            }
            InputStream is = response.getEntity().getContent();

            JsonParser jsonParser = __jsonFactory.createParser(is);
            // LinkedHashMap keeps the document order of the JSON object.
            Map<String, Object> jsonObject = __objectMapper.readValue(jsonParser, LinkedHashMap.class);

            // A service-side error, or a missing "response", fails the whole call like an HTTP
            // error, so no incomplete answer is taken for the segment.
            if (jsonObject.containsKey("error") || !jsonObject.containsKey("response"))
            {
                final String message = "An unexpected error occured in Daltalia application. Check the Daltalia logs for more details.";
                __logger.error(message);
                throw new DaltaliaIOException(message);
            }
            else
            {
                // Expects "response" to map each doc id to an object carrying the six fields read
                // below.
                Map<String, Map<String, Object>> allowedUsersByDoc = (Map<String, Map<String, Object>>) jsonObject.get("response");

                __logger.debug("Success when querying Daltalia ({}) about read access on range {} to {} for all users (segment '{}')", url, startIndex, endIndex, segmentName);

                Map<String, AllowedUsers> result = new LinkedHashMap<>();
                for (String docId : allowedUsersByDoc.keySet())
                {
                    Map<String, Object> allowedUsers = allowedUsersByDoc.get(docId);
                    // A field absent from the JSON is passed to AllowedUsers as null.
                    result.put(docId, new AllowedUsers((Boolean) allowedUsers.get("anonymous"), (Boolean) allowedUsers.get("anyConnected"), (List<String>) allowedUsers.get("allowedUsers"), (List<String>) allowedUsers.get("deniedUsers"), (List<String>) allowedUsers.get("allowedGroups"), (List<String>) allowedUsers.get("deniedGroups")));
                }

                return result;
            }
        }
        catch (IOException e)
        {
            // JSON parsing errors are IOExceptions too, so they also end up here.
            throw new DaltaliaIOException("An unexpected error occured while trying to communicate with Daltalia application. Please refer to Daltalia logs.", e);
        }
    }
    
    private static String _entityToString(UrlEncodedFormEntity entity)
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try
        {
            entity.writeTo(baos);
            return baos.toString(StandardCharsets.UTF_8.name());
        }
        catch (IOException e)
        {
            // This helper never throws. A failure becomes the logged text instead.
            return "An error occured when trying to retrieve the POST entity as an encoded string for trace debugging: " + e.getMessage();
        }
    }
    
    /**
     * Associates an encoded chunk with its range in the documents list. Both indexes are inclusive
     * and are used only for logging.
     */
    private static class EntityWrapper
    {
        UrlEncodedFormEntity _encodedDocIds;
        int _startIndex;
        int _endIndex;
        
        EntityWrapper(UrlEncodedFormEntity encodedDocIds, int startIndex, int endIndex)
        {
            _encodedDocIds = encodedDocIds;
            _startIndex = startIndex;
            _endIndex = endIndex;
        }

    }

}
