/*
 * Stand-in for the phone's telephony "isms" service, which SmsManager.divideMessage asks for the
 * SMS subscription: it answers subscription 1, its other int and boolean methods 0 and false.
 * The sending itself is Robolectric's SmsManager.
 */
package phone;

import android.os.Binder;
import android.os.IInterface;

import java.lang.reflect.Proxy;

import org.robolectric.shadows.ShadowServiceManager;

public final class SmsService {

    private static final String DESCRIPTOR = "com.android.internal.telephony.ISms";

    @SuppressWarnings("unchecked")
    public static void register() throws ClassNotFoundException {
        Class<? extends IInterface> type = (Class<? extends IInterface>) Class.forName(DESCRIPTOR);
        Binder binder = new Binder();
        IInterface service = (IInterface) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (proxy, method, args) -> {
                    Class<?> answer = method.getReturnType();
                    // Methods that return objects answer null here without acting, unlike the
                    // platform service, which carries out each call.
                    return method.getName().equals("asBinder") ? binder
                            : method.getName().equals("getPreferredSmsSubscription") ? (Object) 1
                            : answer == int.class ? (Object) 0 : answer == boolean.class ? (Object) false : null;
                });
        binder.attachInterface(service, DESCRIPTOR);
        ShadowServiceManager.addBinderService("isms", type, service);
    }
}
