package com.melrora.util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Appends the lines Logger collects to a file in SdkEnvironment.debugOutputDir.
 */
final class LogCollector {
	private static final String FILE_NAME = "mjsdk_log.txt";

	private static FileWriter writer = null;

	static synchronized void collect(String tag, String msg) {
		try {
			// Opened on first use in append mode, so lines from earlier runs stay in the file.
			if (writer == null) {
				writer = new FileWriter(new File(SdkEnvironment.debugOutputDir, FILE_NAME), true);
			}
			writer.write(tag + ":" + msg + "\n");
		} catch (IOException e) {
			// Not logged: Logger would hand the message straight back here.
		}
	}

	static synchronized void stop() {
		if (writer != null) {
			try {
				writer.close();
			} catch (IOException e) {
				// Nothing left to do with a file that does not close.
			}
			// Cleared so that the next collect opens the file again.
			writer = null;
		}
	}
}
