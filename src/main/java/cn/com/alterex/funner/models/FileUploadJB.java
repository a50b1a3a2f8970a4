/*
 * Upload response that adds a sort order string to the BaseJB fields.
 */
package cn.com.alterex.funner.models;

public class FileUploadJB extends BaseJB {

    /**
     * 排序号
     */
    public String order;
}
