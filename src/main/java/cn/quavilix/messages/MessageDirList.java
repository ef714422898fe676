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
		
		List<MessageItem> fileList = new ArrayList<MessageItem>();
		int count = 0;
		
		{
			MessageItem folderF = new MessageItem();
			folderF.title  = "文件夹模式";
			folderF.url  = "-#-#-";
			folderF.msgId  = ""+(count++);
			fileList.add(folderF);
			
			MessageItem smsN = new MessageItem();
			smsN.title  = "未读短信";
			smsN.number = countMessages("unread");
			smsN.url  = "listtype=folder&value=unread";
			smsN.msgId  = ""+(count++);
			fileList.add(smsN);
			
			MessageItem smsI = new MessageItem();
			smsI.title  = "收件箱";
			smsI.number = countMessages("inbox");
			smsI.url  = "listtype=folder&value=inbox";
			smsI.msgId  = ""+(count++);
			fileList.add(smsI);
			
			MessageItem smsO = new MessageItem();
			smsO.title  = "已发送";
			smsO.number = countMessages("sent");
			smsO.url  = "listtype=folder&value=sent";
			smsO.msgId  = ""+(count++);
			fileList.add(smsO);
			
			MessageItem smsD = new MessageItem();
			smsD.title  = "全部短信";
			smsD.number = countMessages("all");
			smsD.url  = "listtype=folder&value=all";
			smsD.msgId  = ""+(count++);
			fileList.add(smsD);
			
			MessageItem folderT = new MessageItem();
			folderT.title  = "会话模式(最近8个)";
			folderT.url  = "-#-#-";
			folderT.msgId  = ""+(count++);
			folderT.number  = 0;
			fileList.add(folderT);
			
			//query the outlines of sms
			String[] projection = new String[] { 
					"substr(address,-11,20) "  
					+ ", count(_id) as num "};
						
			String selection = "type<3 ) group by ("+ " substr(address,-11,20) ";
			Cursor cur = getContentResolver().query(smsUri, projection, selection, 
					null, "date desc limit 0, 8 ");
			
			if (cur!=null)
			{
				while (cur.moveToNext()) 
				{
			
					String address = cur.getString(0);
					if (TextUtils.isEmpty(address) || !isPhoneNumber(address)){
						continue;
					}
					int num = cur.getInt(1);
					Log.d("messages", "-------address="+address+",num="+num);
					 
					
					MessageItem item = new MessageItem();
					String name = lookupContactName(address);
					item.title = (TextUtils.isEmpty(name)?address.trim():name);
					item.number = num;//this number ,mean how many sms includes
					item.url = "listtype=contact&value="+address;
					item.phone = address;
					item.msgId = ""+(count++);
	
					fileList.add(item);
				}
				try {
					cur.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		String json = JSONValue.toJSONString(fileList);
		out.print("{\"cata\":"+json+"}");
		out.flush();
	}

}
