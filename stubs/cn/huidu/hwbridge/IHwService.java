// Stand-in for the Huidu device vendor AIDL interface cn.huidu.hwbridge.IHwService (served by the vendor's
// cn.huidu.hwbridge/.MainService on Huidu boxes; no library is published). Only what HuiduViewPort calls.
// There is no remote proxy: asInterface returns a local implementation only, else null.
package cn.huidu.hwbridge;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IHwService extends IInterface {

    int getScreenWidth() throws RemoteException;

    int getScreenHeight() throws RemoteException;

    /**
     * Unlike an AIDL-generated Stub, this one overrides no onTransact, so calls from another
     * process never reach getScreenWidth or getScreenHeight.
     */
    abstract class Stub extends Binder implements IHwService {

        private static final String DESCRIPTOR = "cn.huidu.hwbridge.IHwService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns the service when the binder is a local one; a remote binder gives null.
         */
        public static IHwService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IHwService) {
                return (IHwService) iin;
            }
            return null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
