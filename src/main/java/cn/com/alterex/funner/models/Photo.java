/*
 * Serializable photo record; the single-argument constructor stores the given URL as pid and
 * leaves path null.
 */
package cn.com.alterex.funner.models;

import java.io.Serializable;

public class Photo implements Serializable {
    /**
     * 图片id
     */
    public String pid;
    /**
     * 图片路径
     */
    public String path;

    public Photo(String URL) {
        this.pid = URL;
    }

    public Photo() {
    }

    private static final long serialVersionUID = -7337562607163890235L;

}
