/*
 * Parses a multipart HTTP request with Commons FileUpload and writes each uploaded file, skipping
 * form fields, into the given folder under its base name. It returns the absolute paths actually
 * written.
 */
package org.mortbay.fileop;

import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.FilenameUtils;

/**
 * Saves the files of a multipart upload from the PC into a folder of the phone.
 */
public final class PcFile2Phone {

	/**
	 * @return the absolute paths of the files written, empty when the request holds no file
	 */
	public static List<String> upload(String dir, HttpServletRequest request, boolean overwrite) {
		List<String> paths = new ArrayList<String>();
		if (!ServletFileUpload.isMultipartContent(request)) {
			return paths;
		}
		File folder = new File(dir);
		folder.mkdirs();
		try {
			for (FileItem item : new ServletFileUpload(new DiskFileItemFactory()).parseRequest(request)) {
				// getName drops any directory part the client sent, so every file lands directly
				// in the folder.
				String name = FilenameUtils.getName(item.getName());
				if (item.isFormField() || name == null || name.isEmpty()) {
					continue;
				}
				File file = new File(folder, name);
				// An existing file is skipped unless overwrite is set and deleting it succeeds.
				if (file.exists() && !(overwrite && file.delete())) {
					continue;
				}
				item.write(file);
				paths.add(file.getAbsolutePath());
			}
		} catch (Exception e) {
			// Any failure ends the loop, and files written before it stay in the returned list.
			Log.e("EX", "upload failed, e=" + e);
		}
		return paths;
	}
}
