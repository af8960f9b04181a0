/*
 * Supplies the concrete pieces of a conversation-search results cache: a shared factory that
 * builds one cache per search type, the response class to expect, and a wrapper that turns each
 * raw conversation result into an IMConversationSearchData. The factory lets callers create a
 * cache without naming this class, and the caching itself is handled by IMSearchResultsCache.
 */
package com.torretia.breeze2.ecapi.decor.response;

import com.torretia.breeze2.ecapi.ECAPIRespIMConversationSearch;
import com.torretia.breeze2.ecapi.SLEnums;
import com.torretia.breeze2.ecapi.decor.data.IMConversationSearchData;

public class IMConversationSearchResultsCache extends IMSearchResultsCache<ECAPIRespIMConversationSearch, IMConversationSearchData> {
    public static final IMSearchResultsCache.Factory<IMConversationSearchResultsCache> factory = new IMSearchResultsCache.Factory<IMConversationSearchResultsCache>() {
        @Override
        public IMConversationSearchResultsCache newInstance(SLEnums.IMSearchType searchType) {
            return new IMConversationSearchResultsCache(searchType);
        }
    };

    public IMConversationSearchResultsCache(SLEnums.IMSearchType searchType) {
        super(searchType);
    }

    @Override
    protected Class<ECAPIRespIMConversationSearch> getResultClass() {
        return ECAPIRespIMConversationSearch.class;
    }

    @Override
    protected IMConversationSearchData wrap(ECAPIRespIMConversationSearch conv) {
        return new IMConversationSearchData(conv);
    }
}
