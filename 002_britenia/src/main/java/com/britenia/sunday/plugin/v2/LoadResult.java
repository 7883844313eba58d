/*
 * Status value for loading steps: an integer code with a message, plus an optional typed payload.
 * Shared constants name the failure cases, and success wraps a payload with code 0. Only code 0
 * counts as success.
 */
package com.britenia.sunday.plugin.v2;

import com.britenia.sunday.plugin.v2.model.MiniAppPlugin;

public class LoadResult<T> {

    /**
     * EMPTY uses 999 with an empty message; being non-zero, isSuccess reports false for it.
     */
    public static final LoadResult EMPTY = new LoadResult(999, "");

    public static final LoadResult SUCCESS = new LoadResult(0, "加载成功");

    public static final LoadResult ERROR_UNKNOWN = new LoadResult(-1, "未知错误");
    /**
     * ERROR_LOAD_SERVERCONFIG, ERROR_SERVERCONFIG_NONE and ERROR_PARSE_CONFIG share code -2, so
     * only the message or the instance tells them apart.
     */
    public static final LoadResult ERROR_LOAD_SERVERCONFIG = new LoadResult(-2, "加载服务器配置错误");
    public static final LoadResult ERROR_SERVERCONFIG_NONE = new LoadResult(-2, "服务器配置为空");
    public static final LoadResult ERROR_PARSE_CONFIG = new LoadResult(-2, "解析配置错误");

    public static final LoadResult ERROR_DOWNLOAD = new LoadResult(-11, "下载文件失败");
    public static final LoadResult ERROR_FILESYSTEM = new LoadResult(-12, "保存文件失败");
    public static final LoadResult ERROR_ASSETS_NOTFOUND = new LoadResult(-13, "ASSETS中不存在");
    public static final LoadResult ERROR_STORAGE_NO_SPACE = new LoadResult(-14, "磁盘空间不足");

    public static final LoadResult ERROR_UNZIP = new LoadResult(-21, "解压文件失败");
    public static final LoadResult ERROR_FILE_FORMAT = new LoadResult(-31, "不受支持的程序格式");
    public static final LoadResult ERROR_PLUGIN_RES = new LoadResult(-41, "插件资源错误");

    public static final LoadResult ERROR_PLUGIN_INSTANCE = new LoadResult(-42, "不支持的插件实例");
    public static final LoadResult ERROR_PLUGIN_CLASSNAME = new LoadResult(-43, "插件入口类名错误");
    public static final LoadResult ERROR_PLUGIN_ACCESS = new LoadResult(-44, "插件入口类访问权限错误或者无参构造函数不能访问");
    public static final LoadResult ERROR_PLUGIN_INSTANTIATION = new LoadResult(-45, "插件类不能被实例化");

    public static final LoadResult ERROR_CALLBACK_LOADED = new LoadResult(-46, "回调插件加载完成失败");
    public static final LoadResult ERROR_CALLBACK_RUN = new LoadResult(-47, "回调插件运行失败");

    public static final LoadResult ERROR_UPDATE_PLUGINMGR = new LoadResult(-50, "处理插件管理器升级失败");

    public static final LoadResult ERROR_CACHE_CONFIG_NOTFOUND = new LoadResult(-61, "缓存配置不存在");
    public static final LoadResult ERROR_CACHE_CONFIG_FATAL = new LoadResult(-62, "缓存配置不正确");

    public static final LoadResult ERROR_OFFLINE_MODE_OFF = new LoadResult(-63, "离线模式关闭");
    public static final LoadResult ERROR_FALLBACK_CONFIG_NOTFOUND = new LoadResult(-64, "回落的配置没有发现");
    public static final LoadResult ERROR_FALLBACK_CONFIG_FATAL = new LoadResult(-65, "回落的配置错误");

    private final int code;
    private final String msg;

    /**
     * Set only through success; the constants and results of create keep it null.
     */
    private T result;

    private LoadResult(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    /**
     * Returns a new instance with the same code and message and a null result, typed for
     * MiniAppPlugin, e.g. create(ERROR_UNZIP) gives code -21 with its message.
     */
    public static LoadResult<MiniAppPlugin> create(LoadResult result) {
        return create(result.code, result.msg);
    }

    private void setResult(T result) {
        this.result = result;
    }

    public T getResult() {
        return result;
    }

    public boolean isSuccess() {
        return code == 0;
    }

    public static LoadResult create(int code, String msg) {
        return new LoadResult(code, msg);
    }

    public static <T> LoadResult<T> success(T result) {
        // Builds a fresh instance instead of reusing SUCCESS, since each success carries its own
        // payload.
        LoadResult<T> loadResult = new LoadResult(0, "加载成功");
        loadResult.setResult(result);
        return loadResult;
    }

    public String getMsg() {
        return msg;
    }

    public int getCode() {
        return code;
    }


    @Override
    public String toString() {
        // E.g. ERROR_UNZIP prints as "LoadResult[解压文件失败(-21)]".
        return String.format("LoadResult[%s(%s)]", msg, code);
    }
}
