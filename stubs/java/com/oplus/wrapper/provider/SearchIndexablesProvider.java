// Stand-in for the vendor wrapper of the Settings search-index provider
// (com.oplus.wrapper.provider.SearchIndexablesProvider): Android's own
// android.provider.SearchIndexablesProvider does the work.
package com.oplus.wrapper.provider;

public abstract class SearchIndexablesProvider extends android.provider.SearchIndexablesProvider {
}
