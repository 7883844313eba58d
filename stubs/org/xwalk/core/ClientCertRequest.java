// Stand-in for Crosswalk (org.xwalk:xwalk_core_library, not on Maven Central); not the web engine:
// a server's request for a client certificate, answered by proceed, ignore or cancel.
package org.xwalk.core;

import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;

public interface ClientCertRequest {

    String[] getKeyTypes();

    Principal[] getPrincipals();

    String getHost();

    int getPort();

    void proceed(PrivateKey privateKey, List<X509Certificate> chain);

    void ignore();

    void cancel();
}
