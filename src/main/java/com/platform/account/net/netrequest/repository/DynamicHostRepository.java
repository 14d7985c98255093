/*
 * Fetches the dynamic host configuration with one blocking call through CloudInnerService and
 * unwraps the CoreResponse envelope. An IOException, a non-2xx status or an empty body each ends
 * in a logged null return, so callers must handle null.
 */
package com.platform.account.net.netrequest.repository;

import com.platform.account.net.log.NetLogger;
import com.platform.account.net.netrequest.ServiceFactory;
import com.platform.account.net.netrequest.bean.DynamicHostRequest;
import com.platform.account.net.netrequest.bean.DynamicHostResponse;
import com.platform.account.net.netrequest.service.CloudInnerService;
import com.platform.account.net.netrequest.uc.CoreResponse;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Response;

public class DynamicHostRepository {

    public static DynamicHostResponse fetchDynamicHostConfig(String baseUrl) {
        DynamicHostRequest dynamicHostRequest = new DynamicHostRequest();

        Response<CoreResponse<DynamicHostResponse>> response = null;
        try {
            CloudInnerService cloudInnerService = ServiceFactory.createService(baseUrl, CloudInnerService.class);
            Call<CoreResponse<DynamicHostResponse>> dynamicHostResponseCoreResponseCall=cloudInnerService.getDynamicHostConfig(dynamicHostRequest);
            // execute runs the request on the calling thread and blocks until a response or an
            // IOException arrives, so callers on Android should run this off the main thread.
            response = dynamicHostResponseCoreResponseCall
                .execute();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if(response == null) {
            NetLogger.info("CloudRepository","getDynamicHostConfig, response is null");
            return null;
        }

        NetLogger.info("CloudRepository","getDynamicHostConfig, response = " + response);

        if (response.isSuccessful()) {
            CoreResponse<DynamicHostResponse> responseBody = response.body();
            if (responseBody == null) {
                NetLogger.info("CloudRepository","getDynamicHostConfig, responseBody is null");
                return null;
            }
            NetLogger.info("CloudRepository","getDynamicHostConfig, responseBody = " + response.h());
            // A successful envelope can still carry null data, which is returned unchanged.
            return responseBody.getData();
        }
        return null;
    }
}
