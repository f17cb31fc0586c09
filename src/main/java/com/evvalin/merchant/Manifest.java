/*
 * Collects custom permission names as string constants in a nested class, so other code can refer
 * to them without repeating the literal text.
 */
package com.evvalin.merchant;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.evvalin.merchant.permission.C2D_MESSAGE";
        public static final String MESSAGE="com.evvalin.merchant.push.permission.MESSAGE";
        public static final String PROCESS_PUSH_MSG="com.evvalin.merchant.permission.PROCESS_PUSH_MSG";
        public static final String MIPUSH_RECEIVE="com.evvalin.merchant.permission.MIPUSH_RECEIVE";
        /**
         * Unlike the other constants, this value does not begin with the package name.
         */
        public static final String merchant="getui.permission.GetuiService.com.evvalin.merchant";
    }
}
