package com.weldarix.osa.prm.core.message;

import com.weldarix.osa.prm.utils.ToStringStyle;
import com.weldarix.osa.prm.utils.ExceptionUtils;

import java.util.ArrayList;

/**
 * 可分页列表参数
 */
public final class PagedListArgs extends BaseArgs {

    // 当前页码
    private int page;
    // 每页容量
    private int size;
    // 数据列表
    private ArrayList items;

    /**
     * 创建可分页列表参数
     * 
     * @param page 页索引
     * @param size 每页记录数
     * @param source 数据源
     */
    public PagedListArgs(int page, int size, ArrayList source) {
        // page and size are kept without range checks. items is the caller's own list, not a copy.
        this.page = page;
        this.size = size;
        this.items = source;
    }

    /**
     * 取分页数据列表
     * 
     * @return 返回分页数据列表
     */
    public final ArrayList getItems() {
        return this.items;
    }

    /**
     * 取当前页码
     * 
     * @return 返回当前页码
     */
    public final int getPage() {
        return this.page;
    }

    /**
     * 单页尺寸
     * 
     * @return 返回单页尺寸
     */
    public final int getSize() {
        return this.size;
    }

    @Override
    public final String toString() {
        return ExceptionUtils.reflectionToString(this, ToStringStyle.SIMPLE_STYLE);
    }
}
