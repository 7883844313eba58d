/*
 * Reuses BaseJobService's start-job logic unchanged under its own service class.
 */
package com.britenia.sunday.boot;

public class RemoteJobService extends BaseJobService {
}
