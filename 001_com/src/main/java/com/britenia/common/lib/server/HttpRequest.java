package com.britenia.common.lib.server;

/**
 * The request an HttpResponse answers (type of HttpResponse.request). Nothing in the app reads
 * its fields, so it carries none.
 */
public class HttpRequest {
}
