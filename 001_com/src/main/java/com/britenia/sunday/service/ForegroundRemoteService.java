/*
 * Reuses ForegroundService's behaviour unchanged under a second service class name.
 */
package com.britenia.sunday.service;

public class ForegroundRemoteService extends ForegroundService { }
