package com.britenia.sunday.ibus.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <pre>
 * LightEvent注解:
 *      被修饰的方法, 将在对应的事件被触发时进行回调
 * </pre>
 */
@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface LightEvent {

    /** 事件Id */
    int eventId() default 0;

    /** 线程模式 */
    int threadMode() default 0;
}
