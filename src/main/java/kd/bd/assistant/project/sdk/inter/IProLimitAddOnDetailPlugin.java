package kd.bd.assistant.project.sdk.inter;

/**
 * 项目新增限制扩展点
 */
public interface IProLimitAddOnDetailPlugin {

    /**
     * 是否只允许在明细（叶子）项目分类下新增项目
     */
    boolean limitOnlyAddOnDetail();
}
