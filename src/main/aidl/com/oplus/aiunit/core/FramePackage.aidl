// Stand-in: the AI unit SDK's message frame, a parcelable (stubs/java/com/oplus/aiunit/core/FramePackage.java).
package com.oplus.aiunit.core;

parcelable FramePackage;
