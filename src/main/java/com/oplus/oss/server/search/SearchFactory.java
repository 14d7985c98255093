package com.oplus.oss.server.search;

import android.os.Bundle;

import com.oplus.oss.bussiness.framework.search.PackageSearchRequestAlt;
import com.oplus.oss.enginecore.exception.IllegalRequestArgumentException;
import com.oplus.oss.enginecore.searchengine.SearchContext;
import com.oplus.oss.enginecore.searchengine.explainvalue.IExtrasInfo;
import com.oplus.oss.enginecore.searchengine.explainvalue.MultiPostingSdkExtrasInfo;
import com.oplus.oss.enginecore.searchengine.explainvalue.SdkExtrasInfo;

/**
 * Factory class for creating SDK search handlers and related components.
 *
 * <p>This factory creates appropriate request parsers, search proxies, result assemblers,
 * and tracking components based on the SDK search version code. It centralizes the
 * assembly of the search pipeline components.
 *
 */
public class SearchFactory {

  /**
   * Creates search context extras information based on the search context.
   *
   * <p>Returns simple extras for page sizes up to 3 or multi-posting extras
   * for larger page sizes.
   *
   * @param context the search context
   * @return appropriate IExtrasInfo implementation
   */
  public static IExtrasInfo createExtrasInfo(SearchContext context) {
    // The bound is inclusive: a page size of 3 gets SdkExtrasInfo, while 4 gets
    // MultiPostingSdkExtrasInfo.
    return context.getPageSize() <= 3 ? new SdkExtrasInfo() : new MultiPostingSdkExtrasInfo();
  }

  /**
   * Creates an SDK search handler for a specific version code.
   *
   * <p>Assembles all necessary components (parser, proxy, assembler, tracker)
   * based on the SDK version and search type.
   *
   * @param sdkSearchVersionCode the SDK search version code (1-5)
   * @param packageName the calling package name
   * @param params the search request parameters
   * @return configured SdkSearchHandler ready to execute searches
   * @throws IllegalRequestArgumentException if version is unsupported
   */
  public static SdkSearchHandler createHandler(int sdkSearchVersionCode, String packageName, Bundle params) {
    // Versions 1 to 4 build the same pipeline and differ only in the version code handed to the
    // handler.
    switch (sdkSearchVersionCode) {
      case 1:
      case 2:
      case 3:
      case 4:
        return new SdkSearchHandler.SdkSearchHandlerBuilder()
            .withVersionCode(sdkSearchVersionCode)
            .withProxy(new DefaultSearchProxy())
            .withParser(new StandardRequestParser(packageName))
            .withAssembler(new DefaultResultAssembler())
            .withTracker(new PackageSearchRequestAlt(packageName, null, params)).build();
      case 5:
        RequestParser parser;
        // The requestType value is compared with the class's simple name, so renaming
        // MixSearchRequest changes which requests match. A missing key yields null and selects the
        // standard parser.
        if (MixSearchRequest.class.getSimpleName().equals(params.getString("requestType"))) {
          parser = new MixRequestParser(packageName);
        } else {
          parser = new StandardRequestParser(packageName);
        }
        return new SdkSearchHandler.SdkSearchHandlerBuilder()
            .withVersionCode(sdkSearchVersionCode)
            .withProxy(new DefaultSearchProxy())
            .withParser(parser)
            .withAssembler(new DefaultResultAssembler())
            .withTracker(new PackageSearchRequestAlt(packageName, null, params)).build();
      // Any other version, including 0 or a negative value, is rejected with error code 2.
      default:
        throw new IllegalRequestArgumentException("unsupported search version code = [" + sdkSearchVersionCode + "]",
            2);
    }
  }

  /**
   * Creates a default SDK search handler for version 3.
   *
   * @param packageName the calling package name
   * @return configured SdkSearchHandler for version 3
   */
  public static SdkSearchHandler createDefaultHandler(String packageName) {
    // No tracker is set, so prepareSearch skips tracker preparation. buildWithoutProcessor is
    // used, yet an assembler is still supplied.
    return new SdkSearchHandler.SdkSearchHandlerBuilder()
        .withVersionCode(3)
        .withProxy(new DefaultSearchProxy())
        .withParser(new StandardRequestParser(packageName))
        .withAssembler(new DefaultResultAssembler())
        .buildWithoutProcessor();
  }
}
