package org.daltalia.solr.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.daltalia.solr.plugins.daltalia.DaltaliaQParser;
import org.apache.commons.lang3.StringUtils;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.Query;
import org.apache.solr.common.SolrException;
import org.apache.solr.request.SolrQueryRequest;
import org.apache.solr.search.QParser;
import org.apache.solr.search.SyntaxError;

/**
 * Class used to parse the join parameter in the 
 * representation of keys (joining names + join fields).
 * <p>
 * <b>The implicit name +_id_dv+ (the id current document field) is automatically joined to the final key. Then, if no
 * explicit name is added, you join via the +_id_dv+ field.</b> 
 * </p>
 * <p>
 * The join parameter is structured like:
 * <pre>
 * key1%joinField1[nestedQuery1]->key2%joinField2[nestedQuery2]->...->keyN%joinFieldN
 * </pre>
 * Notes:
 * <ul>
 * <li>When a nested query is not specified, the "<code>[]</code>" part is not used</li>
 * <li>When a nested query is specified, that nested query applies to the preceding
 * key</li>
 * </ul>
 * </p>
 */
public class JoinParamParser
{
    /**
     * The three lists run in parallel: index i holds the key, the join field and the nested query
     * (or null) of path member i.
     */
    private final String _joinParam;
    private List<String> _joinParts;
    private List<String> _joinFields;
    private List<String> _nestedQueries;
    /**
     * Stays null until parse() runs. _testIsParsed relies on this.
     */
    private Queue<String> _tokens;
    
    /**
     * Constructor
     * @param joinParam The join parameter (with the complex syntax)
     */
    public JoinParamParser(String joinParam)
    {
        _joinParam = joinParam;
    }
    
    /**
     * Parse the configured parameter and collects/computes:
     * <ul>
     * <li>All the join parts (all the key names of the members of the path)</li>
     * <li>All the join fields (the field for each join in the path)</li>
     * <li>All the nested queries (any member of the path may have a subquery)</li>
     * </ul>
     * @throws SyntaxError If The join parameter format is not right
     */
    public synchronized void parse() throws SyntaxError
    {
        // Splitting on "->" also cuts nested queries that contain "->", so "a[x->y]->b" gives
        // "a[x", "y]" and "b". Empty pieces are kept so "a->->b" fails as an empty join part.
        _tokens = new LinkedList<>(Arrays.asList(StringUtils.splitByWholeSeparatorPreserveAllTokens(_joinParam, "->")));
        _joinParts = new ArrayList<>();
        _joinFields = new ArrayList<>();
        _nestedQueries = new ArrayList<>();
        
        /*
         * What we get in the join parameter has always the following shape, but indistinguishable at parsing step:
         * key1%joinField1[nestedQuery1]->key2%joinField2
         * 
         * Moreover, we cannot apply "_computePadding" (utility method to compute the exact
         * left padding in case of error) here because obviously _tokens is progressively consumed.
         * 
         * Therefore, we use an approach where we incrementally build the current token,
         * until both square brackets are well formed.
         */
        String token = null;
        // A non-null token means a nested query has been opened and its closing bracket not yet
        // found.
        while (!_tokens.isEmpty())
        {
            if (token == null)
            {
                // Consume the current token in an atomic way (do not add separator this time)
                token = _tokens.poll();

                // A new token may be one of the following:
                // Check if we have a new join part + nestedQuery, or simply a join part
                int openingIndex = _unescapedIndexOf(token, '[', 0);
                // A '[' preceded by a backslash does not open a nested query.
                if (openingIndex != -1)
                {
                    // Ok: this simply begins by "key1%joinField1["
                    String joinPart = token.substring(0, openingIndex);
                    _assertCorrectJoinPart(joinPart, token);
                    
                    _parseJoinPart(joinPart);
                    
                    // Cut what is before the '[', and the opening bracket itself
                    token = token.substring(openingIndex + 1, token.length());
                    // The rest after '[' may already contain the closing bracket. If not, the
                    // token is kept and the next pieces are appended.
                    boolean isFullyParsedNestedQuery = _parseNestedQuery(token, null);
                    
                    if (isFullyParsedNestedQuery)
                    {
                        token = null;
                    }
                }
                else
                {
                    // ok: no nested query for the first member of the path
                    _assertCorrectJoinPart(token, token);
                    _parseJoinPart(token);
                    
                    // null keeps _nestedQueries aligned with _joinParts for members without a
                    // nested query.
                    _nestedQueries.add(null);
                    token = null;
                }
            }
            else
            {
                // we know we must have a nested query for this part. Check which one
                String tokenBefore = token + "->";
                // Consume the current token in an atomic way (do not add separator this time)
                token = _tokens.poll();

                // Only the new piece is searched for the closing bracket. tokenBefore is used as a
                // prefix of the stored query.
                boolean isFullyParsedNestedQuery = _parseNestedQuery(token, tokenBefore);
                
                // We have "]->key(...)". But no other square brackets
                // The job is done for that nested query: that means we do not add anything to the token.
                // We will handle the next expected joinPart
                if (isFullyParsedNestedQuery)
                {
                    token = null;
                }
                else
                {
                    // We have "[something" for now => we have not met the closing bracket for now 
                    // We must continue to seek for the closing one
                    token = tokenBefore + token;
                }
            }
        }
        
        // Be sure or we have encountered a well formed nested query
        if (token != null)
        {
            String firstLineMsg = "Syntax error with join. Missing a closing square bracket:";
            // Points the caret at the unclosed '['. For "a[x", the token left is "x", giving 3 - 1
            // - 1 = 1.
            throw new SyntaxError(_syntaxErrorMessage(firstLineMsg, _joinParam.length() -  token.length() - 1));
        }
    }
    
    /**
     * Collects the parsed information into the JoinKey object structure
     * @param request The SolrQueryRequest
     * @return The collected data in a structured form
     * @throws SyntaxError If the parameter is not correct
     */
    public DaltaliaQParser.JoinKey[] collect(SolrQueryRequest request) throws SyntaxError
    {
        // parse() must be called first, otherwise IllegalArgumentException is thrown.
        _testIsParsed();
        
        List<Query> nestedParsedQueries = new ArrayList<>();
        for (String nestedQuery : _nestedQueries)
        {
            Query parsedQuery = null;
            // if the nested query is empty, then it means ther is NO subquery at ALL for that key
            if (nestedQuery != null)
            {
                try
                {
                    // Each nested query is parsed with this request's parser settings, so it may
                    // carry local params.
                    parsedQuery = QParser.getParser(nestedQuery, request).getQuery();
                }
                catch (SyntaxError | SolrException e)
                {
                    // In case an exception is raised wrap it into a SyntaxError
                    throw new SyntaxError("An error occured when parsing the nested query: " + nestedQuery, e);
                }
                if (parsedQuery == null)
                {
                    throw new SyntaxError("The nested query '" + nestedQuery + "' could not be parsed by the Lucene query parser.");
                }
            }
            // MatchAllDocsQuery marks "no nested query". JoinHelper cannot tell this apart from an
            // explicit query that parses to the same type.
            nestedParsedQueries.add(parsedQuery != null ? parsedQuery : new MatchAllDocsQuery());
        }
        // Produces one JoinKey per path member, with the key and join field trimmed and suffixed.
        return IntStream.rangeClosed(0, _joinParts.size() - 1)
            .mapToObj(i -> new DaltaliaQParser.JoinKey(_suffixedKey(_joinParts.get(i).trim()), _suffixedKey(_joinFields.get(i).trim()), nestedParsedQueries.get(i))).toArray(DaltaliaQParser.JoinKey[]::new);
    }

    private void _testIsParsed()
    {
        if (_tokens == null)
        {
            throw new IllegalArgumentException("You must parse the join parameter before collecting");
        }
    }

    private String _suffixedKey(String key)
    {
        // "author" becomes "author_s_dv". Names already ending in "_s_dv", and "id_dv" itself, are
        // left unchanged.
        return (key.endsWith(JoinHelper.JOIN_FIELD_SUFFIX) || key.equals(IndexingConstants.ID_DOCVALUES_FIELD) ? key : key + JoinHelper.JOIN_FIELD_SUFFIX);
    }

    /**
     * Get all the join parts
     * @param withSuffix Set to true to force the suffix _s_dv
     * @param trimmed Set to true to trim spaces
     * @return The join parts
     */
    public List<String> collectJoinParts(boolean withSuffix, boolean trimmed)
    {
        _testIsParsed();
        
        Stream<String> resultStream = _joinParts.stream();
        if (trimmed)
        {
            resultStream = resultStream.map(String::trim);
        }
        if (withSuffix)
        {
            resultStream = resultStream.map(this::_suffixedKey);
        }
        return resultStream.collect(Collectors.toList());
    }
    
    /**
     * Get all the nested queries. A null value means there is no nested querie for the member.
     * @return The nested queries
     */
    public List<String> collectNestedQueries()
    {
        _testIsParsed();
        // Returns a copy, so callers cannot change the parser's state.
        return new ArrayList<>(_nestedQueries);
    }
    
    /**
     * Returns the index of the (nbToSkip + 1)-th occurrence not preceded by a backslash, or -1 if
     * there is none. An occurrence at index 0 ends the search and is returned.
     */
    private int _unescapedIndexOf(String str, char searchChar, int nbToSkip)
    {
        String searchStr = Character.toString(searchChar);
        int ordinal = 1;
        int nbFound = 0;
        int index = StringUtils.ordinalIndexOf(str, searchStr, ordinal);
        while (index > 0)
        {
            if ('\\' == str.charAt(index - 1))
            {
                // The '[' is escaped
            }
            else if (nbToSkip + 1 > ++nbFound)
            {
                // the expected index of ']' to find is further
            }
            else
            {
                return index;
            }
            ordinal++;
            index = StringUtils.ordinalIndexOf(str, searchStr, ordinal);
        }
        return index;
    }
    
    /**
     * Counts occurrences not preceded by a backslash, an occurrence at index 0 included.
     */
    private int _unescapedCount(String str, char searchChar)
    {
        String searchStr = Character.toString(searchChar);
        int ordinal = 1;
        int nbFound = 0;
        int index = StringUtils.ordinalIndexOf(str, searchStr, ordinal);
        while (index >= 0)
        {
            if (index > 0 && '\\' == str.charAt(index - 1))
            {
                // The '[' is escaped
            }
            else
            {
                nbFound++;
            }
            ordinal++;
            index = StringUtils.ordinalIndexOf(str, searchStr, ordinal);
        }
        return nbFound;
    }

    private void _assertCorrectJoinPart(String joinPart, String currentToken) throws SyntaxError
    {
        if (joinPart.isEmpty())
        {
            throw new SyntaxError(_syntaxErrorMessage("Syntax error, a join part is empty:", _computePadding(currentToken, -1)));
        }
        
        // A ']' in a join part means a bracket was closed that was never opened.
        int index = joinPart.indexOf("]");
        if (index != -1)
        {
            int padding = _computePadding(currentToken, index);
            throw new SyntaxError(_syntaxErrorMessage("Syntax error with a join part. The ']' character was encountered whereas it is forbidden for a field name. Perhaps a '[' is missing:", padding));
        }
    }
    
    private int _computePadding(String currentToken, int pos)
    {
        // Rebuilds the not yet consumed text, with its "->" separators, to locate the current
        // token inside _joinParam.
        String unparsedTokens = (_tokens.isEmpty() ? "" : "->") + StringUtils.join(_tokens.toArray(), "->");
        // Converts an index inside currentToken into an offset in _joinParam. pos -1 points just
        // before the token. The result is clamped at 0.
        int leftPadding = _joinParam.length() - unparsedTokens.length() - currentToken.length() + pos;
        return Math.max(leftPadding, 0);
    }
    
    private void _parseJoinPart(String joinPart)
    {
        // The first '%' separates key and join field. Without one, the join goes through id_dv.
        int i = joinPart.indexOf(JoinHelper.JOIN_FIELD_SEPARATOR);
        if (i != -1)
        {
            _joinParts.add(joinPart.substring(0, i));
            _joinFields.add(joinPart.substring(i + 1));
        }
        else
        {
            _joinParts.add(joinPart);
            _joinFields.add(IndexingConstants.ID_DOCVALUES_FIELD);
        }
    }
    
    private boolean _parseNestedQuery(String token, String tokenBefore) throws SyntaxError
    {
        // Each unescaped '[' inside the query pairs with one ']', so the closer is the (n + 1)-th
        // ']'. In "x:[1 TO 2]]" one '[' is counted and the final ']' closes. The '[' left open by
        // earlier pieces count too.
        int nbToSkip = _unescapedCount(token, '[') + (tokenBefore != null ? _unescapedCount(tokenBefore, '[') - _unescapedCount(tokenBefore, ']') : 0);
        int closingIndex = _unescapedIndexOf(token, ']', nbToSkip);
        
        // We can have a query(ies) in the query, thus we may have some '[' found before the first '['
        if (closingIndex != -1 && closingIndex == token.length() - 1)
        {
            // We have "]->key(...)". But no other square brackets
            // We know we have just seen the whole nested query
            String tokenWithoutClosingBracket = token.substring(0, token.length() - 1);
            String nestedQuery = (tokenBefore != null ? tokenBefore + tokenWithoutClosingBracket : tokenWithoutClosingBracket);
            // Stored without the enclosing brackets, together with any text accumulated from
            // earlier pieces.
            _nestedQueries.add(nestedQuery);
            return true;
        }
        else if (closingIndex != -1)
        {
            // We have "]something" whereas After the ']' we want a -> or nothing => error
            throw new SyntaxError(_syntaxErrorMessageCharAfterClosingBracket(token, closingIndex));
        }
        else
        {
            // No closer in this piece. The caller keeps accumulating pieces.
            return false;
        }
    }
    
    private String _syntaxErrorMessageCharAfterClosingBracket(String currentToken, int closingBracketIndex)
    {
        String firstLineMsg = "Syntax error with join. The ']' character must be followed by either the join separator '->', either the end of the whole join path:";
        return _syntaxErrorMessage(firstLineMsg, _computePadding(currentToken, closingBracketIndex));
    }
    
    private String _syntaxErrorMessage(String firstLineMsg, int leftPadding)
    {
        String secondLinePrefix = "in join ";
        int nbSpaces = secondLinePrefix.length() + leftPadding; 
        // "in join " is 8 characters long, so a padding of 3 puts '^' at column 11, under
        // character 3 of _joinParam.
        String thirdLineMsg = StringUtils.leftPad("^", nbSpaces + 1);
        return firstLineMsg + "\n" + secondLinePrefix + _joinParam + "\n" + thirdLineMsg;
    }
}
