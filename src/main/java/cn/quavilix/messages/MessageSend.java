/*
 * Servlet that sends one text to one or more numbers and records each sent text in the SMS
 * provider. The number and message parameters are required, and BaseServlet's checkSim and
 * checkNetwork must both pass; otherwise it replies "-1". Once the loop ends it replies "1", even
 * if some numbers were skipped as not well formed.
 */
package cn.quavilix.messages;

import android.content.ContentValues;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MessageSend extends BaseServlet {
	private static final long serialVersionUID = 1L;

	@SuppressWarnings("deprecation")
	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		// 解决中文乱码问题
		response.setCharacterEncoding("utf-8");
		response.setContentType("application/json;charset=utf-8");
		response.setStatus(HttpServletResponse.SC_OK);
		PrintWriter out = response.getWriter();

		String phoneNumber = request.getParameter("number");// 可以是多个号码，逗号分隔
		String message = request.getParameter("message");

		Log.d("messages", "phoneNumber=" + phoneNumber + "|" + "message=" + message);

		if (TextUtils.isEmpty(phoneNumber) || TextUtils.isEmpty(message))
		{
			Log.d("messages", "phoneNumber  or message is null");
			out.print("-1");
		}
		else if (checkSim() == false)
		{// 如果sim不可用，直接返回
			Log.d("messages", "SIM卡不能使用！ ");
			out.print("-1");
		}
		else if (checkNetwork() == false)
		{// 如果网络不可用，直接返回
			Log.d("messages", "network is not Connected ");
			out.print("-1");
		}
		else
		{
			String sendNumber = joinNumbers(phoneNumber);
			Log.d("messages", "sendNumber=" + sendNumber);
			// joinNumbers separates entries with ", ", so every number after the first begins with
			// a space here.
			String[] numbers = sendNumber.split(",");// 将接收到的号码，拆分一下。
			SmsManager smsManager = SmsManager.getDefault();
			for (String number : numbers)
			{
				if (PhoneNumberUtils.isWellFormedSmsAddress(number))
				{
					number = BaseServlet.lastDigits(number);// 规范化号码，用于发送和查询联系人名字
					String content = message;
					// "@#@" is replaced, per recipient, with the contact name found for that
					// number, otherwise with "<^~^>"; content is rebuilt from message each pass so
					// one recipient's name never leaks into the next.
					if (content.contains("@#@")) {
						String contactName = BaseServlet.lookupContactName(number);
						if(contactName != ""){
							
							content = content.replaceAll("@#@", contactName);
						}else {
							content = content.replaceAll("@#@", "<^~^>");
						}
						
					}
					
					// 70 characters is the single-message limit for UCS-2 text; longer text is
					// split by divideMessage and sent as one multipart message.
					if (content.length() < 70)
					{
						smsManager.sendTextMessage(number, null, content, null, null);
					}
					else
					{
						ArrayList<String> messageArray = smsManager.divideMessage(content);
						smsManager.sendMultipartTextMessage(number, null, messageArray, null, null);
					}
					// Records the text as a read row of type 2 (sent) stamped with the current
					// time, using the same normalized number it was sent to.
					ContentValues values = new ContentValues(6);
					values.put("address", number);
					long now = System.currentTimeMillis();
					values.put("date", now);
					values.put("read", 1);
					values.put("body", content);
					values.put("type", 2);

					Uri u = contentResolver.insert(smsUri, values);
					Log.d("messages", "new_message_uri=" + u);
				}
				else
				{
					Log.e("EX", "PhoneNumberUtils.isWellFormedSmsAddress(number)? -- EXCEPTION");
					Log.e("EX", "phoneNumber=" + number);
				}

			}
			out.print("1");
			out.flush();
		}
	}

	/**************************************************
	 * 实现：传入的号码组合中，剔除空字符串和含有空格的元素
	 **************************************************/
	private static String joinNumbers(String phoneNumber)
	{
		// Example: "123,,45 6, 789" splits into "123", "", "45 6" and " 789"; the empty entry and
		// "45 6" (inner space after trim) are dropped, while " 789" stays because trim removes
		// only edge spaces, giving "123,  789".
		List<String> l = new ArrayList<String>();
		for (String number : phoneNumber.split(","))
		{
			if (!TextUtils.isEmpty(number))
			{
				boolean hasSpace = number.trim().contains(" ");
				if (!hasSpace)
				{
					l.add(number);
				}
			}
		}
		return l.toString().replace("[", "").replace("]", "");
	}

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		doPost(request, response);
	}

}
