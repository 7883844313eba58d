/*
 * Declares what each plugin exposes: load and destroy callbacks, identity accessors, reference add
 * and release through callbacks, per-instance actions and string-based function calls.
 */
package com.britenia.plugin.core;

public interface IPlugin {

    // 插件类加载和销毁时的回调
    void onPluginClassLoad(String pluginPath,IPluginEnv env);
    void onPluginDestroy();

    String id();
    String name();
    String version();

    int type();

    // 下面是功能接口

    // 增加和释放对方引用
    String addRef(IPluginCallback callback);
    void releaseRef(String callbackId);

    // 用来调用插件提供给引用持有者的方法
    String runInstance(String instId,String action,IPluginCallback callback,String paramString);

    // 销毁实例
    void destroyInstance(String instId);

    // 调用插件的功能
    String invoke(String function,String paramString,String callbackId);

}
