/*
 * Stand-in for the phone's web server app, which deploys this webapp and hands it the phone's
 * ContentResolver and Context. Under Robolectric it registers the phone's stand-ins (phone.*),
 * then serves src/main/webapp with Jetty. Robolectric runs only through JUnit, so main runs
 * this class with JUnitCore, and its one test serves until stopped.
 */
package org.mortbay.ijetty;

import android.content.Context;
import android.provider.ContactsContract;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import phone.AddressBook;
import phone.SmsService;
import phone.SmsStore;

@RunWith(RobolectricTestRunner.class)
public class WebServer {

    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(WebServer.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void serve() throws Exception {
        start(Integer.getInteger("port", 8080)).join();
    }

    /** Starts the webapp on the port (0: a free one). */
    public static Server start(int port) throws Exception {
        Robolectric.setupContentProvider(SmsStore.class, "sms");
        Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
        SmsService.register();
        Context context = RuntimeEnvironment.getApplication();
        WebAppContext webapp = new WebAppContext("src/main/webapp", "/");
        webapp.setParentLoaderPriority(true);
        webapp.setAttribute("org.mortbay.ijetty.contentResolver", context.getContentResolver());
        webapp.setAttribute("org.mortbay.ijetty.context", context);
        Server server = new Server(port);
        server.setHandler(webapp);
        server.start();
        return server;
    }
}
