/*
 * Parses one comma-separated export line and inserts it into the SMS provider, reusing the
 * conversation thread of its address when one exists. The static resolver must be assigned before
 * importMessage is called. Field 0 is ignored, fields 1 to 3 are address, body and date, and
 * fields 4 and 5 are Chinese labels turned into type and read codes.
 */
package cn.quavilix.messages;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

public final class MessageImporter {

	/**
	 * Import message SMS / MMS entry.
	 * 
	 * @param source
	 */
	public static void importMessage(String source) {
		// Limit -1 keeps trailing empty fields, so a line ending in commas still reaches index 6;
		// a line with fewer than seven fields throws ArrayIndexOutOfBoundsException.
		String[] fields = source.split(",", -1);
		String address = fields[1];
		String body = fields[2];
		String date = fields[3];
		String type = "";
		String read = "";
		// "发送" (sent) becomes type 2, "接收" (received) type 1, anything else 0; below, "已读" gives
		// read "1", "未读" gives "0", anything else "3".
		if ("发送".equalsIgnoreCase(fields[4])) {
			type = "2";// int type 0=all,1=inbox,2=sent,3=drafts,4=outbox,5=failed,6=queued
		} else if ("接收".equalsIgnoreCase(fields[4])) {
			type = "1";
		} else {
			type = "0";
		}
		if ("已读".equalsIgnoreCase(fields[5])) {
			read = "1";
		} else if ("未读".equalsIgnoreCase(fields[5])) {
			read = "0";
		} else {
			read = "3";
		}
		"我".equalsIgnoreCase(fields[6]);
		String[] thread_id = new String[] { "-1", "old" };
		// 使用 address 查询数据库，如果有结果直接插入，如果发送的消息 ，发完后直接取 thread 属性。
		Cursor csr = resolver.query(BaseServlet.smsUri, new String[] { "thread_id" }, "address = ? and type in (1,2)", new String[] { address }, "_id limit 0,1");
		Cursor csr_new = null;
		if (csr != null && csr.moveToNext())
		{
			String th_id = csr.getString(0);
			Log.d("messages", "old_thread_id=" + th_id + " on address2=" + address);
			thread_id[0] = th_id;
			thread_id[1] = "OLD";
			csr.close();
		} else
		{
			// No earlier conversation: the message is inserted with no thread_id so the provider
			// assigns one, and the re-query only records it as NEW. The NEW branch below then
			// returns, which keeps the message from being inserted a second time.
			Uri uri = insertMessage(address, body, date, type, read, "-1");// 先随便插入
			csr_new = resolver.query(BaseServlet.smsUri, new String[] { "thread_id" }, "address = ? and type in (1,2)", new String[] { address }, "_id limit 0,1");
			if (csr_new.moveToNext() && !csr_new.isNull(0))
			{
				String th_id = csr_new.getString(0);
				Log.d("messages", "new_uri_msg=" + uri + ",new_thread_id=" + th_id + " on address2=" + address);
				thread_id[0] = th_id;
				thread_id[1] = "NEW";
			}
		}
		if (csr != null)
		{
			csr.close();
		}
		if (csr_new != null)
		{
			csr_new.close();
		}
		if ("NEW".equalsIgnoreCase(thread_id[1]))
		{// 已经存在 于数据库 并插入新的 短信信息，所以退出
			return;
		} else if ("OLD".equalsIgnoreCase(thread_id[1]))
		{// 按已有的 thread 插入
			Log.d("messages", "thread_id=" + thread_id[0] + ",address=" + address + ",body=" + body + ",date=" + date + ",read=" + read + ",type=" + type);
			Uri u = insertMessage(address, body, date, type, read, thread_id[0]);
			Log.d("messages", "u=" + u);
		} else
		{// 执行失败 ，退出
			Log.d("messages", "old but thread is -1");
			return;
		}

	}

	private static Uri insertMessage(String address, String body, String time, String type, String read, String thread) {
		// [ description ] execute insert message table.
		// [ side effects ] This method returns the inserted message uri.
		ContentValues param = new ContentValues();
		// "-1" means no thread is known, so thread_id is left out of the row.
		if (!"-1".equalsIgnoreCase(thread))
		{
			param.put("thread_id", thread);
		}
		param.put("address", address);
		param.put("body", body);
		param.put("read", read);
		param.put("type", type);
		param.put("date", BaseServlet.parseDate(time));

		Uri ret = resolver.insert(BaseServlet.smsUri, param);
		return ret;
	}

	/**
	 * Shared by every call; stays null until the caller assigns it.
	 */
	public static ContentResolver resolver = null;
}
