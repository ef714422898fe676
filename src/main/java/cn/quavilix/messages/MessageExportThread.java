/*
 * Writes a string to a timestamped .txt file on a background thread. The constructor makes sure
 * the directory exists and builds filePath, and run writes content to that path. Callers read
 * filePath to learn the outcome: it stays null if the directory cannot be created, and run resets
 * it to null when the write throws an IOException.
 */
package cn.quavilix.messages;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * a thread that writes exported message text to a file.
 * 
 */
public final class MessageExportThread extends Thread {
	/**
	 * Set only by the constructor's success path and cleared by run on failure, so a non-null
	 * value after the thread ends names the written file.
	 */
	public String filePath = null;
	private String directory = "/sdcard";
	private String content = "";
	private String prefix = "";

	/**
	 * Builds the target file path inside the given directory, creating the directory if needed.
	 */
	public MessageExportThread(String directory, String content, Context context, String prefix) {
		this.directory = directory;
		this.content = content;
		this.prefix = prefix;
		// get target file directory
		File file = new File(directory);
		if (!file.exists() || !file.isDirectory() || !file.canRead()) {
			if (!file.mkdirs()) {
				Log.e("EX", "--------mTargetDirectory is error");
				return;
			}
		}
		String time = new SimpleDateFormat("yyyy-MM-dd-HH-mm").format(new Date(System.currentTimeMillis()));
		// Example: prefix "inbox" gives "Message-inbox-yyyy-MM-dd-HH-mm.txt" with the current time
		// filled in, so two exports with the same prefix in the same minute share a name.
		String fileName = "Message" + "-" + prefix + "-" + time + ".txt";
		filePath = directory + "/" + fileName;
		if (TextUtils.isEmpty(filePath)) {
			filePath = null;
			Log.e("EX", "--------mTargetDirectory is error");
			return;
		}
	}

	@Override
	public final void run() {
		try (OutputStream out = new FileOutputStream(filePath)) {
			// getBytes with no argument encodes in the platform default charset.
			out.write(content.getBytes());
			out.flush();
		}
		catch (IOException e) {
			filePath = null;
			Log.e("EX", "---" + e);
		}
	}
}
