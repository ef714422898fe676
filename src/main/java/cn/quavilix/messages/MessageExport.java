/*
 * Exports selected messages as a downloadable text file. A selection is chosen from the type
 * parameter, buildExportText renders a header line plus one line per message, and a
 * MessageExportThread writes that text under messagesDir and exposes the result in filePath. The
 * request thread joins the writer before streaming the file back as an attachment. Any failure
 * answers "-1" instead of a file.
 */
package cn.quavilix.messages;

import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import cn.quavilix.messages.json.ExportRecord;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.URLEncoder;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MessageExport extends BaseServlet
{
	private static final long serialVersionUID = 1L;
	
	public MessageExport()
	{
		super();
	}
	
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		
		// 设置将字符以"UTF-8"编码输出到客户端浏览器
		response.setCharacterEncoding("utf-8");
		response.setContentType("application/octet-stream;charset=utf-8"); // 通过设置响应头控制浏览器以UTF-8的编码显示数据
		response.setStatus(HttpServletResponse.SC_OK);
		
		String type = request.getParameter("type");
		// A missing type answers "-1" under the octet-stream content type already set.
		if (TextUtils.isEmpty(type))
		{
			Log.d("messages", "export messages error,the type is null;type="+type);
			PrintWriter out = response.getWriter();
			out.print("-1");
			out.flush();
			return;
		}
		
		String selection = "";
		if ("all".equalsIgnoreCase(type))
		{
			selection = "1 = 1";
		}else if ("unread".equalsIgnoreCase(type))
		{
			selection = "read = 0 ";
		}else if ("inbox".equalsIgnoreCase(type))
		{
			selection = "type = 1 ";
		}else if ("sent".equalsIgnoreCase(type))
		{
			selection = "type = 2 ";
		}else{
			// Any other type is treated as an address fragment. Single quotes are doubled so the
			// value stays inside the SQL string literal; for example, type "138" exports every
			// message whose address contains 138.
			selection = "address like '%"+type.replace("'", "''")+"%'";
		}
		String text = buildExportText(selection);
		//write the text into a file in a background thread
		MessageExportThread thread = new MessageExportThread(
				messagesDir, text,context, type);
		thread.start();
		try{
			// join waits for the writer, so filePath reflects its outcome before it is read below.
			thread.join();
		}catch(InterruptedException e){
			Log.e("ex", "--InterruptedException "+e);
			// When interrupted, the method returns with only the status and headers set.
			return;
		}
		
		try 
		{
			if (thread.filePath == null)
			{
				throw new IOException("the export file could not be written");
			}
			File file = new File(thread.filePath);
			
			response.addHeader("content-type", "application/octet-stream;charset=utf-8");
			// The file name is URL-encoded so non-ASCII names survive in the header.
			response.addHeader("Content-Disposition", "attachment;filename=\""  + URLEncoder.encode(file.getName(), "utf-8") + "\"");
			
			InputStream inp = new FileInputStream(file);
			ServletOutputStream out = response.getOutputStream();
			// The file is copied in 1 KB chunks, flushing after each one, so the whole file is
			// never held in memory twice.
			byte[] buff = new byte[1024];
			int rd = -1;
			while ((rd = inp.read(buff)) != -1)
			{
				out.write(buff, 0, rd);
				out.flush();
			}
			inp.close();
			out.close();
		} catch (IOException e)
		{
			// Any I/O failure here, including a null filePath, switches the content type to JSON
			// and answers "-1".
			Log.e("ex", "e="+e+"in messages");
			response.setContentType("application/json;charset=utf-8"); 
			PrintWriter out = response.getWriter();
			out.print("-1");
			out.flush();
			return;
			
		}

	}

	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		doPost(request, response);
	}
	
	private String buildExportText(String selection) 
	{
		// The whole export is built in memory before anything is written, and each line ends with
		// CRLF.
		StringBuffer text = new StringBuffer();
		
		ExportRecord firstRecord = new ExportRecord();
		firstRecord.index="序号";
		firstRecord.phone="电话号码";
		firstRecord.contact="联系人";
		firstRecord.status="已读|未读";
		firstRecord.type = "发送|接收";
		firstRecord.body = "短信内容";
		firstRecord.date = "短信时间";
		
		text.append(firstRecord.toLine());
		text.append("\r\n");
		
		 // Sorted newest first by _id, using BaseServlet.columns, so the cursor indexes below are
		 // the zero-based ones listed there.
		 Cursor cur = contentResolver.query(smsUri, columns, 
		 			selection, null, "_id desc");

		 if (cur != null) 
		 {
			 int count  = cur.getCount();
			 if (cur.moveToFirst())
			 {
				 // The loop walks by position, so the index field is the 1-based row number; the
				 // third row gets "3".
				 for (int i=0;i<count;i++)
				 {
					 cur.moveToPosition(i);
					 
					 ExportRecord record = new ExportRecord();
					 String thread = cur.getString(1);
					 String address = cur.getString(2);
					 if (TextUtils.isEmpty(address)){
						 // A message with no address takes its address from its thread.
						 address = getAddressByThread(thread);
					 }
					 record.index=(i+1)+"";
					 record.phone=lastDigits(address);
					 String name = lookupContactName(address);
					 if (TextUtils.isEmpty(name))
					 {
						 name = "";
					 }
					 // Commas become full-width commas and newlines become a full-width stop, so a
					 // name adds no ASCII comma or line break to its line.
					 name = name.replaceAll(",", "，");
					 name = name.replaceAll("\n", "。");
					 record.contact=name;
					 // A read value of "1" gets the read label and anything else gets unread. Type
					 // 1 means received, 2 means sent, and other values are kept as they are.
					 record.status="1".equals(cur.getString(7)) ? "已读" : "未读";
					 String type = cur.getString(6);
					 record.type = "1".equals(type) ? "接收" : "2".equals(type) ? "发送" : type;
					
					 String body = cur.getString(5);
					 // Bodies get the same comma rule; CR and LF become spaces, and straight
					 // quotes become a curly quote.
					 body = body.replaceAll(",", "，");
					 body = body.replaceAll("\r|\n", " ");
					 body = body.replaceAll("\"|'", "“");
					 
					 record.body = body;
					
					 record.date = formatDate(cur.getLong(4));
					 text.append(record.toLine());
					 text.append("\r\n");
				 }
			 }
			 cur.close();
		 }
		 return text.toString();
	}
	

	

}
