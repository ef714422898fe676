/*
 * Returns one page of messages as JSON {"mata":[...]} for three list types: search (body contains
 * value), folder (all, unread, inbox, sent) and contact (address contains value). The st parameter
 * is a zero-based page number with 50 messages per page, applied as a limit clause appended to the
 * sort order. Each row becomes a ContactDetail with contact name, last eleven address characters,
 * formatted date and an icon chosen by type. After a contact page has been written, that contact's
 * messages are marked read.
 */
package cn.quavilix.messages;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import cn.quavilix.messages.json.ContactDetail;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.simple.JSONValue;

public class MessageList extends BaseServlet
{
	private static final long serialVersionUID = 1L;

	 /**
	  * Returned for a rejected parameter or a missing cursor, so the client always gets a JSON
	  * object with a "mata" array.
	  */
	 private static String emptyResult ="{\"mata\":[]}";

	public MessageList()
	{
		super();
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException
	{

		doGet(request, response);
	}

	@SuppressWarnings("unchecked")
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException
	{

		response.setCharacterEncoding("utf-8");// 设置将字符以"UTF-8"编码输出到客户端浏览器
		response.setContentType("application/json;charset=utf-8"); // 通过设置响应头控制浏览器以UTF-8的编码显示数据
		response.setStatus(HttpServletResponse.SC_OK);
		PrintWriter out = response.getWriter();

		String listtype = request.getParameter("listtype");
		String value = request.getParameter("value");
		String rf = request.getParameter("rf");
		String st = request.getParameter("st");
		if (TextUtils.isEmpty(st)){
			st = "0";
		}
		
		int pageSize = 50;
		// A non-numeric st throws NumberFormatException. For example, st=2 gives "date desc limit
		// 100,50", which is messages 101 to 150 by date.
		int index = Integer.parseInt(st);
		String ORDER_BY = "date desc limit "+(index*pageSize)+","+pageSize;
		String ORDER_BY_DESC = "date desc limit "+(index*pageSize)+","+pageSize;
		
		Log.d("messages", "listtype=" + listtype + ",value=" + value + ",rf="
				+ rf  + ",st=" + st + ",ORDER_BY=" + ORDER_BY);
		
		Log.d("messages", "listtype=" + listtype + ",value=" + value + ",rf="
				+ rf  + ",st=" + st + ",ORDER_BY_DESC=" + ORDER_BY_DESC);
		
		if (!"contact".equalsIgnoreCase(listtype)
				&& !"folder".equalsIgnoreCase(listtype)
				&&  !"search".equalsIgnoreCase(listtype))
		{
			Log.e("messages", "listType is not in(contact/folder),it is :"
					+ listtype);
			out.print(emptyResult);
			return;
		}
		
		
		if("search".equalsIgnoreCase(listtype)){//search
			Log.d("messages", "---here is search---");
			List<ContactDetail> ms = new ArrayList<ContactDetail>();
			
				Cursor cur = searchBody(value,ORDER_BY_DESC);
				while (cur.moveToNext()) 
				{
					// Rows with a null _id are skipped. Unlike folder and contact rows, search
					// rows keep addresses that are not phone numbers and fall back to the thread's
					// address.
					if (!cur.isNull(0)){
						ContactDetail mc = new ContactDetail();
						
						String thread = cur.getString(1);
						String address = cur.getString(2);
						
						if (TextUtils.isEmpty(address)){
							address = getAddressByThread(thread);
						}
						
						mc.id = cur.getString(0);
						mc.name = lookupContactName(address);
						mc.type = cur.getString(6);
						int type = cur.getInt(6);
						String phone = lastDigits(address);
						// Only types 1 and 2 set an icon; any other type leaves it unset.
						if (type ==1){
							mc.icon ="ct_df_ic_me.png";
						}
						if (type ==2){
							mc.icon ="ic_df_ms.png";
						}
						mc.address = phone;
						mc.position = "";
						
						mc.date = formatDate(cur.getLong(4));
						mc.body = cur.getString(5);
						mc.read = cur.getString(7);
	
						ms.add(mc);
					}

				}
				cur.close();
			
			String json = JSONValue.toJSONString(ms);
			out.print("{\"mata\":"+json+"}");
			out.flush();
			return;
		}
		
		List<ContactDetail> ms = new ArrayList<ContactDetail>();

		// query the messages of one contact or folder
		Cursor cur = null;
		if ("contact".equalsIgnoreCase(listtype))
		{
			// The value must pass isPhoneNumber before it is placed in the like pattern.
			if (!isPhoneNumber(value))
			{
				Log
						.e(
								"messages",
								"listType is ------ contact ----- ,but the value is not a phoneNumber,it is :"
										+ value);
				out.print(emptyResult);
				return;
			}
			// columns[2] is the address. A substring match lets the eleven-character key from the
			// navigation list also find addresses with a country prefix.
			cur = contentResolver.query(smsUri, columns, columns[2] + " like '%"
					+ value + "%'", null, ORDER_BY);

		} else if ("folder".equalsIgnoreCase(listtype))
		{
			if (!("all".equalsIgnoreCase(value)
					|| "unread".equalsIgnoreCase(value)
					|| "inbox".equalsIgnoreCase(value) || "sent"
					.equalsIgnoreCase(value)))
			{
				Log
						.e(
								"messages",
								"listType is ------ folder ----- ,but the  value is not in (all、unread、inbox、sent),it is :"
										+ value);
				out.print(emptyResult);
				return;
			}
			// value has already been checked against the four folder names, so queryFolder only
			// receives a name it maps to a known selection or sub-path.
			cur = queryFolder(value,ORDER_BY_DESC);
		}

		if (cur != null)
		{
			while (cur.moveToNext())
			{
				ContactDetail mc = new ContactDetail();
				String address = cur.getString(2);
				// Folder and contact pages drop rows with an empty or non-phone address, so a page
				// can hold fewer than 50 entries even when more messages exist.
				if (TextUtils.isEmpty(address) || !isPhoneNumber(address) ){
					continue;
				}
				mc.id = cur.getString(0);
				mc.name = lookupContactName(address);
				mc.type = cur.getString(6);
				int type = cur.getInt(6);
				String phone = lastDigits(address);
				if (type ==1){
					mc.icon ="ct_df_ic_me.png";
				}
				if (type ==2){
					mc.icon ="ic_df_ms.png";
				}
				mc.address = phone;
				mc.position = "";
				
				mc.date = formatDate(cur.getLong(4));
				mc.body = cur.getString(5);
				mc.read = cur.getString(7);
				
				ms.add(mc);
			}
			cur.close();
		} else
		{
			Log.e("messages", "msgCursor=null");
			out.print(emptyResult);
			return;
		}

		String json = JSONValue.toJSONString(ms);
		out.print("{\"mata\":" + json + "}");
		out.flush();
		
		
		// This runs after the response is flushed, so the returned page still shows the old read
		// flags. The update pattern is anchored to the end of the address ('%value'), unlike the
		// query's '%value%'.
		if ("contact".equalsIgnoreCase(listtype)){
			ContentValues values = new ContentValues();
			values.put("read", "1");
			int count = contentResolver.update(smsUri, values, 
					"address like '%" + value + "'", null);
			Log.d("messages", "update the msg of OneContact to readed, count ="+count);
		}

	}


}
