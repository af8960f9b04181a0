/*
 * Adapts the generic IM search results cache to call searches. It tells the base class which
 * response class to parse and wraps each result in call search data. Its factory builds instances
 * only for the CALLS search type and throws IllegalStateException for any other type.
 */
package com.torretia.breeze2.ecapi.decor.response;

import com.torretia.breeze2.ecapi.ECAPIRespIMCallsSearch;
import com.torretia.breeze2.ecapi.SLEnums;
import com.torretia.breeze2.ecapi.decor.data.IMCallsSearchData;

public class IMCallsSearchResultsCache extends IMSearchResultsCache<ECAPIRespIMCallsSearch, IMCallsSearchData> {
	public IMCallsSearchResultsCache() {
		super(SLEnums.IMSearchType.CALLS);
	}

	public static final Factory<IMCallsSearchResultsCache> factory = new Factory<IMCallsSearchResultsCache>() {
		@Override
		public IMCallsSearchResultsCache newInstance(SLEnums.IMSearchType type) {
			if (type != SLEnums.IMSearchType.CALLS) {
				throw new IllegalStateException();
			}
			return new IMCallsSearchResultsCache();
		}
	};

	@Override protected Class<ECAPIRespIMCallsSearch> getResultClass() {
		return ECAPIRespIMCallsSearch.class;
	}

	@Override protected IMCallsSearchData wrap(ECAPIRespIMCallsSearch conv) {
		return new IMCallsSearchData(conv);
	}
}
