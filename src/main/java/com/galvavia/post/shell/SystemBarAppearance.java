/*
 * Chooses bar colors and icon flag bits per theme; in dark mode iconFlags clears exactly the bits
 * light mode sets.
 */
package com.galvavia.post.shell;

final class SystemBarAppearance {
    private SystemBarAppearance() {
    }

    static int statusColor(boolean dark) {
        return dark ? -15724514 : -723211;
    }

    static int navigationColor(boolean dark) {
        return dark ? -15592928 : -723211;
    }

    static int iconFlags(int flags, boolean dark) {
        return dark ? (flags & 0xFFFFDFEF) : (flags | 8208);
    }
}
