// Stand-in for the AI unit SDK's unit context (com.oplus.aiunit.core.base.AiContext): what the
// input and output slots of a unit are made for (its detector).
package com.oplus.aiunit.core.base;

public interface AiContext {
}
