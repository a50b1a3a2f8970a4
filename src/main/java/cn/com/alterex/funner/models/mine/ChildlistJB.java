/*
 * Adds no fields, so it carries only what BaseJB declares.
 */
package cn.com.alterex.funner.models.mine;

import cn.com.alterex.funner.models.BaseJB;

public class ChildlistJB extends BaseJB {
}
