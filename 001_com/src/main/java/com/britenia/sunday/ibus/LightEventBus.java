/*
 * Delivers integer-id events to registered listeners through a single dispatcher thread, which
 * then hands each matching call to the main looper or to AsyncHandler. Listeners are either added
 * directly or built by EventProcessor from an object's @LightEvent methods, and those listeners go
 * into the same shared set. post and scheduleAtFixedRate only queue work on the dispatcher;
 * dispatch copies the set and calls doDispatchEvent for each listener whose id matches.
 * unregister(Object) removes every listener that was created for that object.
 */
package com.britenia.sunday.ibus;

import android.os.Handler;
import android.os.Looper;

import com.britenia.libs.qlog.XLog;
import com.britenia.sunday.helper.AsyncHandler;
import com.britenia.sunday.ibus.annotations.LightEvent;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * <pre>
 * 轻量级"总线":
 *      主要用于监听事件, 与EventBus这种类可以说是两种不同纬度的使用形式. 不过, LightEventBus也提供
 * 了注解形式的订阅方式的支持.
 * </pre>
 */
public class LightEventBus {

    public final static int MODE_MAIN_THREAD = 0;
    public final static int MODE_ASYNC_THREAD = 1;

    private LightEventBus() {
    }

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static final AsyncHandler asyncHandler = new AsyncHandler();
    /**
     * One thread runs all queued posts, so events are dispatched in the order they were submitted,
     * though delivery then crosses to another thread.
     */
    private static final ScheduledExecutorService  eventDispatcher = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r, "LightEventBus Dispatcher");
        }
    });

    /**
     * Guarded by its own monitor. Listeners use identity equality, so adding the same instance
     * twice stores it once. HashSet iteration leaves delivery order among listeners unspecified.
     */
    private static Set<EventListener> listeners = new HashSet<>();

    private static EventProcessor processor = new EventProcessor();

    /** 自动注册 */
    public static void register(Object object) {
        processor.autoRegisterForAnnotation(object);
    }

    /** 自动取消注册 */
    public static void unregister(Object object) {
        processor.autoUnregister(object);
    }

    public static void register(EventListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public static void unregister(EventListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    public static void post(final int eventId) {
        post(eventId, null);
    }

    /**
     * Repeats dispatch on the dispatcher thread with the same data object each time. Runs share
     * that thread with ordinary posts.
     */
    public static void scheduleAtFixedRate(final int eventId, final Object data, long initialDelay, long delay, TimeUnit unit) {
        eventDispatcher.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                dispatch(eventId, data);
            }
        }, initialDelay, delay, unit);
    }

    /**
     * Returns at once; matching listeners run later, never on the caller's thread.
     */
    public static void post(final int eventId, final Object data) {
        // 加入到派发队列
        eventDispatcher.submit(new Runnable() {
            @Override
            public void run() {
                dispatch(eventId, data);
            }
        });
    }

    /**
     * 派发指定的事件
     *
     * @param eventId 事件
     * @param data 数据
     */
    private static void dispatch(final int eventId, final Object data) {
        HashSet<EventListener> listenerSet;
        synchronized (listeners) {
            // Snapshot under the lock, so listeners may register or unregister from callbacks
            // while the loop runs. Listeners added after the copy miss this event.
            listenerSet = new HashSet<>(listeners);
        }
        for (final EventListener listener : listenerSet) {
            if (listener.getEventId() == eventId) {
                doDispatchEvent(listener, data);
            }
        }
    }

    /**
     * Any Exception from onEvent is swallowed, including an IllegalArgumentException thrown by
     * reflection when a posted value does not fit an annotated method's parameter.
     */
    private static void doDispatchEvent(final EventListener listener, final Object data) {
        Runnable thread = new Runnable() {
            @Override
            public void run() {
                try {
                    listener.onEvent(data);
                } catch (Exception ex) {
                    // 忽略监听器中的异常
                }
            }
        };
        // Any mode other than MODE_MAIN_THREAD, not only MODE_ASYNC_THREAD, goes to AsyncHandler.
        if (listener.getThreadMode() == MODE_MAIN_THREAD) {
            mainHandler.post(thread);
        } else {
            AsyncHandler.post(thread);
        }
    }

    /** 事件处理器 */
    static class EventProcessor {

        /** 已注册的对象 */
        private Set<AnnotationEventListener> autoRegisteredObjects = new HashSet<>();

        /** 对象是否已经注册 */
        private boolean isAlreadyRegistered(Object object) {
            // Compares by reference, so two distinct objects that are equal() are registered
            // separately.
            for (AnnotationEventListener listener : autoRegisteredObjects) {
                if (listener.getObject() == object) {
                    return true;
                }
            }
            return false;
        }

        /**
         * 注册设置了Annotation的方法
         */
        protected void autoRegisterForAnnotation(final Object object) {
            if (object == null)
                return;

            // An object enters autoRegisteredObjects only through a listener it produced, so an
            // object with no usable annotated methods is scanned again on every call.
            if (isAlreadyRegistered(object))
                return;

            // Annotated methods of the class and its superclasses, public or not (the listener makes
            // them accessible).
            List<Method> methods = new ArrayList<>();
            // Walks up to Object, so an annotated method overridden in a subclass yields a
            // listener for each declaration found.
            for (Class<?> target = object.getClass(); target != null; target = target.getSuperclass()) {
                methods.addAll(Arrays.asList(target.getDeclaredMethods()));
            }

            for (final Method method : methods) {
                if (!method.isAnnotationPresent(LightEvent.class))
                    continue;

                LightEvent lightEvent = method.getAnnotation(LightEvent.class);
                int eventId = lightEvent.eventId();
                int threadMode = lightEvent.threadMode();
                // 0 is the annotation's default, so a method that leaves eventId unset is not
                // subscribed to anything.
                if (eventId == 0)
                    continue;
                // 创建对应的监听器
                AnnotationEventListener listener = genListener(object, method, eventId, threadMode);
                // 注册监听器
                register(listener);
                // 保存已注册的对象
                synchronized (autoRegisteredObjects) {
                    autoRegisteredObjects.add(listener);
                }
            }
        }

        /** 创建Annotation相关的对象 */
        private AnnotationEventListener genListener(final Object object, final Method method, int eventId, int threadMode) {
            return new AnnotationEventListener(eventId, threadMode, object) {
                @Override
                protected void onEvent(Object data) {
                    try {
                        // 授权
                        method.setAccessible(true);

                        // 分析方法
                        Class<?>[] parameters = method.getParameterTypes();
                        if (parameters == null || parameters.length == 0) {
                            method.invoke(object);
                        } else if (parameters.length == 1){
                            // The posted data is passed as the single argument; invoke unboxes a
                            // Boolean into a boolean parameter. A null passed into a primitive
                            // parameter, or a value of a different type, throws
                            // IllegalArgumentException, which propagates up to doDispatchEvent.
                            method.invoke(object, data);
                        } else {
                            // Methods with two or more parameters are never invoked; the only
                            // effect is this log entry, on every event.
                            XLog.Log.e("LightEventBus", "method: " + method.getName() + "参数定义超过一个");
                        }
                    } catch (IllegalAccessException | InvocationTargetException ex) {
                        // 忽略执行方法时的异常
                    }
                }
            };
        }

        /** 卸载收听者 */
        protected void autoUnregister(final Object object) {
            Set<AnnotationEventListener> set;
            synchronized (autoRegisteredObjects) {
                // Works on a copy so the bus-level unregister calls do not touch the set while it
                // is being iterated.
                set = new HashSet<>(autoRegisteredObjects);
            }
            Set<AnnotationEventListener> removedSet = new HashSet<>();
            for (AnnotationEventListener listener : set) {
                if (listener.getObject() == object) {
                    unregister(listener);
                    removedSet.add(listener);
                }
            }
            if (removedSet.size() > 0) {
                synchronized (autoRegisteredObjects) {
                    autoRegisteredObjects.removeAll(removedSet);
                }
            }
        }
    }

    /**
     * Remembers which object a generated listener belongs to, so autoUnregister can find it by
     * reference. The empty onEvent is replaced by the anonymous subclass in genListener.
     */
    static class AnnotationEventListener extends EventListener {

        /** 对象 */
        private final Object object;

        public AnnotationEventListener(int eventId, int threadMode, Object object) {
            super(eventId, threadMode);
            this.object = object;
        }

        public Object getObject() {
            return object;
        }

        @Override
        protected void onEvent(Object data) {

        }
    }
}
