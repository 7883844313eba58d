/*
 * Converts whole size counts between bytes, kilobytes, megabytes, gigabytes and terabytes using
 * binary multiples of 1024. Every constant overrides all six methods, so the throwing base
 * versions are never reached through a constant. Conversions to a smaller unit multiply through
 * multiplyClamped, which saturates at the long range instead of wrapping; conversions to a larger
 * unit divide and truncate toward zero. convert(s, u) reads s as a count of unit u and returns it
 * in the receiving unit by calling u's matching toX method.
 */
package com.britenia.common;

public enum SizeUnit {
    BYTES{
        @Override
        public long toTB(long l){
            return l / (TB / B);
        }

        @Override
        public long toGB(long l){
            return l / (GB / B);
        }

        @Override
        public long toMB(long l){
            return l / (MB / B);
        }

        @Override
        public long toKB(long l){
            // Integer division drops the remainder: 1536 bytes gives 1 KB, and −1023 bytes gives 0
            // because Java truncates toward zero.
            return l / (KB / B);
        }

        @Override
        public long convert(long s, SizeUnit u) {
            // Example: BYTES.convert(3, KILOBYTES) calls KILOBYTES.toBytes(3) and returns 3072.
            return u.toBytes(s);
        }

        @Override
        public long toBytes(long d) {
            return d;
        }
    },
    KILOBYTES {
        @Override
        public long toTB(long l_kb){
            return l_kb / (TB / KB);
        }
        @Override
        public long toGB(long l_kb){
            return l_kb / (GB / KB);
        }

        @Override
        public long toMB(long l_kb){
            return l_kb / (MB / KB);
        }

        @Override
        public long toBytes(long l_kb){
            // The bound is MAX divided by the factor, so any count up to it multiplies without
            // overflow.
            return multiplyClamped(l_kb, KB / B, MAX / (KB / B));
        }

        @Override
        public long convert(long s, SizeUnit u) {
            return u.toKB(s);
        }

        @Override
        public long toKB(long l_kb) {
            return l_kb;
        }
    },
    MEGABYTES {
        @Override
        public long toTB(long l_mb){
            return l_mb / (TB / MB);
        }

        @Override
        public long toGB(long l_mb){
            return l_mb / (GB / MB);
        }

        @Override
        public long toKB(long l_mb){
            return multiplyClamped(l_mb, MB / KB, MAX / (MB / KB));
        }

        @Override
        public long toBytes(long l_mb){
            return multiplyClamped(l_mb, MB / B, MAX / (MB / B));
        }

        @Override
        public long convert(long s, SizeUnit u) {
            return u.toMB(s);
        }

        @Override
        public long toMB(long l_mb) {
            return l_mb;
        }
    },
    GIGABYTES {
        @Override
        public long toTB(long l_gb) {
            return l_gb / (TB / GB);
        }

        @Override
        public long toMB(long l_gb){
            return multiplyClamped(l_gb, GB / MB, MAX / (GB / MB));
        }

        @Override
        public long toKB(long l_gb){
            return multiplyClamped(l_gb, GB / KB, MAX / (GB / KB));
        }

        @Override
        public long toBytes(long l_gb){
            return multiplyClamped(l_gb, GB / B, MAX / (GB / B));
        }

        @Override
        public long convert(long s, SizeUnit u) {
            return u.toGB(s);
        }

        @Override
        public long toGB(long l_gb) {
            return l_gb;
        }
    },
    TERABYTES {
        @Override
        public long toGB(long l_tb){
            return multiplyClamped(l_tb, TB / GB, MAX / (TB / GB));
        }

        @Override
        public long toMB(long l_tb){
            return multiplyClamped(l_tb, TB / MB, MAX / (TB / MB));
        }

        @Override
        public long toKB(long l_tb){
            return multiplyClamped(l_tb, TB / KB, MAX / (TB / KB));
        }

        @Override
        public long toBytes(long l_tb){
            // Bound here is Long.MAX_VALUE / 2^40 = 8388607: 8388607 TB gives 2^63 − 2^40 bytes,
            // while 8388608 TB returns Long.MAX_VALUE.
            return multiplyClamped(l_tb, TB / B, MAX / (TB / B));
        }

        @Override
        public long convert(long s, SizeUnit u) {
            return u.toTB(s);
        }

        @Override
        public long toTB(long l_tb) {
            return l_tb;
        }
    };

    /**
     * Powers of two: each unit is 1024 times the one below, so ratios like TB / MB are exact.
     */
    public static final long B = 1L;
    public static final long KB = 1024L;
    public static final long MB = 1048576L;
    public static final long GB = 1073741824L;
    public static final long TB = 1099511627776L;
    private static final long MAX = Long.MAX_VALUE;

    /**
     * Defaults for the per-constant bodies; AbstractMethodError signals a constant lacking its own
     * override.
     */
    public long toTB(long sourceSize) { throw new AbstractMethodError(); }
    public long toGB(long sourceSize) { throw new AbstractMethodError(); }
    public long toMB(long sourceSize) { throw new AbstractMethodError(); }
    public long toKB(long sourceSize) { throw new AbstractMethodError(); }
    public long toBytes(long size) { throw new AbstractMethodError(); }
    public long convert(long sourceSize, SizeUnit sourceUnit) { throw new AbstractMethodError(); }

    // Multiplies, saturating at the long range when |lhs| exceeds bound
    static long multiplyClamped(long lhs, long rhs, long bound) {
        if (lhs > bound) return MAX;
        if (lhs < -bound) return Long.MIN_VALUE;
        // Within ±bound the product fits in a long, since bound is MAX / rhs rounded down.
        return lhs * rhs;
    }
}
