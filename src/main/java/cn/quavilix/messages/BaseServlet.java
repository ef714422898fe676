package cn.quavilix.messages;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

public class BaseServlet extends HttpServlet{

	private static final long serialVersionUID = 3203085156267153962L;
	/**
	 * Export files and uploaded import files both go here. The static block below creates only the
	 * last directory level, because mkdir does not create missing parents.
	 */
	public static final String messagesDir =Environment.getExternalStorageDirectory().getAbsolutePath()+"/quavilix/messages";
	
	/**
	 * This is static and every subclass's init overwrites it, so all servlets share one resolver.
	 */
	public static ContentResolver contentResolver = null;
	
	public Context context = null;
	
	public static ContentResolver getContentResolver() {
		return contentResolver;
	}
	
	static {
		File dirFile = new File(messagesDir);
		if (!dirFile.exists()) {
			dirFile.mkdir();
		}
	}
	
	@Override
	public void init(ServletConfig config) throws ServletException{
		super.init(config);
		// Both attributes must be set before init runs. The context is dereferenced on the next
		// line, so a missing context attribute makes init throw NullPointerException.
		contentResolver = (ContentResolver)config.getServletContext().getAttribute("org.mortbay.ijetty.contentResolver");
		context = (Context)config.getServletContext().getAttribute("org.mortbay.ijetty.context");
		context.getApplicationInfo();
	}
	
	
	public static final Uri smsUri = Uri.parse("content://sms/");
	
	/**
	 * Returns the row count for the folder, or 0 when the provider gives no cursor; the cursor is
	 * closed before returning.
	 */
	public static int countMessages(String name) {
		Cursor cur ;
		if ("unread".equalsIgnoreCase(name)){
			cur = contentResolver.query(smsUri, null, "read=0", null, null);
		}else if ("all".equalsIgnoreCase(name)){
			cur = contentResolver.query(smsUri, null, "type in (1,2)", null, null);
		}else{
			cur = contentResolver.query(Uri.withAppendedPath(smsUri, name), null, null, null, null);
		}
		if (cur != null) {
			int count = cur.getCount();
			cur.close();
			return count;
		} else {
			return 0;
		}
	}
	
	/**
	 * Cursors built from this projection use zero-based indexes: _id 0, thread_id 1, address 2,
	 * person 3, date 4, body 5, type 6, read 7.
	 */
	public final String[] columns = new String[] { 
			"_id"//1
			,"thread_id"//2
			,"address"//3
			,"person"//4
			,"date"//5
			,"body"//6
			,"type"//7
			,"read" };//8

	/**
	 * The key is bound as a parameter and wrapped in % so that any body containing it matches. The
	 * order string is passed through unchanged, so it may carry a limit clause, as MessageList
	 * does.
	 */
	public final Cursor searchBody(String key , String order) {
    	return contentResolver.query(smsUri, columns, 
    			"body like ?", new String[] {"%"+key+"%"}, order);
    }
	
	/**
	 * Uses the same folder mapping as countMessages but returns the open cursor with the fixed
	 * columns; the caller must close it.
	 */
	public final Cursor queryFolder(String name , String order) {
    	Cursor cur ;
    	if ("unread".equalsIgnoreCase(name)){
			cur = contentResolver.query(smsUri, columns, "read=0", null, order);
		}else if ("all".equalsIgnoreCase(name)){
			cur = contentResolver.query(smsUri, columns, "type in (1,2)", null, order);
		}else{
			cur = contentResolver.query(Uri.withAppendedPath(smsUri, name), columns, null, null, order);
		}
    	return cur;
    }
	
	public static String formatDate(long date) {
			// A new formatter is built on each call because SimpleDateFormat is not thread-safe
			// and servlet requests can run concurrently. The millisecond value is rendered in the
			// device's default time zone.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			return sdf.format(date);
	}
	
	public static long parseDate(String date){
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			// Unparseable input returns the current time instead of throwing, so callers get "now"
			// for a bad date string.
			return sdf.parse(date).getTime();
		} catch (ParseException e) {
			Log.e("messages",	"dateString="+date+",e"+e);
			return System.currentTimeMillis();	
		}
		
	}
	
	/**
	 * @usage check the Phone Network，GPRS,CDMA and so on
	 * @return boolean
	 */
	public final boolean checkNetwork() {
		// Returns true whenever a mobile NetworkInfo exists. Its state is logged but does not
		// change the result.
		boolean result = false;
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null) {
			NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			Log.d("messages", "1-info=" + info);
			if (info != null) {
				Log.d("messages", "2-info.getState()=" + info.getState());
				Log.d("messages", "3-NetworkInfo.State.CONNECTED="
						+ NetworkInfo.State.CONNECTED);
				result = true;
			}
		}
		return result;
	}

	/**
	 * @usage check the Phone state ， android USIM
	 * @return boolean
	 */
	public final boolean checkSim() {
		boolean result = false;
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		// READY and UNKNOWN count as usable; ABSENT and every other state count as not usable.
		int stateMode = tm.getSimState();
		switch (stateMode) {
		case TelephonyManager.SIM_STATE_READY:
			result = true;
			break;
		case TelephonyManager.SIM_STATE_UNKNOWN:
			Log.d("messages", "SIM卡需解锁或状态未知！");
			result = true;
			break;
		case TelephonyManager.SIM_STATE_ABSENT:
			Log.d("messages", "手机没有SIM卡");
			result = false;
			break;
		default:
			result = false;
			break;
		}
		return result;
	}
	public static boolean isPhoneNumber(String phone) {
		// The pattern allows an optional "+" country code, an optional parenthesised group, then
		// at least four characters that start and end with a digit, with digits, dashes, spaces or
		// dots between. matches() needs the whole string to fit: "+1 555-0100" and "10086" pass,
		// "abc" fails.
		String phoneNumberRegex = "(\\+[0-9]+[\\- \\.]*)?(\\([0-9]+\\)[\\- \\.]*)?([0-9][0-9\\- \\.][0-9\\- \\.]+[0-9])";
		Pattern pattern = Pattern.compile(phoneNumberRegex);
		Matcher matcher = pattern.matcher(phone);
		return matcher.matches();
	}
	
	public static String lastDigits(String phone){
		// Keeps the last 11 characters, so "+8613800000000" (14 chars) becomes substring(3, 14) =
		// "13800000000". Shorter strings come back unchanged, and null input throws.
		int len = phone.length();
		String result = phone;
		if (len>11){
			result = phone.substring(len-11, len);
		}
		return result;
	}
	
	public static String lookupContactName(String address) {
		String name = "";
		if (TextUtils.isEmpty(address)){
			return name;
		}
		// The address is encoded so that characters such as "+" or spaces stay inside one path
		// segment of the phone-lookup filter URI.
		Uri uri = Uri.withAppendedPath(
				ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri
						.encode(address));
		// The sort string carries "limit 0,1", so at most one name returns. The loop keeps the
		// last row read and leaves "" when there is none.
		Cursor cursor = contentResolver.query(uri, new String[] {
				ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, 
				ContactsContract.PhoneLookup.DISPLAY_NAME+" limit 0,1 ");

		if (cursor != null) {
			while (cursor.moveToNext()) {
				name = cursor.getString(0);
			}
			try {
				cursor.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return name;
	}
	
	public static String getAddressByThread(String thread){
		String result = "";
		// Returns null for an empty or non-numeric thread id and "" when no row matches; otherwise
		// returns the second column of the first row. The id is joined into the text only after
		// the digits-only check.
		if (TextUtils.isEmpty(thread)){
			return null;
		}
		if (!TextUtils.isDigitsOnly(thread)){
			return null;
		}
		
		// the projection carries a query on the threads and canonical_addresses tables
		String sql = " a._id, b.address"
		+ " from threads a, canonical_addresses b where a.recipient_ids = b._id "
		+ "and a._id="+thread+"--";
		Cursor cursor = contentResolver.query(smsUri, new String[] {sql}, null, null, null);
		if (cursor!=null && cursor.getCount()!=0){
			cursor.moveToFirst();
			result = cursor.getString(1);
		}
		if (cursor!=null){
			cursor.close();
		}
		
		return result;
	}
	
	
}
