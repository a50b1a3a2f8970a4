package cn.com.alterex.funner;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
    /**
     * Custom permission string declared for the app's push service.
     */
    public static final class permission {
        public static final String funner="getui.permission.GetuiService.cn.com.alterex.funner";
    }
}
