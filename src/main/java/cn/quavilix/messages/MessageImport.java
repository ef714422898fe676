/*
 * Accepts an uploaded export file, stores it under messagesDir, and replays it line by line into
 * the SMS provider through MessageImporter. The first line is skipped as the header; each later
 * line goes to importMessage. A line that fails with an array-index or SQLite error is logged and
 * skipped rather than ending the import. The response body is "1" on completion and "-1" when no
 * file arrived or reading failed.
 */
package cn.quavilix.messages;

import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.mortbay.fileop.PcFile2Phone;

public class MessageImport extends BaseServlet
{
	private static final long serialVersionUID = 1L;
	   
    public MessageImport() {
        super();
    }

	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		
		response.setCharacterEncoding("utf-8");// 设置将字符以"UTF-8"编码输出到客户端浏览器
		response.setContentType("text/html;charset=utf-8"); // 通过设置响应头控制浏览器以UTF-8的编码显示数据
		response.setStatus(HttpServletResponse.SC_OK);
		PrintWriter out = response.getWriter();
		
		Log.d("messages", "--------MessageImport-------- ");
		
		List<String> fileNames = PcFile2Phone.upload(messagesDir,request,true);

		if (fileNames==null || fileNames.size()==0){
			Log.e("EX", "fileNames==null || fileNames.size()==0");
			out.print("-1");
			return;
		}
		// Only the first returned file name is imported.
		String filePathName = fileNames.get(0);
		
		Log.d("messages", "step-1-ok,filePathName="+filePathName);
		
		BufferedReader bufferedReader = null;
		try
		{
			Uri uri = Uri.parse("file://"+filePathName);

			InputStream fis = contentResolver.openInputStream(uri);
			
			bufferedReader =
                new BufferedReader(new InputStreamReader(fis, "utf-8"));
			
			String inputLine;
			int  lineNumber = 0;
			while ((inputLine = bufferedReader.readLine()) != null) 
			{
				Log.d("messages", "inputLine="+inputLine);
				// lineNumber starts at 0, so only the very first line is skipped.
				if (lineNumber++<1)//pass first line
				{
					continue;
				}
				
				try
				{
					// MessageImporter reads its resolver from a static field, so the field is set
					// before every import call.
					MessageImporter.resolver = getContentResolver();
					MessageImporter.importMessage(inputLine);
				}catch (ArrayIndexOutOfBoundsException e)
				{
					Log.d("messages", "ArrayIndexOutOfBoundsException,pass one message!");
				}catch (SQLiteException e)
				{
					Log.d("messages", "SQLiteException,pass one message!");
				}
			}
			bufferedReader.close();

			Log.d("messages", "-----OK----");

		} catch (Exception e)
		{
			Log.e("messages", "step-2,e="+e);
			if (bufferedReader != null)
			{
				bufferedReader.close();
			}
			out.print("-1");
			return;
		}
		Log.d("messages", "step-2-ok , pls check message on PHONE ");
		out.print("1");
		out.flush();
		
	}

	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		doPost(request, response);
	}
}
