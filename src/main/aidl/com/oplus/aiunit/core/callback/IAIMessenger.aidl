// Stand-in for the AI unit SDK's stream channel (com.oplus.aiunit.core.callback.IAIMessenger): the
// unit sends each packet of a streamed answer to the client through it.
package com.oplus.aiunit.core.callback;

import com.oplus.aiunit.core.FramePackage;

interface IAIMessenger {
    int send(in FramePackage fp);
}
