/*
 * Drives the messages webapp as the PC does, starting the web server on a free port before each
 * test and stopping it afterwards. Each test first puts messages straight into the SMS content
 * provider through the application's ContentResolver. It then calls a servlet over real HTTP and
 * checks both the JSON or text answer and the rows left in the store. Helpers build a URL on the
 * bound port, collect one key from every item of a JSON list, post a hand-built multipart upload,
 * and read one stored column in _id order.
 */
package cn.quavilix.messages;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.json.simple.JSONValue;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mortbay.ijetty.WebServer;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The jobs as the PC calls them: over HTTP to the webapp that the web server's stand-in serves. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

    private static final Uri SMS = Uri.parse("content://sms/");
    private static final String ZHANG = "13800138000"; // 张三 in stubs/contacts.txt
    private static final String OTHER = "13700000000"; // in no address book

    private Server server;
    private ContentResolver store;
    /**
     * insert adds 1000 before each use, so the first message is dated 1700000001000 and each later
     * one is one second newer, which fixes every newest-first order.
     */
    private long date = 1700000000000L;

    @Before
    public void start() throws Exception {
        // Port 0 lets Jetty bind any free port, and url reads the real port from the first
        // connector.
        server = WebServer.start(0);
        store = RuntimeEnvironment.getApplication().getContentResolver();
    }

    @After
    public void stop() throws Exception {
        server.stop();
    }

    private URL url(String path) throws IOException {
        return new URL("http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + path);
    }

    private static String read(InputStream in) throws IOException {
        try (in) {
            return new String(in.readAllBytes(), UTF_8);
        }
    }

    private String get(String path) throws IOException {
        return read(url(path).openStream());
    }

    /** The values of one key in the items of a JSON answer ({"mata":[...]} or {"cata":[...]}). */
    private List<String> field(String path, String key) throws IOException {
        List<String> values = new ArrayList<>();
        // Takes the first value of the top-level object whatever its key, then casts each item's
        // value for the key to String.
        for (Object item : (List<?>) ((Map<?, ?>) JSONValue.parse(get(path))).values().iterator().next()) {
            values.add((String) ((Map<?, ?>) item).get(key));
        }
        return values;
    }

    private String upload(String text) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url("/MessageImport").openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=XyZ");
        try (OutputStream out = connection.getOutputStream()) {
            // One part named file with filename sms.txt holds the text, followed by the closing
            // --XyZ-- boundary, with CRLF line ends as multipart parsing expects.
            out.write(("--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"sms.txt\"\r\n\r\n"
                    + text + "\r\n--XyZ--\r\n").getBytes(UTF_8));
        }
        return read(connection.getInputStream());
    }

    private long insert(String address, String body, int type, int read) {
        // Type 1 files the row in the inbox and 2 in sent, and with no thread_id given the store
        // files it under its address's thread.
        ContentValues values = new ContentValues();
        values.put("address", address);
        values.put("body", body);
        values.put("type", type);
        values.put("read", read);
        values.put("date", date += 1000);
        return ContentUris.parseId(store.insert(SMS, values));
    }

    /** One column of the stored messages that the selection picks, oldest first. */
    private List<String> stored(String column, String selection) {
        List<String> values = new ArrayList<>();
        // Sorting by _id gives insertion order, so expectations follow the order of the insert
        // calls.
        try (Cursor cursor = store.query(SMS, new String[] {column}, selection, null, "_id")) {
            while (cursor.moveToNext()) {
                values.add(cursor.getString(0));
            }
        }
        return values;
    }

    @Test
    public void folderOverviewCountsFoldersAndNamesConversations() throws IOException {
        // The +86 prefix still finds 张三, since the address book lookup compares phone numbers
        // rather than their text.
        insert("+86" + ZHANG, "hello", 1, 0);
        insert(OTHER, "hi", 2, 1);
        // 文件夹模式, unread, inbox, sent, all, 会话模式, then the conversations, newest first
        assertEquals(asList("0", "1", "1", "1", "2", "0", "1", "1"), field("/MessageDirList", "num"));
        // OTHER's message is newer, so its conversation leads, and having no book entry it is
        // titled by the number itself.
        assertEquals(asList(OTHER, "张三"), field("/MessageDirList", "tt").subList(6, 8));
    }

    @Test
    public void listFolderGivesItsMessagesNewestFirst() throws IOException {
        insert(ZHANG, "first", 1, 1);
        insert(OTHER, "sent", 2, 1);
        insert(OTHER, "second", 1, 0);
        assertEquals(asList("second", "first"), field("/MessageList?listtype=folder&value=inbox", "bd"));
        assertEquals(asList("second"), field("/MessageList?listtype=folder&value=unread", "bd"));
    }

    @Test
    public void listFolderPagesByFiftyAndRefusesUnknownFolderOrType() throws IOException {
        for (int i = 0; i < 51; i++) {
            insert(ZHANG, "m" + i, 1, 1);
        }
        assertEquals(50, field("/MessageList?listtype=folder&value=all", "bd").size());
        // Newest first, the first page holds m50 down to m1, so st=1, the next page of fifty,
        // holds only m0.
        assertEquals(asList("m0"), field("/MessageList?listtype=folder&value=all&st=1", "bd"));
        // An unknown folder name or listtype gives an empty mata list rather than -1.
        assertEquals("{\"mata\":[]}", get("/MessageList?listtype=folder&value=drafts"));
        assertEquals("{\"mata\":[]}", get("/MessageList?listtype=thread&value=all"));
    }

    @Test
    public void openConversationListsThatNumberThenMarksOnlyItRead() throws IOException {
        insert(ZHANG, "to read", 1, 0);
        insert(OTHER, "other", 1, 0);
        assertEquals(asList("to read"), field("/MessageList?listtype=contact&value=" + ZHANG, "bd"));
        // In _id order, ZHANG's message is now read and OTHER's is still unread.
        assertEquals(asList("1", "0"), stored("read", null));
        assertEquals("{\"mata\":[]}", get("/MessageList?listtype=contact&value=abc"));
    }

    @Test
    public void searchFindsBodiesAndShowsTheThreadNumberOfAMessageWithoutAddress() throws IOException {
        long first = insert(ZHANG, "lunch at noon", 1, 1);
        insert(OTHER, "dinner", 1, 1);
        // This row copies the first message's thread_id but has no address, so the servlet must
        // take the number from that thread.
        ContentValues values = new ContentValues();
        values.put("thread_id", stored("thread_id", "_id=" + first).get(0));
        values.put("body", "lunch again");
        values.put("type", 1);
        values.put("date", date += 1000);
        store.insert(SMS, values);
        assertEquals(asList("lunch again", "lunch at noon"), field("/MessageList?listtype=search&value=lunch", "bd"));
        // The row without an address still shows ZHANG's number.
        assertEquals(asList(ZHANG, ZHANG), field("/MessageList?listtype=search&value=lunch", "ads"));
    }

    @Test
    public void sendGivesEachNumberTheTextWithItsNameAndStoresItAsSent() throws IOException {
        // %23 decodes to #, so the text is "Hi @#@", and the servlet writes each recipient's name
        // where @#@ stands.
        assertEquals("1", get("/MessageSend?number=" + ZHANG + "," + OTHER + "&message=Hi%20@%23@"));
        // OTHER has no name in the book, so its copy gets <^~^> in place of @#@, and both copies
        // are stored as type 2 in number order.
        assertEquals(asList("Hi 张三", "Hi <^~^>"), stored("body", "type=2"));
        assertEquals(asList(ZHANG, OTHER), stored("address", "type=2"));
        // The last single-part send went to OTHER, the second number, and carried its own
        // substituted text.
        assertEquals("Hi <^~^>", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
    }

    @Test
    public void sendSplitsALongTextAndRefusesWithoutNumberSimOrNetwork() throws IOException {
        String text = "x".repeat(200);
        assertEquals("1", get("/MessageSend?number=" + OTHER + "&message=" + text));
        // Two hundred GSM characters are more than fit into one message, so divideMessage splits
        // them into two parts.
        assertEquals(2, shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams().getParts().size());
        // An empty number list is refused with -1.
        assertEquals("-1", get("/MessageSend?number=&message=hi"));
        ConnectivityManager network = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkInfo mobile = network.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        // With no mobile network info the send is refused, and the saved info is put back before
        // the next case.
        shadowOf(network).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        assertEquals("-1", get("/MessageSend?number=" + OTHER + "&message=hi"));
        shadowOf(network).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class))
                .setSimState(TelephonyManager.SIM_STATE_ABSENT);
        assertEquals("-1", get("/MessageSend?number=" + OTHER + "&message=hi"));
        // Only the long text was stored, so the refused sends stored nothing.
        assertEquals(asList(text), stored("body", null));
    }

    @Test
    public void markReadSetsTheListedIdsAndRefusesOthers() throws IOException {
        long a = insert(ZHANG, "a", 1, 0);
        long b = insert(ZHANG, "b", 1, 0);
        insert(ZHANG, "c", 1, 0);
        // The trailing comma leaves an empty id that is skipped, so only a and b change.
        assertEquals("1", get("/MessageSetReaded?messageId=" + a + "," + b + ",&read=1"));
        assertEquals(asList("1", "1", "0"), stored("read", null));
        assertEquals("-1", get("/MessageSetReaded?messageId=a,b&read=1"));
        // Even a well-formed id that matches no row gives -1.
        assertEquals("-1", get("/MessageSetReaded?messageId=99&read=1"));
    }

    @Test
    public void deleteByIdsRemovesThoseMessages() throws IOException {
        long a = insert(ZHANG, "a", 1, 1);
        long b = insert(ZHANG, "b", 1, 1);
        insert(ZHANG, "c", 1, 1);
        assertEquals("1", get("/MessageRemove?deletetype=id&value=" + a + "," + b + ","));
        assertEquals(asList("c"), stored("body", null));
    }

    @Test
    public void deleteByContactOrFolderKeepsTheRestAndRefusesUnknownType() throws IOException {
        insert(ZHANG, "zhang", 1, 1);
        insert(OTHER, "in", 1, 1);
        insert(OTHER, "out", 2, 1);
        assertEquals("1", get("/MessageRemove?deletetype=contact&value=" + ZHANG));
        assertEquals(asList("in", "out"), stored("body", null));
        assertEquals("1", get("/MessageRemove?deletetype=folder&value=inbox"));
        assertEquals(asList("out"), stored("body", null));
        // An unknown deletetype gives -1 and leaves the store as it was.
        assertEquals("-1", get("/MessageRemove?deletetype=thread&value=1"));
        assertEquals(asList("out"), stored("body", null));
    }

    @Test
    public void exportDownloadsAndSavesTheFolder() throws IOException {
        insert(ZHANG, "in", 1, 0);
        insert(OTHER, "out", 2, 1);
        String text = get("/MessageExport?type=inbox");
        // Lines end in CRLF: the first is a header and the second holds the one inbox message, so
        // the sent message is left out.
        String[] lines = text.split("\r\n");
        assertEquals(2, lines.length);
        // The columns run in ExportRecord order: index from 1, number, body, a date with a
        // four-digit year, the inbox type and unread status labels, then the contact name.
        assertTrue(lines[1], lines[1].matches("1," + ZHANG + ",in,\\d{4}-.*,接收,未读,张三"));
        File dir = new File(BaseServlet.messagesDir);
        // The export is also saved under messagesDir, with a name that starts with Message-inbox-.
        File[] saved = dir.listFiles((parent, name) -> name.startsWith("Message-inbox-"));
        assertEquals(text, new String(Files.readAllBytes(saved[0].toPath()), UTF_8));
        // /proc/self/fd holds one link per open descriptor of this JVM, so this check depends on
        // Linux.
        for (File fd : new File("/proc/self/fd").listFiles()) { // the served file is closed
            assertNotEquals(saved[0].getCanonicalPath(), fd.getCanonicalPath());
        }
        // Without a type the export is refused.
        assertEquals("-1", get("/MessageExport"));
        for (File file : dir.listFiles()) {
            file.delete();
        }
        assertTrue(dir.delete() && dir.createNewFile()); // a file where the folder should be
        // The folder can't be created over the plain file, so the export answers -1.
        assertEquals("-1", get("/MessageExport?type=inbox"));
        dir.delete();
    }

    @Test
    public void importAddsEachLineToItsConversationAndSkipsShortLines() throws IOException {
        long old = insert(ZHANG, "old", 1, 1);
        // The lines header and 2,short have too few columns and are skipped, and both full lines
        // leave the contact column empty.
        assertEquals("1", upload("header\r\n1," + ZHANG + ",new,2024-01-02 03:04:05,发送,已读,\r\n2,short\r\n"
                + "3," + OTHER + ",other,2024-01-02 03:04:06,接收,未读,"));
        assertEquals(asList("old", "new", "other"), stored("body", null));
        // The imported line for ZHANG joins the thread of the message already stored for that
        // number.
        assertEquals(stored("thread_id", "_id=" + old), stored("thread_id", "body='new'"));
        // Only OTHER's line comes back as unread in the inbox.
        assertEquals(asList("other"), field("/MessageList?listtype=folder&value=unread", "bd"));
        // A GET with no multipart body is refused with -1.
        assertEquals("-1", get("/MessageImport"));
    }

    @Test
    public void exportedFileImportedAgainRestoresFoldersAndReadStates() throws IOException {
        insert(ZHANG, "in", 1, 0);
        insert(OTHER, "out", 2, 1);
        String text = get("/MessageExport?type=all");
        assertEquals("1", get("/MessageRemove?deletetype=folder&value=all"));
        assertEquals("1", upload(text));
        // The export lists newest first and the import inserts in file order, so out now gets the
        // lower _id.
        assertEquals(asList("out", "in"), stored("body", null));
        // Types, and on the next line read states, come back as they were exported.
        assertEquals(asList("2", "1"), stored("type", null));
        assertEquals(asList("1", "0"), stored("read", null));
    }
}
