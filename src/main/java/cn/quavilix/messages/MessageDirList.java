/*
 * Serves the navigation list as JSON {"cata":[...]}: a header row, four folder entries with live
 * message counts, a second header row, then up to eight conversation entries grouped by the last
 * eleven characters of the address. One counter hands out sequential msgIds, so ids are unique and
 * ordered across headers, folders and conversations. Each url field holds the query string a
 * client sends to MessageList to open that folder or contact. Header rows carry "-#-#-" as their
 * url instead of a query.
 */
package cn.quavilix.messages;

import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import cn.quavilix.messages.json.MessageItem;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.simple.JSONValue;

public class MessageDirList extends BaseServlet {
	
	private static final long serialVersionUID = 1L;
    
	public MessageDirList() {
		super();
	}

	public void doPost(HttpServletRequest request,HttpServletResponse response) throws IOException {
		
		doGet(request, response);
    }

	@SuppressWarnings("unchecked")
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
	   
		response.setCharacterEncoding("utf-8");// 设置将字符以"UTF-8"编码输出到客户端浏览器
		response.setContentType("application/json;charset=utf-8"); // 通过设置响应头控制浏览器以UTF-8的编码显示数据
		response.setStatus(HttpServletResponse.SC_OK);
		PrintWriter out = response.getWriter();
		
		String rf = request.getParameter("rf");//maybe null
		
		List<MessageItem> items = new ArrayList<MessageItem>();
		// Post-incremented for each added item, so msgIds start at "0" for the first header.
		// Skipped conversation rows use no id.
		int count = 0;
		
		{
			MessageItem folderHeader = new MessageItem();
			folderHeader.title  = "文件夹模式";
			folderHeader.url  = "-#-#-";
			folderHeader.msgId  = ""+(count++);
			items.add(folderHeader);
			
			MessageItem unread = new MessageItem();
			unread.title  = "未读短信";
			unread.number = countMessages("unread");
			unread.url  = "listtype=folder&value=unread";
			unread.msgId  = ""+(count++);
			items.add(unread);
			
			MessageItem inbox = new MessageItem();
			inbox.title  = "收件箱";
			inbox.number = countMessages("inbox");
			inbox.url  = "listtype=folder&value=inbox";
			inbox.msgId  = ""+(count++);
			items.add(inbox);
			
			MessageItem sent = new MessageItem();
			sent.title  = "已发送";
			sent.number = countMessages("sent");
			sent.url  = "listtype=folder&value=sent";
			sent.msgId  = ""+(count++);
			items.add(sent);
			
			MessageItem all = new MessageItem();
			all.title  = "全部短信";
			all.number = countMessages("all");
			all.url  = "listtype=folder&value=all";
			all.msgId  = ""+(count++);
			items.add(all);
			
			MessageItem conversationHeader = new MessageItem();
			conversationHeader.title  = "会话模式(最近8个)";
			conversationHeader.url  = "-#-#-";
			conversationHeader.msgId  = ""+(count++);
			conversationHeader.number  = 0;
			items.add(conversationHeader);
			
			//query the outlines of sms
			String[] projection = new String[] { 
					"substr(address,-11,20) "  
					+ ", count(_id) as num "};
						
			// The selection closes the provider's WHERE parenthesis and appends a GROUP BY, so num
			// counts messages per eleven-character address key and rows with type 3 or higher are
			// left out. The sort string "date desc limit 0, 8" keeps at most eight groups.
			String selection = "type<3 ) group by ("+ " substr(address,-11,20) ";
			Cursor cur = getContentResolver().query(smsUri, projection, selection, 
					null, "date desc limit 0, 8 ");
			
			if (cur!=null)
			{
				while (cur.moveToNext()) 
				{
			
					String address = cur.getString(0);
					// Groups whose key is empty or not a phone number are dropped, so fewer than
					// eight conversations may be listed.
					if (TextUtils.isEmpty(address) || !isPhoneNumber(address)){
						continue;
					}
					int num = cur.getInt(1);
					Log.d("messages", "-------address="+address+",num="+num);
					 
					
					MessageItem item = new MessageItem();
					String name = lookupContactName(address);
					// Falls back to the trimmed address when no contact name is found.
					item.title = (TextUtils.isEmpty(name)?address.trim():name);
					item.number = num;//this number ,mean how many sms includes
					// The value is the eleven-character key; MessageList matches it with like
					// '%value%', so it still finds addresses that carry a longer prefix.
					item.url = "listtype=contact&value="+address;
					item.phone = address;
					item.msgId = ""+(count++);
	
					items.add(item);
				}
				try {
					cur.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		String json = JSONValue.toJSONString(items);
		// The list is wrapped in an object under the key "cata" rather than returned as a bare
		// array.
		out.print("{\"cata\":"+json+"}");
		out.flush();
	}

}
