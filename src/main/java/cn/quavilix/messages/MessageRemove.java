/*
 * Servlet that deletes SMS rows through the inherited contentResolver and smsUri, chosen by the
 * deletetype parameter: "id" for a comma-separated list of row ids, "contact" for a phone number,
 * or "folder" for all, unread, inbox or sent. It replies "1" on success and "-1" when a parameter
 * is missing or unknown, or when an id delete removes nothing. GET is handled exactly as POST.
 */
package cn.quavilix.messages;

import android.database.sqlite.SQLiteException;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MessageRemove extends BaseServlet {
	private static final long serialVersionUID = 1L;

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		// 解决中文乱码问题
		response.setCharacterEncoding("utf-8");
		response.setContentType("application/json;charset=utf-8");
		response.setStatus(HttpServletResponse.SC_OK);
		PrintWriter out = response.getWriter();
		String deleteType = request.getParameter("deletetype");
		String value = request.getParameter("value");
		Log.d("messages", "deleteType=" + deleteType + ",value=" + value);
		if (TextUtils.isEmpty(deleteType) || TextUtils.isEmpty(value))
		{
			out.print("-1");
		}
		else
		{
			if ("contact".equalsIgnoreCase(deleteType) || "folder".equalsIgnoreCase(deleteType) || "id".equalsIgnoreCase(deleteType))
			{
				if ("id".equalsIgnoreCase(deleteType))
				{// id：1,2,3,
					// Commas are removed only for the digit check: "1,2,3," becomes "123" and
					// passes. "SMS_D_2" fails and goes to deleteBySmsType, which compares the
					// whole value, so a list such as "SMS_D_1,SMS_D_2" matches no type and deletes
					// every message.
					String v = value.replaceAll(",", "").trim();
					if (!TextUtils.isDigitsOnly(v))
					{// SMS_D_1,SMS_D_2,SMS_D_3
						Log.d("messages", "deleteType is ------ id ----- ,but the  value is folder,it is :" + value);
						/**
						 * 非数字的 value 按 folder 处理：SMS_D_1(unread),SMS_D_2(inbox),SMS_D_3(sent) 按类型删除，其他情况删除所有短信
						 */
						deleteBySmsType(value, out);
						return;
					}
					String id = value;
					if (id.endsWith(","))
					{
						// "1,2,3," becomes "_id in (1,2,3)".
						id = id.substring(0, id.length() - 1);
					}
					int result;
					try
					{
						result = contentResolver.delete(smsUri, "_id in (" + id + ")", null);
					} catch (SQLiteException ex)
					{
						// A SQL error counts as zero rows deleted, so the client gets "-1".
						result = 0;
					}
					if (result != 0)
					{
						out.print("1");
						out.flush();
						return;
					}
					else
					{
						Log.d("messages", "deleteMsg failed");
						out.print("-1");
						return;
					}
				}
				else if ("contact".equalsIgnoreCase(deleteType))
				{
					if (!TextUtils.isDigitsOnly(value))
					{
						Log.d("messages", "deleteType is ------ contact ----- ,but the  value is not digit,it is :" + value);
						out.print("-1");
						return;
					}
					String phoneNumber = value;
					try
					{
						phoneNumber = lastDigits(phoneNumber);
						// The pattern '%number' matches every stored address that ends with the
						// normalized number, so prefixed forms of the same number are removed too.
						contentResolver
								.delete(smsUri, "address like '%" + phoneNumber + "'", null);
						out.print("1");
						out.flush();
						return;
					} catch (SQLiteException ex)
					{
						// Errors are still reported as "1" for contact deletes.
						out.print("1");
						out.flush();
						return;
					}
				}
				else if ("folder".equalsIgnoreCase(deleteType))
				{// all,unread,inbox,sent
					if ("all".equalsIgnoreCase(value) || "unread".equalsIgnoreCase(value) || "inbox".equalsIgnoreCase(value) || "sent".equalsIgnoreCase(value))
					{
						deleteBySmsType(value, out);
					}
					else
					{
						Log.d("messages", "deleteType is ------ folder ----- ,but the  value is not in (all、unread、inbox、sent),it is :" + value);
						out.print("-1");
						return;
					}
				}
			}
			else
			{
				Log.d("messages", "deleteType is not in(contact/folder/id),it is :" + deleteType);
				out.print("-1");
				return;
			}
		}
	}

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		doPost(request, response);
	}

	/**
	 * 按短信类型删除
	 */
	private static void deleteBySmsType(String value, PrintWriter out)
	{
		// Stays null for "all" and any other unmatched value; a null where clause removes every
		// row of smsUri.
		String folder_where = null;
		if ("SMS_D_2".equalsIgnoreCase(value) || "inbox".equalsIgnoreCase(value))
		{
			folder_where = "type=1";
		}
		else if ("SMS_D_3".equalsIgnoreCase(value) || "sent".equalsIgnoreCase(value))
		{
			folder_where = "type=2";
		}
		else if ("SMS_D_1".equalsIgnoreCase(value) || "unread".equalsIgnoreCase(value))
		{
			// Unread uses the read column rather than a type, so it spans inbox and sent.
			folder_where = "read=0";
		}
		// 其他情况，比如all 则是删除所有短信
		contentResolver.delete(smsUri, folder_where, null);
		out.print("1");
		out.flush();
	}
}
