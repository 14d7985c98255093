// Stand-in for the AI unit download core's command type (com.oplus.aiunit.download.core.Command):
// the type a DownloadTask carries; the callers use none of its members.
package com.oplus.aiunit.download.core;

public interface Command {
}
