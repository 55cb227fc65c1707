/*
 * Holds one custom permission name as a compile-time string constant.
 */
package com.selvevik.prepsmith;

public final class Manifest {

    public static final class permission {
        public static final String prepsmith = "baidu.push.permission.WRITE_PUSHINFOPROVIDER.com.selvevik.prepsmith";
    }
}
