// Stand-in for Crosswalk (org.xwalk:xwalk_core_library, not on Maven Central); not the web engine:
// marks methods a page may call on an object given to XWalkView.addJavascriptInterface.
package org.xwalk.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface JavascriptInterface {
}
