// Stand-in for the health app's bitmap service interface (com.heytap.health.health.bitmap.
// IBitmapProviderService), bound by HeathBitmapDrawer. The remote side (the health app) is absent
// on a plain device, so the bind fails and the drawer answers with no bitmap.
package com.heytap.health.health.bitmap;

import com.heytap.health.health.bitmap.DataResult;

interface IBitmapProviderService {
    DataResult getBitmapByData(String data);
    DataResult getThemeBitmapByData(String data);
}
