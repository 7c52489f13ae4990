/*
 * Called on the watchdog thread after its file's modification time changes.
 */
package com.brivavex.tools.watchdog;

import java.io.File;

public interface ConfigFileChangedListener {

	void fileChanged(File file);
}
