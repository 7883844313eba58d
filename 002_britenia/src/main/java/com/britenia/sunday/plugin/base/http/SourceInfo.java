package com.britenia.sunday.plugin.base.http;

/*

  Encoding    : UTF-8
  Description :

      源信息


*/

class SourceInfo {

    //  Content-Length：数字    正文长度
    //  Transfer-Encoding：chunked  分块编码，每个分块包含分块长度和数据两部分
    //  Content-Encoding：gzip  数据采用 gzip 编码   优点：节省带宽   缺点：压缩耗费CPU资源
    //  Content-Type：MIME type 正文的类型 + 字符集 等附加信息
    //  当前类为了获取 响应内容总字节数

    //  请求地址
    public final String url;
    //  请求方式
    public final String method;
    //  响应长度，此处初始为最小值
    public long length = Integer.MIN_VALUE;

    public SourceInfo(String url, String method) {
        this.url = url;
        this.method = method;
    }

    /**
     * Integer.MIN_VALUE, the initial value, marks the length as not yet known. Any value,
     * including -1, may be stored.
     */
    public void setLength(long length) {
        this.length = length;
    }

    public long getLength() {
        return length;
    }

    public String getMethod() {
        return method;
    }

}
