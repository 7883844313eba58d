/*
 * Declares an empty final class holding no fields or methods.
 */
package com.britenia.sunday.netcheck.v2.tracker;

final public class NetworkDiagnoseDialog$$ExternalSyntheticBackport0 {
}
