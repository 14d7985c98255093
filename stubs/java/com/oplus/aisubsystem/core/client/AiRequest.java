// Stand-in for the AI subsystem SDK's inference request (com.oplus.aisubsystem.core.client.AiRequest)
// and its builder (AiRequest.b): the parameters set on the builder travel in the request's frame.
package com.oplus.aisubsystem.core.client;

import com.oplus.aiunit.core.FramePackage;
import com.oplus.aiunit.core.ParamPackage;

public class AiRequest {
    private final FramePackage mFramePackage = new FramePackage();

    public FramePackage getFramePackage() {
        return mFramePackage;
    }

    public static class b {
        private final ParamPackage mParamPackage = new ParamPackage();

        public ParamPackage getParamPackage() {
            return mParamPackage;
        }

        protected <T extends AiRequest> T buildRequest(Class<T> type) {
            T request;
            try {
                request = type.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            mParamPackage.copyTo(request.getFramePackage());
            return request;
        }
    }
}
