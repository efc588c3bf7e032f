/*
 * Default implementation of the extension point, which always returns true.
 */
package kd.bd.assistant.project.sdk.impl;

import kd.bd.assistant.project.sdk.inter.IProLimitAddOnDetailPlugin;

/**
 * 默认：只允许在叶子项目分类下新增项目
 */
public class ProLimitAddOnDetailPlugin implements IProLimitAddOnDetailPlugin {

    @Override
    public boolean limitOnlyAddOnDetail() {
        return true;
    }
}
