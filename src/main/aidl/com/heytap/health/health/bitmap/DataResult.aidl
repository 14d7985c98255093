// Stand-in: the health bitmap service's result, a parcelable (stubs/java/com/heytap/health/health/bitmap/DataResult.java).
package com.heytap.health.health.bitmap;

parcelable DataResult;
