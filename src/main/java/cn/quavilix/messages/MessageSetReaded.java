/*
 * Servlet that sets the read flag on SMS rows whose ids are listed in messageId, using the read
 * parameter or "1" when it is absent. It replies "1" when at least one row changed, and "-1" when
 * the id list is missing, malformed or matches no row.
 */
package cn.quavilix.messages;

import android.content.ContentValues;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MessageSetReaded extends BaseServlet
{
	private static final long serialVersionUID = 1L;

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		// 解决中文乱码问题
		response.setCharacterEncoding("utf-8");
		response.setContentType("application/json;charset=utf-8");
		response.setStatus(HttpServletResponse.SC_OK);
		PrintWriter out = response.getWriter();
		String isread = request.getParameter("read");
		String value = request.getParameter("messageId");
		Log.d("messages",  ",value=" + value);
		if(TextUtils.isEmpty(value)){
			out.print("-1");
		}else{
			if(TextUtils.isEmpty(isread)){
				isread="1";//默认为已读/1， 0未读。
			}
			// Accepts digits separated by single commas with one optional trailing comma, e.g.
			// "4,7," passes and "4, 7" fails.
			if (!value.trim().matches("\\d+(,\\d+)*,?"))
			{
				Log.d("messages", "setType is ------ id ----- :" + value);
				out.print("-1");
				return;
			}else{
				String id = value;
				if (id.endsWith(","))
				{
					// "4,7," becomes "_id in (4,7)".
					id = id.substring(0, id.length() - 1);
				}
				ContentValues values = new ContentValues();
				// Only a missing read is defaulted; any other value is stored as given.
				values.put("read", isread);
				int count = contentResolver.update(smsUri, values, "_id in ("+id+")", null);
				if(count!=0){
					out.print("1");
					out.flush();
					return;
				}else{
					out.print("-1");
				}
				
			}
			
		}

	}
	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		doPost(request, response);
	}

}
